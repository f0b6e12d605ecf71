package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter

/**
 * The grid's download button. An issue that is not free needs a logged-in user, or the login
 * opens and nothing starts. A downloaded issue is removed after the user confirms; any other is
 * queued. True tells the adapter to show the progress of a download that was not there yet.
 */
internal fun downloadHandler(app: MavenFlipApp, fragment: NeoFlipHarpersListEditionFragment, rv: RecyclerView)
: (Issue, ImageView, ViewGroup) -> Boolean = { item, img, _ ->
    val issue = app.datasourceReadonly.getIssueByEd(item.ed)
    if (!app.isLogin && !fragment.isFree(issue)) {
        // Not free and not logged in: nothing is queued. False keeps the adapter from showing
        // progress.
        fragment.openLogin()
        false
    } else if (issue.downloadStatus == 100) {
        // The removal happens only on "Sim". Cancelling leaves the download in place.
        AlertDialog.Builder(fragment.requireContext())
            .setTitle("Edição")
            .setMessage("Deseja remover a edição?")
            .setPositiveButton("Sim") { _, _ ->
                app.deleteIssue(issue.dbId)
                // The icon is reset here, and the adapter's download list is replaced from
                // storage.
                img.setImageResource(R.drawable.ic_neoflip_harpers_download)
                (rv.adapter as NeoFlipHarpersListEditionAdapter).lstDownload = app.datasourceReadonly.allIssueDownloads
            }
            .setNegativeButton("Não, vou manter") { _, _ -> }
            .setCancelable(false)
            .show()
        // True is returned before the user has answered the dialog.
        true
    } else {
        (app.downloaderController as PdfController).addIssueForDownload(issue.dbId)
        // The stored issue's dbId is queued, not the tapped item's.
        true
    }
}

/** Recycling a row needs nothing more here. */
internal val recycledHandler: (CircularProgressIndicator) -> Unit = { }
