/*
 * Handles a download tap for a publication row using the same read-status-then-queue-or-delete
 * path as the block handler. The reloaded row decides the branch, while the queued id and the
 * deleted edition come from the tapped Issue itself.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter

internal class HomePublicationDownloadClick(
    private val app: MavenFlipApp,
    private val fragment: NeoFlipHomeFragment,
    private val recycler: RecyclerView
) : (Issue, ImageView, ViewGroup) -> Boolean {

    /**
     * Same as the HomeBlockDownloadClick handler, except that it returns false when a download is
     * already running.
     */
    override fun invoke(issue: Issue, img: ImageView, layout: ViewGroup): Boolean {
        val issueByEd = app.datasourceReadonly.getIssueByEd(issue.ed)
        val downloadController = app.downloaderController as PdfController
        // A status of 100 or more means the PDF is complete, so the tap deletes it instead of
        // downloading.
        if (issueByEd.downloadStatus < 100) {
            if (downloadController.hasDownload()) {
                Toast.makeText(
                    fragment.requireContext(),
                    "Aguarde o download em andamento",
                    Toast.LENGTH_LONG
                ).show()
                recycler.adapter?.notifyDataSetChanged()
                // Returning false tells the caller that the tap was refused because another
                // download is already running.
                return false
            } else {
                // Queues the tapped issue's dbId rather than the reloaded row's.
                downloadController.addIssueForDownload(issue.dbId)
            }
        } else {
            // The adapter is cast without a null check, so a NeoFlipHarpersHorizontalAdapter must
            // be attached by this point.
            fragment.deleteEdition(
                issue,
                img,
                recycler.adapter as NeoFlipHarpersHorizontalAdapter
            )
        }
        // True covers both a queued download and a delete.
        return true
    }
}
