package com.maven.mavenflip

import com.github.barteksc.pdfviewer.PDFView
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.view.activity.PosSplashActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Loads the stand-in server's catalogue as the app's start does. */
fun loadCatalogue() {
    ShadowDialog.reset()
    Robolectric.buildActivity(PosSplashActivity::class.java).setup()
    val loader = ShadowDialog.getLatestDialog()!!
    waitFor { !loader.isShowing }
}

/** Downloads the edition with the app's controller and waits until it is done. */
fun download(app: MavenFlipApp, ed: String): Issue {
    val dbId = app.datasourceReadonly.getIssueByEd(ed)!!.dbId
    // The download is queued by dbId, so the edition must already be stored, as loadCatalogue
    // does.
    app.downloaderController.addIssueForDownload(dbId)
    // downloadStatus 100 marks a finished download, as the repository's download lists use it.
    waitFor { app.datasourceReadonly.getIssue(dbId).downloadStatus == 100 }
    return app.datasourceReadonly.getIssue(dbId)
}

/** Opens an edition of publication 10 as the app's screens do, and waits for its first page shown. */
fun openReader(app: MavenFlipApp, ed: String, pageId: Int? = null): NeoFlipHarpersEditionActivity {
    NeoFlipHarpersEditionActivity.openEdition(app, "10", ed, pageId)
    val intent = shadowOf(app).nextStartedActivity
    val reader = Robolectric.buildActivity(NeoFlipHarpersEditionActivity::class.java, intent).setup().get()
    // One page in the PDF view means the reader has shown its page.
    waitFor { reader.findViewById<PDFView>(R.id.pdfView).pageCount == 1 }
    return reader
}
