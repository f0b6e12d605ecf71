/*
 * Handles a tap on an edition cover. It opens the tapped edition when the user is logged in or the
 * issue is free, and otherwise shows the login screen.
 */
package com.maven.mavenflip.view.fragment.neoflip

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Publish

internal class HomeEditionClick(
    private val app: MavenFlipApp,
    private val fragment: NeoFlipHomeFragment,
    private val publish: Publish
) : (Issue) -> Unit {

    override fun invoke(it: Issue) {
        if (app.isLogin || fragment.isFree(it)) {
            // No page is passed, so goToEdition's default page applies, and isFree is evaluated a
            // second time to supply the free flag.
            fragment.goToEdition(
                publish.cd,
                it.ed,
                free = fragment.isFree(it)
            )
        } else {
            fragment.openLogin(null, null)
        }
    }
}
