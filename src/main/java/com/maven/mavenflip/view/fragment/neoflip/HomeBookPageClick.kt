/*
 * Handles a tap on a page thumbnail. A logged-in user, or any user on a free issue, opens the
 * edition at that page, and anyone else is sent to the login screen.
 */
package com.maven.mavenflip.view.fragment.neoflip

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Publish

internal class HomeBookPageClick(
    private val app: MavenFlipApp,
    private val fragment: NeoFlipHomeFragment,
    private val issue: Issue,
    private val publish: Publish
) : (Page) -> Unit {

    override fun invoke(page: Page) {
        if (app.isLogin || fragment.isFree(issue)) {
            // The edition number comes from the fragment's modelCover, not from issue, so
            // modelCover must be non-null here or the !! throws.
            fragment.goToEdition(
                publish.cd,
                fragment.modelCover!!.ed,
                page.pageId,
                fragment.isFree(issue)
            )
        } else {
            fragment.openLogin(null, null)
        }
    }
}
