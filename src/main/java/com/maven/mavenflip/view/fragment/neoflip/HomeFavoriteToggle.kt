/*
 * Toggles whether an edition is a favourite for one publication, then reloads the favourites into
 * the horizontal adapter so the row reflects what is stored. Inserts go through the writable
 * datasource and deletes through the read-only one.
 */
package com.maven.mavenflip.view.fragment.neoflip

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter

internal class HomeFavoriteToggle(
    private val app: MavenFlipApp,
    private val publish: Publish,
    private val recycler: RecyclerView
) : (Issue, Boolean) -> Boolean {

    /**
     * isFavorite is the current favourite state, so the call toggles it: false inserts a favourite
     * and true deletes it.
     */
    override fun invoke(issue: Issue, isFavorite: Boolean): Boolean {
        if (!isFavorite) {
            app.datasourceWrite.insertFavorite(
                publish.cd,
                issue.ed,
                -1,
                issue.capaedicao,
                issue.data,
                issue.titulo
            )
        } else {
            // Either branch is followed by reloading getFavorites(true) into the adapter,
            // whichever way the toggle went.
            app.datasourceReadonly.deleteFavorite(publish.cd, issue.ed)
        }
        (recycler.adapter as NeoFlipHarpersHorizontalAdapter).lstFavorite =
            app.datasourceReadonly.getFavorites(true)
        // The adapter cast just above requires a NeoFlipHarpersHorizontalAdapter to be attached,
        // and the result is always true.
        return true
    }
}
