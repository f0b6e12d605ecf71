/*
 * Builds a NeoFlipSpotifyFragment for the media item, gives it the home fragment as fragmentBack,
 * and shows it through the main activity with back navigation enabled.
 */
package com.maven.mavenflip.view.fragment.neoflip

import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity

/**
 * Opens the Spotify fragment for the tapped media.
 */
internal class HomeSpotifyClick(private val homeFragment: NeoFlipHomeFragment) :
    (NeoFlipMedia) -> Unit {
    override fun invoke(it: NeoFlipMedia) {
        val fragment = NeoFlipSpotifyFragment()
        val mainActivity = homeFragment.requireActivity() as NeoFlipMainActivity
        fragment.mediaModel = it
        // Both fields are set before showFragment, so the new screen has its media and back target
        // once it is displayed.
        fragment.fragmentBack = homeFragment
        mainActivity.showFragment(fragment, false)
        mainActivity.setNavigationBack()
    }
}
