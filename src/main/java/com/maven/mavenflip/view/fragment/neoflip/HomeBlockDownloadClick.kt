/*
 * Handles a tap on an edition's download control by reloading the edition by its ed through the
 * read-only datasource and then either queueing a PDF download or deleting the local copy. The
 * branch depends on the stored row's downloadStatus, not on the tapped Issue object.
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

internal class HomeBlockDownloadClick(
    private val app: MavenFlipApp,
    private val fragment: NeoFlipHomeFragment,
    private val recycler: RecyclerView
) : (Issue, ImageView, ViewGroup) -> Boolean {

    override fun invoke(issue: Issue, img: ImageView, layout: ViewGroup): Boolean {
        val issueByEd = app.datasourceReadonly.getIssueByEd(issue.ed)
        val downloadController = app.downloaderController as PdfController
        // A downloadStatus below 100 counts as not fully downloaded. For example, 40 leads to a
        // download, while 100 takes the delete branch.
        if (issueByEd.downloadStatus < 100) {
            // A running download blocks the new request, so only one is queued at a time from
            // here.
            if (downloadController.hasDownload()) {
                Toast.makeText(
                    fragment.requireContext(),
                    "Aguarde o download em andamento",
                    Toast.LENGTH_LONG
                ).show()
                // Rebinds every row after the toast is shown.
                recycler.adapter?.notifyDataSetChanged()
            } else {
                downloadController.addIssueForDownload(issueByEd.dbId)
            }

        } else {
            // If the recycler has no adapter, nothing is deleted.
            recycler.adapter?.let {
                fragment.deleteEdition(
                    issue,
                    img,
                    it as NeoFlipHarpersHorizontalAdapter
                )
            }
        }
        // Always returns true, even when the download request was refused.
        return true
    }
}
