/*
 * Opens the news detail screen for a tapped News item by replacing the current fragment through
 * the main activity and switching the navigation to a back action.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle

import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.model.neoflipHarpers.News

internal class HomeNewsClick(private val homeFragment: NeoFlipHomeFragment) :
    (News) -> Unit {
    override fun invoke(it: News) {
        val mainActivity = homeFragment.requireActivity() as NeoFlipMainActivity
        val fragment = NeoFlipHarpersNewsDetailFragment()
        val bundle = Bundle()
        // The item travels as a Serializable under "news", and returnHome is set to true for every
        // tap that starts from home.
        bundle.putSerializable("news", it)
        bundle.putBoolean("returnHome", true)
        fragment.arguments = bundle
        // Arguments are attached before showFragment so the new fragment has them when it is
        // created.
        mainActivity.showFragment(fragment, false)
        mainActivity.setNavigationBack()
    }
}
