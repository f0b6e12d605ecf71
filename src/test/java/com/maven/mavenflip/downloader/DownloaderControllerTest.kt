/*
 * Exercises DownloaderController against the stub server's catalogue. The cases are: refusal on
 * mobile data when only Wi-Fi is allowed, refusal when storage is short, pages reaching an open
 * reader, and a cancelled edition followed by the next queued one. start clears sticky events,
 * starts the server and loads the catalogue. It also builds a plain Activity for the controller's
 * dialogs and registers the test on the default EventBus, and stop undoes the registration and the
 * server. Progress events reach onDownload, which hands them to the onEvent lambda a test sets.
 */
package com.maven.mavenflip.downloader

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.loadCatalogue
import com.maven.mavenflip.view.activity.ViewActivity
import com.maven.mavenflip.view.adapter.PagesAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.mavenflip.waitFor
import com.maven.stub.StubServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo

/** The image-page download queue, for a build without the PDF reader (R.bool.readerPDF false). */
@RunWith(RobolectricTestRunner::class)
class DownloaderControllerTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private val db get() = app.datasourceReadonly
    /**
     * Title of the latest alert dialog, read only after a test expects the controller to have
     * shown one.
     */
    private val refusal get() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
    /**
     * Replaced by a test that needs to act on progress; the default ignores every event.
     */
    private var onEvent: (EventDownloadUpdated) -> Unit = {}

    @Subscribe
    fun onDownload(event: EventDownloadUpdated) = onEvent(event)

    @Before
    fun start() {
        // Removes sticky events an earlier test left on the shared default bus.
        EventBus.getDefault().removeAllStickyEvents()
        server = StubServer.start()
        loadCatalogue()
        // the screen the controller's dialogs show on
        Robolectric.buildActivity(Activity::class.java).setup()
        EventBus.getDefault().register(this)
    }

    @After
    fun stop() {
        EventBus.getDefault().unregister(this)
        server?.stop()
    }

    /**
     * Makes the shadow ConnectivityManager report a connected network of the given type, such as
     * TYPE_MOBILE or TYPE_WIFI.
     */
    private fun network(type: Int) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    @Test
    fun onlyOnWifiAMobileDownloadIsRefusedAndOnWifiTheOpenReaderGetsTheImages() {
        val controller = DownloaderController(app)
        // The Wi-Fi-only setting is saved before the mobile network is set. So the first request
        // shows the Wi-Fi-only dialog and leaves the issue's status at 0.
        app.config.isOnlyWifi = true
        app.saveConfig()
        network(ConnectivityManager.TYPE_MOBILE)
        val dbId = db.getIssueByEd("202")!!.dbId
        controller.addIssueForDownload(dbId)
        assertEquals("Download apenas em rede WIFI", refusal)
        assertEquals(0, db.getIssue(dbId).downloadStatus)

        network(ConnectivityManager.TYPE_WIFI)
        var stored = false
        // Opens the reader only after the view model yields a stored issue for edition 202.
        IssueViewModel(app).getIssue("202").observeForever { stored = it != null }
        waitFor { stored }
        Robolectric.buildActivity(ViewActivity::class.java, Intent().putExtra("ed", "202")).setup()
        // The reader's pages adapter has loaded its webview and flags that pages are still being
        // downloaded. The download that follows must clear that flag.
        waitFor { PagesAdapter.webviewSuccess }
        assertTrue(PagesAdapter.downloadingPage)
        controller.addIssueForDownload(dbId)
        // Waits for status 100 and an idle controller. The page image then exists in the edition
        // directory, the app holds two pages, and 202 is the only edition listed as downloaded.
        waitFor { db.getIssue(dbId).downloadStatus == 100 && !controller.isDownloading }
        assertTrue(java.io.File(PdfFileExecute.getEditionDir(app, "202"), "10-202.png").isFile)
        assertFalse(PagesAdapter.downloadingPage)
        assertEquals(2, app.pages.size)
        assertEquals(listOf("202"), db.allIssueDownloads.map { it.ed })
    }

    @Test
    fun anAutomaticDownloadWithoutRoomIsRefused() {
        val controller = DownloaderController(app)
        // auto = 1 makes the request automatic, and Long.MAX_VALUE bytes cannot fit. So the
        // storage dialog is shown, nothing is queued, the status stays 0 and storageDialog is
        // saved as true.
        val issue = db.getIssueByEd("203")!!.apply { auto = 1; bytes = Long.MAX_VALUE }
        db.updateIssueDownload(issue)
        controller.addIssueForDownload(issue.dbId)
        assertEquals("Espaço de armazenamento insuficiente", refusal)
        assertFalse(controller.inDownloadIssue(issue))
        assertEquals(0, db.getIssue(issue.dbId).downloadStatus)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("storageDialog", false))
        // the next automatic request is refused without the dialog
        ShadowAlertDialog.reset()
        controller.addIssueForDownload(issue.dbId)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(controller.inDownloadIssue(issue))
    }

    @Test
    fun aCancelledDownloadLeavesNothingAndTheNextOneStarts() {
        val controller = DownloaderController(app)
        val first = db.getIssueByEd("201")!!.dbId
        val next = db.getIssueByEd("202")!!.dbId
        // Cancels edition 201 from inside its own 50% event. The second edition, already queued,
        // must still reach 100, and 201 ends with status 0 and no directory.
        onEvent = { if (it.ed == "201" && it.percent == 50) controller.cancelDownloadIssue(first) }
        controller.addIssueForDownload(first)
        controller.addIssueForDownload(next)
        waitFor { db.getIssue(next).downloadStatus == 100 }
        assertEquals(0, db.getIssue(first).downloadStatus)
        assertFalse(PdfFileExecute.getEditionDir(app, "201").exists())
    }
}
