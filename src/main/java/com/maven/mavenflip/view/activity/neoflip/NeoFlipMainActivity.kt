/*
 * Runs one screen whose bottom bar, top-bar buttons and pop-up menu all swap fragments into a
 * single container under the tag "Frag", which every later lookup relies on. onCreate builds the
 * back callback in loadObjects, and only then does setup bind the views, register that callback
 * and show the home fragment. setDarkMode recolors the bars, lines and menu, then passes the theme
 * on to the current tagged fragment when it is one of four known types. The back arrow picks its
 * destination from the current fragment's type, while system back only returns home when that
 * arrow is visible. onActivityResult also stores a Spotify access token.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.animation.Animator
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.NeoFlipMenu
import com.maven.mavenflip.util.SpotifyUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersGlobalSearchActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryAdvancedSearchFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListMediaFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSpotifyFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipYoutubeFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListFavoriteDownloadFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.spotify.sdk.android.auth.AuthorizationClient

class NeoFlipMainActivity : MavenFlipBaseActivity() {

    private var drawer: DrawerLayout? = null

    private var imgBack: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var layoutTopBar: ViewGroup? = null
    private var imgTitle: ImageView? = null
    private var imgSearch: ImageView? = null

    private var callback: OnBackPressedCallback? = null

    private var bottomBar: BottomNavigationView? = null

    private var layoutMenu: ViewGroup? = null
    private var viewBack: View? = null
    private var viewLineToolbar: View? = null

    private var fragmentContent: FrameLayout? = null

    private var menu: NeoFlipMenu? = null

    /**
     * Remembers the last real tab so that closing the menu can reselect it, because choosing
     * nav_more never updates it; it starts at nav_home to match the first fragment that setup
     * shows.
     */
    private var lastMenuId = R.id.nav_home
    /**
     * These fragments are created once and reused on every tab switch, so their fields, such as
     * fragmentLibrary.typePosition, persist between visits.
     */
    private val fragmentEdition = NeoFlipHarpersListFavoriteDownloadFragment()
    private val fragmentHome = NeoFlipHomeFragment()
    var fragmentLibrary = NeoFlipLibraryFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_neo_flip_main)

        // This must run before setup, because setup only registers the back callback when it is
        // already non-null.
        loadObjects()

        setup()

        DarkModeUtil.checkDeviceFirstTime(this) {
            setDarkMode()
        }
    }

    override fun onResume() {
        super.onResume()
        setDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()

        drawer = null
        imgBack = null
        imgDarkMode = null
        layoutTopBar = null
        imgSearch = null
        imgTitle = null

        // Unregisters the callback from the dispatcher, since the anonymous object keeps a
        // reference to this activity.
        callback?.remove()
        callback = null

        bottomBar = null
        layoutMenu = null
        viewBack = null

        menu?.closeObjects()
        menu = null

        fragmentContent = null
    }

    private fun loadObjects() {
        // The callback is created enabled, so once registered it takes every back press: while
        // imgBack is hidden or null, the press does nothing and the activity stays open.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (imgBack != null && imgBack!!.visibility == View.VISIBLE) {
                    showFragment(fragmentHome)
                    setNavigationHome()
                }
            }
        }
    }

    /**
     * Does nothing unless both icons are bound. When both icons show, the dark-mode icon sits left
     * of search; when search is hidden, it moves to the right edge. The opposite rule is removed
     * each time so RelativeLayout never keeps both rules.
     */
    fun hideShowRightButtons(showSearch: Boolean, showDarkMode: Boolean = true) {
        if (imgSearch == null || imgDarkMode == null)
            return

        imgSearch!!.visibility = if(showSearch) View.VISIBLE else View.GONE
        imgDarkMode!!.visibility = if(showDarkMode) View.VISIBLE else View.GONE

        if(showDarkMode) {
            if (showSearch) {
                (imgDarkMode!!.layoutParams as RelativeLayout.LayoutParams).apply {
                    addRule(RelativeLayout.LEFT_OF, R.id.imgSearch)
                    removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            } else {
                (imgDarkMode!!.layoutParams as RelativeLayout.LayoutParams).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    removeRule(RelativeLayout.LEFT_OF)
                }
            }
        }
    }

    fun setDarkMode() {
        val listIcon = listOf(imgBack, imgDarkMode, imgSearch)
        // Ids handed to DarkModeUtil together with the decor view to recolor.
        val listIds = listOf(R.id.frameText, R.id.frameImage, R.id.viewTopBottom,
            R.id.bottomBar, R.id.layoutMenu,
            R.id.frameText1, R.id.frameImage1,
            R.id.frameText2, R.id.frameImage2,
            R.id.frameText3, R.id.frameImage3,
            R.id.spinnerOrder)

        DarkModeUtil.setDarkMode(this,
            listIcon, imgTitle, imgDarkMode,
            findViewById(R.id.layoutTopBar),
            window.decorView as ViewGroup,
            null, bottomBar, listIds)

        val viewLine1 = findViewById<View>(R.id.viewTopBottom)
        val viewLine2 = findViewById<View>(R.id.viewLine)

        // findViewById returns null when a view is not in the current hierarchy, so each line is
        // checked before it is recolored.
        if (viewLine1 != null) {
            DarkModeUtil.setDarkModeLine(this, viewLine1)
        }

        if (viewLine2 != null) {
            DarkModeUtil.setDarkModeLine(this, viewLine2)
        }

        viewLineToolbar?.let {
            DarkModeUtil.setDarkModeLine(this, it)
        }

        layoutMenu?.let {
            it.background = ColorDrawable(
                if(DarkModeUtil.isDarkMode(this))
                    ContextCompat.getColor(this, R.color.neoFlipBackColorDarkToolbar)
                else
                    ContextCompat.getColor(this, R.color.neoFlipBackColorToolbar)
            )
        }

        menu?.setDarkMode()

        // Only these four fragment types get the theme; any other fragment under "Frag", such as
        // the Spotify or YouTube ones, is left as it is. The editions fragment also refreshes its
        // button states.
        val frag = supportFragmentManager.findFragmentByTag("Frag")

        if(frag is NeoFlipHarpersListFavoriteDownloadFragment) {
            frag.setDarkMode()
            frag.statusButtons()
        } else if(frag is NeoFlipLibraryFragment) {
            frag.setDarkMode()
        } else if(frag is NeoFlipLibraryAdvancedSearchFragment) {
            frag.setDarkMode()
        } else if(frag is NeoFlipHomeFragment) {
            frag.setDarkMode()
        }
    }

    /**
     * Hides the backdrop and the menu at once, then reselects lastMenuId so that More no longer
     * shows as selected. That selection goes through the item listener, which shows the last tab's
     * fragment again.
     */
    private fun closeMenuDialog() {
        layoutMenu?.let {
            it.animate()?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    viewBack?.let {
                        viewBack!!.visibility = View.GONE
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }

        viewBack?.let {
            it.visibility = View.GONE
        }

        layoutMenu?.let {
            it.visibility = View.GONE
        }

        bottomBar?.let {
            it.selectedItemId = lastMenuId
        }
    }

    /**
     * Sets typePosition on the reused fragment before selecting the tab, so the value is already
     * in place when the listener swaps in fragmentLibrary.
     */
    fun setBottomLibrary(typePoint: NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart) {
        fragmentLibrary.typePosition = typePoint

        bottomBar?.let{
            it.selectedItemId = R.id.nav_library
        }
    }

    /**
     * Only changes visibility; lastMenuId is left alone so that closing can restore the previous
     * tab.
     */
    private fun openMenuDialog() {
        viewBack?.let {
            it.visibility = View.VISIBLE
        }

        layoutMenu?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Passes the URL to whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no app does.
     */
    private fun openExtern(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        drawer?.closeDrawer(Gravity.START)
    }

    private fun setup() {
        layoutTopBar = findViewById(R.id.layoutTopBar)
        imgBack = findViewById(R.id.imgBack)
        imgDarkMode = findViewById(R.id.imgDarkMode)
        imgTitle = findViewById(R.id.imgTitle)
        imgSearch = findViewById(R.id.imgSearch)
        bottomBar = findViewById(R.id.bottomBar)
        layoutMenu = findViewById(R.id.layoutMenu)
        viewBack = findViewById(R.id.viewBack)
        viewLineToolbar = findViewById(R.id.viewLineToolbar)
        fragmentContent = findViewById(R.id.fragment_content)

        // The menu finds its views through the decor view. Its close action hides the dialog and
        // reloads the menu.
        menu = NeoFlipMenu()
        menu?.loadObjects(this, window.decorView as ViewGroup)

        menu?.actionClose = {
            closeMenuDialog()

            menu?.reload()
        }

        // Index 1 selects editions and index 2 selects library; any other index only closes the
        // menu. For example, with lastMenuId on home, index 2 first reselects home through
        // closeMenuDialog and then replaces it with the library.
        menu?.actionBottomBar = { index ->
            bottomBar?.let {
                closeMenuDialog()

                when (index) {
                    1 -> {
                        it.selectedItemId = R.id.nav_editions
                    }

                    2 -> {
                        it.selectedItemId = R.id.nav_library
                    }
                }
            }
        }

        imgSearch?.let {
            it.setOnClickListener {
                NeoFlipHarpersGlobalSearchActivity.openSearch(this)
            }
        }

        viewBack?.let {
            it.setOnClickListener {
                closeMenuDialog()
            }
        }

        imgBack?.let {
            it.setOnClickListener {
                // The destination depends only on the type of the fragment currently tagged
                // "Frag".
                val frag = supportFragmentManager.findFragmentByTag("Frag")

                if(frag is NeoFlipHarpersNewsDetailFragment) {
                    // A detail fragment without arguments leaves the screen unchanged. With
                    // returnHome true it goes home and hides the arrow; otherwise it opens a fresh
                    // news list and keeps the arrow.
                    if(frag.arguments != null) {
                        if(frag.arguments!!.getBoolean("returnHome", false)) {
                            showFragment(fragmentHome)

                            setNavigationHome()
                        } else {
                            showFragment(NeoFlipHarpersListNewsFragment())
                        }
                    }
                } else if(frag is NeoFlipSpotifyFragment) {
                    // Going back to a list-media fragment hides the bottom bar and keeps the
                    // arrow, while any other target shows the bar and hides the arrow. A null
                    // fragmentBack does nothing.
                    if(frag.fragmentBack != null) {
                        val isMedia = frag.fragmentBack is NeoFlipListMediaFragment

                        showFragment(frag.fragmentBack!!, !isMedia)

                        if(!isMedia) {
                            setNavigationHome()
                        }
                    }
                } else if(frag is NeoFlipYoutubeFragment) {
                    if(frag.fragmentBack != null) {
                        val isMedia = frag.fragmentBack is NeoFlipListMediaFragment

                        showFragment(frag.fragmentBack!!, !isMedia)

                        if(!isMedia) {
                            setNavigationHome()
                        }
                    }
                } else if(frag is NeoFlipListMediaFragment) {
                    showFragment(fragmentHome, true)

                    setNavigationHome()
                } else if(frag is NeoFlipHarpersListNewsFragment) {
                    showFragment(fragmentHome)

                    setNavigationHome()
                } else if(frag is NeoFlipLibraryAdvancedSearchFragment) {
                    showFragment(fragmentLibrary)

                    setNavigationHome()
                } else if(frag is NeoFlipLibraryFragment) {
                    // The library shows itself again and switches to its DashBoard view; the
                    // arrow's visibility is left unchanged.
                    showFragment(fragmentLibrary)
                    fragmentLibrary.loadManager(NeoFlipLibraryFragment.NeoFlipLibraryTypeView.DashBoard)
                } else {
                    // Any other fragment only hides the arrow.
                    setNavigationHome()
                }

                // The bars are recolored after every back-arrow press, whichever branch ran.
                setDarkMode()
            }
        }

        // The dispatcher calls later-added callbacks first, so this one takes precedence over
        // callbacks registered before it.
        callback?.let {
            onBackPressedDispatcher.addCallback(it)
        }

        imgDarkMode?.let {
            it.setOnClickListener {
                // Flips the stored mode, then repaints the screen with the new mode.
                val darkMode = !DarkModeUtil.isDarkMode(this)

                DarkModeUtil.setDarkMode(this, darkMode)

                setDarkMode()
            }
        }

        // nav_more opens the menu without recording lastMenuId. Returning true leaves More
        // selected until closeMenuDialog resets it.
        bottomBar?.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_editions -> {
                    lastMenuId = item.itemId

                    showFragment(fragmentEdition)
                }

                R.id.nav_home -> {
                    lastMenuId = item.itemId

                    showFragment(fragmentHome)
                }

                R.id.nav_library -> {
                    lastMenuId = item.itemId

                    showFragment(fragmentLibrary)
                }

                R.id.nav_more -> {
                    openMenuDialog()
                }
            }
            true
        }

        // Matches the initial lastMenuId of nav_home.
        showFragment(fragmentHome)
    }

    /**
     * Every screen change goes through here under the single "Frag" tag. commit() is asynchronous,
     * so the new fragment is attached later, not when this returns. When the bar is hidden, the
     * content aligns to the parent bottom to fill the freed space; when it is shown, that rule is
     * removed again.
     */
    fun showFragment(fragment: Fragment, bottomBarVisible: Boolean = true) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_content, fragment, "Frag")
            .commit()

        bottomBar?.let {
            it.visibility = if(bottomBarVisible) View.VISIBLE else View.GONE
        }

        if(bottomBarVisible) {
            fragmentContent?.let {
                (it.layoutParams as RelativeLayout.LayoutParams).apply {
                    removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
            }
        } else {
            fragmentContent?.let {
                (it.layoutParams as RelativeLayout.LayoutParams).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // The response is parsed for every result, not only for the Spotify login's.
        val response = AuthorizationClient.getResponse(resultCode, intent)

        // An error is only printed; the token check below still runs.
        if(response.error != null && response.error.isNotEmpty()) {
            System.out.print("Error")
        }

        // The shared token is replaced only for the Spotify request code, and only when the
        // response carries a token.
        if(requestCode == SpotifyUtil.AUTH_TOKEN_REQUEST_CODE) {
            if(response.accessToken != null) {
                SpotifyUtil.getInstance().accessToken = response.accessToken
            }
        }
    }

    /**
     * Shows or hides the line under the toolbar; its color is set in setDarkMode.
     */
    fun setBottomLineToolbar(isVisible: Boolean) {
        viewLineToolbar?.let {
            it.visibility = if(isVisible)
                View.VISIBLE
            else
                View.GONE
        }
    }

    /**
     * Makes the arrow visible, which also lets system back return home.
     */
    fun setNavigationBack() {
        imgBack?.visibility = View.VISIBLE
    }

    /**
     * Hides the arrow, which turns system back into a no-op.
     */
    fun setNavigationHome() {
        imgBack?.visibility = View.GONE
    }
}
