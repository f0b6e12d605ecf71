/*
 * Runs the main screen: a side drawer with a navigation menu and one fragment container, where the
 * home, news list, news detail, edition list and favorites/downloads fragments are swapped under
 * the tag "Frag". onCreate calls loadObjects and then setup. setup wires the toolbar icons, the
 * drawer items and the back callback, appends the news and publication entries through
 * completeMenu, and then shows the home fragment. Whether the toolbar shows the Back or the Home
 * icon is the only navigation state, and the back callback reads it. The theme is applied again on
 * resume, on toggle, after a Back click and after each menu load, and each pass also updates the
 * login-dependent menu entries.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipRegisterActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersHomeFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListEditionFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListFavoriteDownloadFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.viewmodel.NewsViewModel

class NeoFlipHarpersMainActivity : MavenFlipBaseActivity() {
    private var navigationView: NavigationView? = null
    private var drawer: DrawerLayout? = null
    private var imgHome: ImageView? = null
    private var imgBack: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var layoutTopBar: ViewGroup? = null
    private var imgSearch: ImageView? = null

    /**
     * Styled together with the toolbar buttons in setDarkMode; it has no click handler of its own.
     */
    private var imgTitle: ImageView? = null

    /**
     * Created in loadObjects, registered with the dispatcher in setup, and removed in onDestroy.
     */
    private var callback: OnBackPressedCallback? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_harpers_main)
        // loadObjects must run before setup: setup registers the callback built there and uses
        // navigationView and drawer. In the other order the callback?.let would skip registration
        // and all drawer wiring would be skipped.
        loadObjects()
        setup()
    }

    override fun onResume() {
        super.onResume()
        // Styles the theme and the login-dependent menu entries each time the screen returns to
        // the foreground.
        setDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        navigationView = null
        drawer = null
        imgHome = null
        imgBack = null
        imgDarkMode = null
        layoutTopBar = null
        imgSearch = null
        imgTitle = null
        // Removing the callback detaches it from the dispatcher, so the dispatcher no longer holds
        // this anonymous object.
        callback?.remove()
        callback = null
    }

    private fun loadObjects() {
        navigationView = findViewById(R.id.navigationView)
        drawer = findViewById(R.id.drawer)
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A visible Back icon means a secondary list is showing, so back returns to home
                // and restores the Home icon instead of leaving. Unlike the Back icon's click
                // handler, this path ignores a detail fragment's "returnHome" argument.
                if (imgBack != null && imgBack!!.isVisible) {
                    showFragment(NeoFlipHarpersHomeFragment())
                    setNavigationHome()
                } else {
                    // Let the default back handling run without re-entering this callback
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    // Enabled again so that later presses are caught by this callback once more.
                    isEnabled = true
                }
            }
        }
    }

    fun setDarkMode() {
        // imgTitle and imgDarkMode are passed separately below as well, so the toggle icon appears
        // in both the button list and its own argument.
        val buttons = listOf(imgHome, imgBack, imgDarkMode, imgSearch)
        val shadows = listOf(R.id.frameText, R.id.frameImage, R.id.viewTopBottom)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (navigationView != null){
            val viewGroup = window.decorView as ViewGroup
            DarkModeUtil.setDarkMode(this, buttons, imgTitle, imgDarkMode, toolbar, viewGroup, navigationView!!, null, shadows)
            // The footer is the action view of the nav_footer item. Re-inflating the menu on
            // logout replaces it, which is why it is looked up fresh on each pass instead of being
            // cached.
            val footer = navigationView!!.menu.findItem(R.id.nav_footer).actionView
            if (footer != null) {
                val texts = listOf<TextView?>(
                    footer.findViewById(R.id.txtPowerBy),
                    footer.findViewById(R.id.txtTitle),
                )
                DarkModeUtil.setDarkMode(this, texts, null)
                val lines = listOf<View?>(
                    footer.findViewById(R.id.viewRowBottom),
                    footer.findViewById(R.id.viewRowTop),
                    navigationView!!.getHeaderView(0).findViewById(R.id.viewLineTop)
                )
                for (line in lines) {
                    // Each of the three lookups is unwrapped with !!, so all three ids must exist
                    // in the footer and header layouts.
                    DarkModeUtil.setDarkModeLine(this, line!!)
                }
            }
        }
        // These lines sit outside the navigationView check, so they are restyled even when the
        // layout has no drawer.
        val viewBottomDoubleLine = findViewById<View?>(R.id.viewTopBottom)
        val viewBottomSingleLine = findViewById<View?>(R.id.viewLine)
        if (viewBottomDoubleLine != null) {
            DarkModeUtil.setDarkModeLine(this, viewBottomDoubleLine)
        }
        if (viewBottomSingleLine != null) {
            DarkModeUtil.setDarkModeLine(this, viewBottomSingleLine)
        }
        checkMenuLogged()
    }

    private fun openExtern(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
        // The drawer is closed only after the browser intent has been started.
        drawer?.closeDrawer(GravityCompat.START)
    }

    private fun checkMenuLogged() {
        if (navigationView != null) {
            val app = application as MavenFlipApp
            val isLogin = app.isLogin
            // Buy is shown only while logged out, and Exit only while logged in.
            navigationView!!.menu.findItem(R.id.action_buy).isVisible = !isLogin
            val menuExit = navigationView!!.menu.findItem(R.id.action_exit)
            menuExit.isVisible = isLogin
            // Adding menuExit.title to a String calls toString, which drops any span from a
            // previous pass. Repeated calls therefore rebuild the same single font tag instead of
            // nesting tags.
            val text = "<font color='#b10f06'>" + menuExit.title + "</font>"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24 and above needs the flags overload; older devices use the single-argument
                // form below.
                menuExit.title = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                menuExit.title = Html.fromHtml(text)
            }
        }
    }

    /**
     * The links of the drawer's footer, the action view of nav_footer. Re-inflating the drawer
     * menu makes a new footer, so they are set again then.
     */
    private fun setupFooter() {
        // navigationView!! holds because both callers run inside a navigationView null check in
        // setup.
        val footer = navigationView!!.menu.findItem(R.id.nav_footer).actionView
        if (footer != null) {
            // Each social icon is optional; an icon missing from the footer layout is skipped, and
            // the others are still wired.
            val imgInstagram = footer.findViewById<ImageView?>(R.id.imgSocialInstagram)
            if (imgInstagram != null) {
                imgInstagram.setOnClickListener{
                    openExtern("https://www.instagram.com/examplebrand/")
                }
            }
            val imgX = footer.findViewById<ImageView?>(R.id.imgSocialX)
            if (imgX != null) {
                imgX.setOnClickListener {
                    openExtern("https://twitter.com/ExampleBrand")
                }
            }
            val imgTikTok = footer.findViewById<ImageView?>(R.id.imgSocialTikTok)
            if (imgTikTok != null) {
                imgTikTok.setOnClickListener{
                    openExtern("https://www.tiktok.com/@examplebrand")
                }
            }
            val imgYoutube = footer.findViewById<ImageView?>(R.id.imgSocialYoutube)
            if (imgYoutube != null) {
                imgYoutube.setOnClickListener{
                    openExtern("https://www.youtube.com/examplebrand")
                }
            }
            val imgPinterest = footer.findViewById<ImageView?>(R.id.imgSocialPinterest)
            if (imgPinterest != null) {
                imgPinterest.setOnClickListener{
                    openExtern("https://br.pinterest.com/examplebrand/")
                }
            }
        }
    }

    private fun setup() {
        layoutTopBar = findViewById(R.id.layoutTopBar)
        imgHome = findViewById(R.id.imgHome)
        imgBack = findViewById(R.id.imgBack)
        imgDarkMode = findViewById(R.id.imgDarkMode)
        imgTitle = findViewById(R.id.imgTitle)
        imgSearch = findViewById(R.id.imgSearch)
        if (imgSearch != null) {
            imgSearch!!.setOnClickListener {
                // Search opens in a separate activity through the companion helper, not as a
                // fragment in this container.
                NeoFlipHarpersGlobalSearchActivity.openSearch(this)
            }
        }
        if (imgHome != null) {
            // Home does not navigate; it only opens the drawer.
            imgHome!!.setOnClickListener { drawer?.openDrawer(GravityCompat.START) }
        }
        if (imgBack != null) {
            imgBack!!.setOnClickListener {
                val fragment =
                    supportFragmentManager.findFragmentByTag("Frag")
                // On a detail fragment, its "returnHome" argument decides the target. true goes to
                // home with the Home icon. false goes to the news list and keeps the Back icon,
                // because setNavigationHome is not called. A detail fragment without arguments
                // changes nothing.
                if (fragment is NeoFlipHarpersNewsDetailFragment) {
                    val bundle = fragment.arguments
                    if (bundle != null) {
                        if (bundle.getBoolean("returnHome", false)) {
                            showFragment(NeoFlipHarpersHomeFragment())
                            setNavigationHome()
                        } else {
                            showFragment(NeoFlipHarpersListNewsFragment())
                        }
                    }
                } else {
                    showFragment(NeoFlipHarpersHomeFragment())
                    setNavigationHome()
                }
                // Runs after the swap is queued, so it restyles the activity's own views and menu.
                setDarkMode()
            }
        }

        // Registered without a lifecycle owner, so it stays active until onDestroy removes it.
        callback?.let { onBackPressedDispatcher.addCallback(it) }

        if (imgDarkMode != null) {
            imgDarkMode!!.setOnClickListener {
                // Flips the stored mode first, so the calls below read the new value.
                DarkModeUtil.setDarkMode(this, !DarkModeUtil.isDarkMode(this))
                setDarkMode()

                val fragment =
                    supportFragmentManager.findFragmentByTag("Frag")
                // Only these four fragment types are told to restyle; the favorites list also
                // refreshes its buttons through statusButtons. A news detail fragment gets no
                // call.
                if (fragment is NeoFlipHarpersListFavoriteDownloadFragment) {
                    fragment.setDarkMode()
                    fragment.statusButtons()
                }

                else if (fragment is NeoFlipHarpersListNewsFragment) {
                    fragment.setDarkMode()
                }

                else if (fragment is NeoFlipHarpersHomeFragment) {
                    fragment.setDarkMode()
                }

                else if (fragment is NeoFlipHarpersListEditionFragment) {
                    fragment.setDarkMode()
                }
            }
        }
        if (navigationView != null) {
            // Uses header 0, so the drawer layout must declare a header view.
            val view = navigationView!!.getHeaderView(0)
            val imgClose = view.findViewById<ImageView?>(R.id.imgClose)
            if (imgClose != null) {
                imgClose.setOnClickListener {
                    drawer?.closeDrawer(GravityCompat.START)
                }
            }
            setupFooter()
            navigationView!!.setNavigationItemSelectedListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.action_home -> {
                        showFragment(NeoFlipHarpersHomeFragment())
                        setNavigationHome()
                    }
                    R.id.action_buy -> {
                        drawer?.closeDrawer(GravityCompat.START)
                        val intent = Intent(this@NeoFlipHarpersMainActivity, NeoFlipRegisterActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                    R.id.action_exit -> {
                        openLogout(null)
                        // clear drops the static items, the footer and every dynamic entry. After
                        // the inflate, the footer links must be wired again and the news and
                        // publication entries appended again, and checkMenuLogged then shows Buy
                        // and hides Exit.
                        navigationView!!.menu.clear()
                        navigationView!!.inflateMenu(R.menu.neoflip_harpers_drawer)
                        setupFooter()
                        completeMenu()
                        checkMenuLogged()
                        drawer?.closeDrawer(GravityCompat.START)
                    }
                    R.id.action_last_news -> {
                        val fragment = NeoFlipHarpersListNewsFragment()
                        val bundle = Bundle()
                        // "clear" is set to true for both the drawer's latest-news item and the
                        // dynamic news entries.
                        bundle.putBoolean("clear",true)
                        fragment.arguments = bundle
                        showFragment(fragment)
                        setNavigationBack()
                        drawer?.closeDrawer(GravityCompat.START)
                    }
                    R.id.action_login -> {
                        val intent = Intent(this@NeoFlipHarpersMainActivity, NeoFlipNDLoginCpfActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                    R.id.action_favorites_downloads -> {
                        val fragment = NeoFlipHarpersListFavoriteDownloadFragment()
                        val bundle = Bundle()
                        fragment.arguments = bundle
                        showFragment(fragment)
                        setNavigationBack()
                        drawer?.closeDrawer(GravityCompat.START)
                    }
                    else -> {
                        // Order 400 marks news menu entries; other added entries are publications
                        if (item.order == 400) {
                            val fragment = NeoFlipHarpersListNewsFragment()
                            val bundle = Bundle()
                            bundle.putBoolean("clear",true)
                            // The dynamic entry's id and title go to the list fragment with the
                            // same "clear" flag.
                            bundle.putInt("menuId", item.itemId)
                            bundle.putString("menuName", item.title.toString())
                            fragment.arguments = bundle
                            showFragment(fragment)
                            setNavigationBack()
                            drawer?.closeDrawer(GravityCompat.START)
                        } else {
                            val app = application as MavenFlipApp
                            // Publication entries were added with publish.dbId as their item id,
                            // so the same id looks up the publication. If none is found, nothing
                            // is shown and the drawer stays open.
                            val publish = app.datasourceReadonly.getPublish(item.itemId)
                            if (publish != null) {
                                val fragment = NeoFlipHarpersListEditionFragment()
                                val bundle = Bundle()
                                // The edition list receives the publication's cd value.
                                bundle.putSerializable("cd", publish.cd)
                                fragment.arguments = bundle
                                showFragment(fragment)
                                setNavigationBack()
                                drawer?.closeDrawer(GravityCompat.START)
                            }
                        }
                    }
                }
                // Returning true for every item marks the chosen item as selected.
                true
            }
        }
        completeMenu()
        showFragment(NeoFlipHarpersHomeFragment())

    }

    private fun completeMenu(){
        // Calling the factory's create directly builds a fresh NewsViewModel on each call, outside
        // the activity's ViewModelStore, so it is not kept across configuration changes.
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(
            NewsViewModel::class.java)
        // Observed with this activity as owner, so updates arrive only while it is started. Each
        // emission appends entries; it does not replace earlier ones.
        viewModel.menu.observe(this) { menuList ->
            if (menuList != null) {
                for (menu in menuList) {
                    // Order 400 tags these as news entries, which the selection listener tests
                    // for. Order 500 below marks publications.
                    navigationView?.menu?.add(Menu.NONE, menu.id, 400, menu.name)
                }
            }
            // Publications are appended even when the news list is null.
            val app = applicationContext as MavenFlipApp
            val datasourceReadonly = app.datasourceReadonly
            val publishes = datasourceReadonly.allPublish
            for (publish in publishes) {
                navigationView?.menu?.add(Menu.NONE, publish.dbId, 500, publish.titulo)
            }
            // Styles the newly added entries and updates the Buy and Exit visibility.
            setDarkMode()
        }
    }

    fun showFragment(fragment: Fragment) {
        // The fixed tag "Frag" is what the Back and dark-mode handlers use to find the current
        // fragment. No back stack entry is added, so system back never pops fragments; the
        // callback handles it. commit is asynchronous.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_content, fragment, "Frag")
            .commit()
    }

    fun setNavigationBack() {
        // The Back icon's visibility is the flag the back callback checks.
        imgBack?.visibility = View.VISIBLE
        imgHome?.visibility = View.GONE
    }

    fun setNavigationHome() {
        imgBack?.visibility = View.GONE
        // Once Back is hidden, the back callback passes the next press to the default handling.
        imgHome?.visibility = View.VISIBLE
    }
}
