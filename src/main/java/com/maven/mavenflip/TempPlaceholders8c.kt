package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryAdvancedSearchFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment

/**
 * TEMPORARY placeholder of the main screen, written beside the library by another part: only the
 * content container and the members the library and its advanced search call. Replaced by the
 * real NeoFlipMainActivity.
 */
class NeoFlipMainActivity : MavenFlipBaseActivity() {

    var fragmentLibrary = NeoFlipLibraryFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.fragment_content })
    }

    fun showFragment(fragment: Fragment, bottomBarVisible: Boolean = true) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_content, fragment, "Frag")
            .commit()
    }

    fun setNavigationBack() {}

    fun setNavigationHome() {}

    fun setBottomLineToolbar(isVisible: Boolean) {}

    fun hideShowRightButtons(showSearch: Boolean, showDarkMode: Boolean = true) {}

    fun setDarkMode() {
        when (val frag = supportFragmentManager.findFragmentByTag("Frag")) {
            is NeoFlipLibraryFragment -> frag.setDarkMode()
            is NeoFlipLibraryAdvancedSearchFragment -> frag.setDarkMode()
        }
    }

    fun setBottomLibrary(typePoint: NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart) {
        fragmentLibrary.typePosition = typePoint
        showFragment(fragmentLibrary)
    }
}
