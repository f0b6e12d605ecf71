package com.maven.mavenflip.view.fragment.neoflipND

import com.maven.mavenflip.db.Repository
import com.maven.mavenflip.model.Issue

/**
 * The favourite toggle of the downloads grid: the edition stops or becomes a favourite (with its
 * cover, date and title), then the grid is read again.
 */
internal class HomeAdapterAction(
    private val datasource: Repository,
    private val fragment: NeoFlipNDListEditionDownloadFragment
) : (Issue) -> Unit {

    override fun invoke(issue: Issue) {
        // The current state is read from storage, not from the row.
        if (datasource.isFavorite(issue.cd, issue.ed))
            datasource.deleteFavorite(issue.cd, issue.ed)
        else
            datasource.insertFavorite(issue.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
        // Reloaded so the star and the list follow the stored state.
        fragment.reload()
    }
}
