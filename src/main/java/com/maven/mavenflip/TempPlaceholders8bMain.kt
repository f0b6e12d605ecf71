// TEMPORARY placeholder (part 8b): the main screen another part writes, with only the members the
// home's files call; every screen is shown in fragment_content under the tag "Frag". The
// integrator deletes this file (see TempPlaceholders8b.kt) and its manifest line.
package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment

class NeoFlipMainActivity : MavenFlipBaseActivity() {
    var fragmentLibrary = NeoFlipLibraryFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.fragment_content })
    }

    fun showFragment(fragment: Fragment, bottomBarVisible: Boolean = true) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_content, fragment, "Frag").commit()
    }

    fun setBottomLibrary(typePoint: NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart) {
        fragmentLibrary.typePosition = typePoint
        showFragment(fragmentLibrary)
    }

    fun setDarkMode() {}

    fun setNavigationBack() {}

    fun setBottomLineToolbar(isVisible: Boolean) {}

    fun hideShowRightButtons(showSearch: Boolean, showDarkMode: Boolean = true) {}
}
