/*
 * Robolectric tests that drive the main activity from startMain against a stub server, which is
 * started before each test and stopped after it. The extension helpers work together in one
 * pattern. One opens the more menu and presses an entry, one pops the next launched intent, and
 * one reads whether the menu layout is showing. The tests walk the bottom bar, every menu
 * destination, the store fallback for rating, the language dialog, login and logout, the
 * first-start dark mode prompt and the Spotify authorization result. Counts and texts come from
 * the stub server's data.
 */
package com.maven.mavenflip.main

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.click
import com.maven.mavenflip.frag
import com.maven.mavenflip.startMain
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.SpotifyUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventChangeLanguage
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSettingsActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipWebActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersGlobalSearchActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListFavoriteDownloadFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.waitFor
import com.maven.stub.StubServer
import com.spotify.sdk.android.auth.AuthorizationResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Set in start before each test; the safe call in stop does nothing if it was never set.
     */
    private var server: StubServer? = null
    /**
     * A getter, so each access reads the application Robolectric created for the current test
     * rather than one cached from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp

    @Before
    fun start() {
        server = StubServer.start()
    }

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * Asserts the menu layout is visible before pressing the entry. If the more item stops opening
     * the menu, the test then fails here instead of at a missing button.
     */
    private fun NeoFlipMainActivity.menu(button: Int) {
        click(R.id.nav_more)
        assertEquals(View.VISIBLE, findViewById<View>(R.id.layoutMenu).visibility)
        click(button)
    }

    /**
     * nextStartedActivity removes the oldest unread launched intent and returns null when none is
     * left. Each call therefore consumes one launch, and the null check after the logged-in user
     * row depends on this.
     */
    private fun NeoFlipMainActivity.opened() = shadowOf(this).nextStartedActivity

    /**
     * The menu counts as open only while its layout is VISIBLE; GONE and INVISIBLE both read as
     * closed.
     */
    private fun NeoFlipMainActivity.menuOpen() = findViewById<View>(R.id.layoutMenu).visibility == View.VISIBLE

    @Test
    fun theStartOpensHomeAndTheBarSwitchesTabsAndOpensTheMenu() {
        val main = startMain()
        // startMain has already loaded the catalogue, and the stub serves five issues.
        assertEquals(5, app.datasourceReadonly.allIssue.size)
        assertTrue(main.frag is NeoFlipHomeFragment)
        main.click(R.id.nav_editions)
        assertTrue(main.frag is NeoFlipHarpersListFavoriteDownloadFragment)
        main.click(R.id.nav_library)
        val library = main.frag
        assertTrue(library is NeoFlipLibraryFragment)
        main.click(R.id.nav_more)
        // Opening the menu also shows the viewBack overlay, and clicking that overlay is what
        // closes the menu in the next step.
        assertTrue(main.menuOpen() && main.findViewById<View>(R.id.viewBack).visibility == View.VISIBLE)
        main.click(R.id.viewBack)
        assertFalse(main.menuOpen())
        // Closing the menu must leave the library tab selected and keep the same fragment
        // instance, checked by identity with ===, not by type.
        assertEquals(R.id.nav_library, main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId)
        assertTrue(main.frag === library)
        main.click(R.id.nav_home)
        assertTrue(main.frag is NeoFlipHomeFragment)
        main.click(R.id.imgSearch)
        // The search icon starts a separate activity rather than swapping a fragment.
        assertEquals(NeoFlipHarpersGlobalSearchActivity::class.java.name, main.opened().component!!.className)
        // Back on a tab does nothing: the main screen stays.
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
    }

    @Test
    fun theMenuOpensEditionsLibraryNewsClubContactAboutAndSettings() {
        val main = startMain()
        main.menu(R.id.btnEdition)
        assertTrue(main.frag is NeoFlipHarpersListFavoriteDownloadFragment && !main.menuOpen())
        main.menu(R.id.btnLibrary)
        assertTrue(main.frag is NeoFlipLibraryFragment && !main.menuOpen())
        // Closing the menu shows the tab's fragment again; the library's resets the back arrow.
        main.click(R.id.nav_home)
        main.menu(R.id.btnNews)
        val news = main.frag as NeoFlipHarpersListNewsFragment
        // The news list opened from the menu receives menuId 0 in its arguments.
        assertEquals(0, news.requireArguments().getInt("menuId"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imgBack).visibility)
        // Back from the news list returns to home and hides the arrow again.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.frag is NeoFlipHomeFragment)
        assertEquals(View.GONE, main.findViewById<View>(R.id.imgBack).visibility)

        main.menu(R.id.btnClub)
        assertEquals(NeoFlipClubActivity::class.java.name, main.opened().component!!.className)
        // Each pair maps a menu button to the page name. Both open the web activity, and its uri
        // extra is the stub host's pages path plus that name.
        for ((button, page) in listOf(R.id.btnTalkUs to "contato.html", R.id.btnAbout to "sobre.html")) {
            main.menu(button)
            val web = main.opened()
            assertEquals(NeoFlipWebActivity::class.java.name, web.component!!.className)
            assertEquals("http://localhost:8089/paginas/$page", web.getStringExtra("uri"))
        }
        main.menu(R.id.btnConfig)
        assertEquals(NeoFlipSettingsActivity::class.java.name, main.opened().component!!.className)
        assertFalse(main.menuOpen())
    }

    @Test
    fun theNewsListsBackIconShowsHomeWithTheBar() {
        val main = startMain()
        main.menu(R.id.btnNews)
        main.click(R.id.imgBack)
        assertTrue(main.frag is NeoFlipHomeFragment)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.bottomBar, R.id.imgBack).map { main.findViewById<View>(it).visibility })
    }

    @Test
    fun rateOpensTheStoreAppOrElseTheStoresSite() {
        val main = startMain()
        main.menu(R.id.btnRate)
        // With no store app registered, the market intent is still started unchecked, so its data
        // is the market uri.
        assertEquals(Uri.parse("market://details?id=br.com.nautica"), main.opened().data)
        // Without a store app, the site.
        val site = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=br.com.nautica"))
        // Registers an activity that resolves the site intent. Without it, the site fallback below
        // would also fail to resolve.
        shadowOf(app.packageManager).addResolveInfoForIntent(site, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves. The market intent now fails, and the screen must fall back to the site
        // intent.
        shadowOf(app).checkActivities(true)
        main.menu(R.id.btnRate)
        assertEquals(site.data, main.opened().data)
    }

    @Test
    fun theLanguageChosenIsTheAppsAndTheScreensAreTold() {
        val main = startMain()
        val events = mutableListOf<Any>()
        // Collects every event published while the dialog is used; the subscription is disposed at
        // the end so it stops collecting.
        val subscription = EventService.publisher.subscribe { events.add(it) }
        main.menu(R.id.btnIdiom)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog lists exactly these three languages, in this order.
        assertEquals(listOf("Português", "English", "Español"), (0 until 3).map { dialog.listView.adapter.getItem(it).toString() })
        // Position 2 is the third item, so choosing Español must set the application locale to the
        // tag es.
        dialog.listView.performItemClick(null, 2, 2)
        assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // single() throws unless exactly one event arrived, so a duplicate or missing language
        // event fails the test.
        assertTrue(events.single() is EventChangeLanguage && !dialog.isShowing)
        subscription.dispose()
    }

    @Test
    fun loggingInFromTheMenuShowsTheUserAndLoggingOutEndsIt() {
        val main = startMain()
        val user = main.findViewById<Button>(R.id.btnUser)
        assertEquals("Iniciar sessão", user.text)
        // While logged out, the exit entry must leave the menu open.
        main.menu(R.id.btnExit)
        assertTrue(main.menuOpen())
        main.click(R.id.btnUser)
        val intent = main.opened()
        // The login activity is built from the intent main launched, so it logs in against the
        // stub server.
        val login = Robolectric.buildActivity(NeoFlipLoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.txtEmail).setText("marina@example.com")
        login.findViewById<EditText>(R.id.txtPassword).setText("vento123")
        login.click(R.id.btnLogin)
        // Polls until the login activity finishes after its request completes.
        waitFor { login.isFinishing }
        // Separately built activities do not pass results to each other, so the login's result
        // code is delivered to main by hand for the original request intent.
        shadowOf(main).receiveResult(intent, shadowOf(login).resultCode, null)
        assertTrue(app.isLogin && !main.menuOpen())
        assertEquals("marina@example.com", user.text)
        // Logged in, the user's row opens nothing.
        main.menu(R.id.btnUser)
        assertNull(main.opened())
        main.click(R.id.btnExit)
        assertFalse(app.isLogin || main.menuOpen())
        assertEquals("Iniciar sessão", user.text)
    }

    /**
     * The night qualifier makes the device dark, which is what makes the first start show the
     * activation prompt.
     */
    @Test
    @Config(qualifiers = "night")
    fun onADarkDeviceTheFirstStartAsksAndEveryScreenTurnsDark() {
        val main = startMain()
        val topBar = main.findViewById<View>(R.id.layoutTopBar)
        fun color(id: Int) = ContextCompat.getColor(app, id)
        // Until the prompt is answered, the top bar keeps its light toolbar color.
        assertEquals(color(R.color.neoFlipBackColorToolbar), (topBar.background as ColorDrawable).color)
        // Pressing activate on the prompt must switch the app to dark mode and recolor the top
        // bar, content area and exit button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnActivate).performClick()
        assertTrue(DarkModeUtil.isDarkMode(app))
        assertEquals(color(R.color.neoFlipBackColorDarkToolbar), (topBar.background as ColorDrawable).color)
        assertEquals(color(R.color.neoFlipBackColorDark), (main.findViewById<View>(R.id.fragment_content).background as ColorDrawable).color)
        assertEquals(color(R.color.neoFlipBackColorDarkToolbar), (main.findViewById<View>(R.id.btnExit).background as ColorDrawable).color)
        // The top bar icon toggles dark mode back off and restores the light toolbar color.
        main.click(R.id.imgDarkMode)
        assertFalse(DarkModeUtil.isDarkMode(app))
        assertEquals(color(R.color.neoFlipBackColorToolbar), (topBar.background as ColorDrawable).color)
        // Asked once: the next start shows only the catalogue's loader.
        startMain()
        // findViewById returns null on a dialog without that button, so this passes only if the
        // prompt did not reappear.
        assertNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnActivate))
    }

    @Test
    fun theSpotifyLoginGivesItsTokenToSpotifyUtil() {
        val main = startMain()
        // authorize starts the authorization activity, and the next line captures that request
        // intent.
        SpotifyUtil.getInstance().authorize(main)
        val request = main.opened()
        // Builds a response by parsing a redirect uri that carries an access token in its
        // fragment.
        val response = AuthorizationResponse.fromUri(Uri.parse("spotify-sdk://auth#access_token=tk-spotify&token_type=Bearer&expires_in=3600"))
        // The response is nested in a bundle under the keys the Spotify auth SDK reads from the
        // result intent.
        val result = Intent().putExtra("EXTRA_AUTH_RESPONSE", Bundle().apply { putParcelable("response", response) })
        // Returning RESULT_OK for the captured request must reach SpotifyUtil, which then exposes
        // the token.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        assertEquals("tk-spotify", SpotifyUtil.getInstance().accessToken)
    }
}
