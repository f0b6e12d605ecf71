/*
 * Opens the YouTube fragment for the tapped media. It passes the whole media list as listMore and
 * sets the home fragment as fragmentBack before showing it with back navigation.
 */
package com.maven.mavenflip.view.fragment.neoflip

import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity

internal class HomeYoutubeClick(
    private val homeFragment: NeoFlipHomeFragment,
    private val listMedia: List<NeoFlipMedia>
) : (NeoFlipMedia) -> Unit {

    override fun invoke(it: NeoFlipMedia) {
        val fragment = NeoFlipYoutubeFragment()
        val mainActivity = homeFragment.requireActivity() as NeoFlipMainActivity
        fragment.model = it
        fragment.fragmentBack = homeFragment
        // listMore is the same list given at construction, so it still contains the tapped item.
        fragment.listMore = listMedia
        mainActivity.showFragment(fragment, false)
        mainActivity.setNavigationBack()

    }
}
