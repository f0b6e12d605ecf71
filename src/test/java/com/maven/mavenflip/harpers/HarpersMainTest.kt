/*
 * Drives the drawer main screen on a 360x640dp display, using the stub server's catalogue and
 * news. It covers the home's latest edition, edition rows and news, opening and sharing covers,
 * downloads with progress and cancel, favourites, the drawer and its footer, logout and dark mode.
 * It also covers the paged editions grid, news navigation, and starts with no editions or no
 * server. open builds NeoFlipHarpersMainActivity and waits for its progress bar to go. frag, v and
 * text then read whatever fragment is shown under the tag "Frag", so they follow each screen the
 * activity swaps in. Gate holds a download at 50% until the test taps cancel and counts its latch
 * down.
 */
package com.maven.mavenflip.harpers

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.db.DatabaseHelper
import com.maven.mavenflip.download
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.loadCatalogue
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.news.NewsHost
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipRegisterActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersGlobalSearchActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersHomeFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListFavoriteDownloadFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.waitFor
import com.maven.stub.StubServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Holds the download thread when the edition reaches 50%, until released. */
class Gate(private val ed: String) {
    /**
     * A single count, so one countDown from the test releases the held thread.
     */
    val latch = CountDownLatch(1)

    @Subscribe
    fun onEvent(event: EventDownloadUpdated) {
        // Blocks the thread that posted the 50% event for up to five seconds, then lets it go even
        // if the latch was never counted down.
        if (event.ed == ed && event.percent == 50) latch.await(5, TimeUnit.SECONDS)
    }
}

/** The drawer main screen started directly, on the stand-in server's catalogue and news. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class HarpersMainTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private lateinit var main: NeoFlipHarpersMainActivity

    @Before
    fun start() {
        server = StubServer.start()
        loadCatalogue()
    }

    @After
    fun stop() {
        server?.stop()
        EventBus.getDefault().removeAllStickyEvents()
    }

    /** Older editions of publication cd, stored as the catalogue would. */
    private fun moreEditions(cd: String, count: Int) = repeat(count) {
        // Each added edition's ed is cd followed by its index, and each is dated one millisecond
        // before the previous one, so index 0 is the newest. As the home order shows, all of them
        // sort after the catalogue's own editions.
        app.datasourceWrite.saveIssue(Issue().apply { this.cd = cd; ed = "$cd$it"; titulo = "Antiga $it"; data = 1_600_000_000_000L - it })
    }

    private fun open(): NeoFlipHarpersMainActivity {
        main = Robolectric.buildActivity(NeoFlipHarpersMainActivity::class.java).setup().get()
        // The home is ready once its progressBar is gone; a view that is not there yet keeps the
        // wait going.
        waitFor { main.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
        return main
    }

    /**
     * Looked up on every access, so after navigation it returns the newly shown fragment, or null
     * if none is attached under that tag.
     */
    private val frag get() = main.supportFragmentManager.findFragmentByTag("Frag")
    private fun <T : View> v(id: Int): T = frag!!.requireView().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun started() = shadowOf(main).nextStartedActivity
    /**
     * Scrolls first, since a RecyclerView only has holders for positions it has laid out.
     */
    private fun item(rv: RecyclerView, position: Int): View {
        rv.scrollToPosition(position)
        waitFor { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The last child of layoutMain is the last publication row built on the home.
     */
    private fun lastRow() = v<ViewGroup>(R.id.layoutMain).let { it.getChildAt(it.childCount - 1) }

    /**
     * Runs a menu item's action as a tap would, then idles the main looper so the fragment change
     * or started activity has taken place.
     */
    private fun drawer(id: Int) {
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
        shadowOf(main.mainLooper).idle()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the work the confirmation starts finish before the caller checks the status.
        shadowOf(main.mainLooper).idle()
    }

    @Test
    fun homeShowsTheLatestEditionTheNextSixTheNewsAndARowPerPublication() {
        // With six added, publication 10 has nine editions. The home shows 203 as the latest and
        // the row lists the next six by date, so "see more" is visible.
        moreEditions("10", 6)
        open()
        assertEquals(listOf("Revista Náutica", "Regatas", "maio de 2024", "N°: 203", "Barcos, veleiros e a vida no mar."),
            listOf(R.id.txtLastEditionTitleMagazine, R.id.txtLastEdition, R.id.txtLastEditionTitleEdition,
                R.id.txtLastEditionTitleEditionNumber, R.id.txtLastEditionMagazineDescription).map { text(it) })
        waitFor { v<ImageView>(R.id.imgCover).drawable != null }
        val row = v<RecyclerView>(R.id.recyclerLastEditions).adapter as com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter
        assertEquals(listOf("202", "201", "100", "101", "102", "103"), row.lstIssue.map { it.ed })
        assertEquals(View.VISIBLE, v<View>(R.id.txtSeeMore).visibility)
        assertEquals(3, v<RecyclerView>(R.id.recyclerNews).adapter!!.itemCount)
        // the other publication's row: its title and editions, no "see more" under seven
        var other = lastRow()
        // The other row's two editions stay under seven, so its "see more" is hidden.
        assertEquals("Guia de Marinas", other.findViewById<TextView>(R.id.txtTitleLastedEditions).text)
        assertEquals(2, other.findViewById<RecyclerView>(R.id.recyclerLastEditions).adapter!!.itemCount)
        assertEquals(View.GONE, other.findViewById<View>(R.id.txtSeeMore).visibility)
        // a row's holder that showed a Guia de Marinas edition drops its colour for a Náutica one
        val otherRow = other.findViewById<RecyclerView>(R.id.recyclerLastEditions)
        // The same holder is bound by both rows' adapters, so the frame colour must be set, or
        // cleared, on every bind.
        val holder = otherRow.adapter!!.createViewHolder(otherRow, 0)
        otherRow.adapter!!.bindViewHolder(holder, 0)
        assertEquals(0xFF166E5A.toInt(), (holder.itemView.findViewById<View>(R.id.frameText).background as ColorDrawable).color)
        v<RecyclerView>(R.id.recyclerLastEditions).adapter!!.bindViewHolder(holder, 0)
        assertNull(holder.itemView.findViewById<View>(R.id.frameText).background)

        // The first row's "see more" opens the all-editions list with a back arrow, and pressing
        // back returns to the home.
        v<View>(R.id.txtSeeMore).performClick()
        shadowOf(main.mainLooper).idle()
        assertEquals("Todas as Edições", text(R.id.txtTitle))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imgBack).visibility)
        main.onBackPressedDispatcher.onBackPressed()
        // Waits until the home fragment has its view again, since the back navigation may still be
        // pending.
        waitFor { frag is NeoFlipHarpersHomeFragment && frag!!.view != null }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imgHome).visibility)
        other = lastRow()
        other.findViewById<View>(R.id.txtSeeMore).performClick()
        shadowOf(main.mainLooper).idle()
        assertEquals("Guia de Marinas", text(R.id.txtTitle))

        main.findViewById<View>(R.id.imgBack).performClick()
        // Waits for the rebuilt home's news before tapping one of them.
        waitFor { frag is NeoFlipHarpersHomeFragment && v<RecyclerView>(R.id.recyclerNews).adapter?.itemCount == 3 }
        // a news of the home and its "see more" open the latest news
        item(v(R.id.recyclerNews), 0).performClick()
        shadowOf(main.mainLooper).idle()
        assertTrue(frag is NeoFlipHarpersListNewsFragment)
        // The latest-news list loads at least five items from the server.
        waitFor { v<RecyclerView>(R.id.recyclerNews).adapter!!.itemCount >= 5 }
        assertEquals("Últimas notícias", text(R.id.txtTitle))
    }

    @Test
    fun theCoverOpensLoggedInOrAfterLoginAFreeEditionOpensAnywayAndIsShared() {
        // its edition document, stored with the download, says 201 is free
        download(app, "201")
        // Logged out, the main open button leads to login, yet the free edition 201 opens the
        // edition reader with its cd and ed.
        app.isLogin = false
        open()
        v<View>(R.id.btnOpen).performClick()
        assertEquals(NeoFlipLoginActivity::class.java.name, started().component!!.className)
        item(v(R.id.recyclerLastEditions), 1).findViewById<View>(R.id.imgCover).performClick()
        started().let {
            assertEquals(NeoFlipHarpersEditionActivity::class.java.name, it.component!!.className)
            assertEquals("10" to "201", it.getStringExtra("cd") to it.getStringExtra("ed"))
        }
        // Logged in, the cover opens the latest edition, 203.
        app.isLogin = true
        v<View>(R.id.imgCover).performClick()
        assertEquals("203", started().getStringExtra("ed"))

        // Sharing a row's edition starts a chooser, and the text of the intent it wraps is the
        // reading prompt followed by the edition link.
        item(v(R.id.recyclerLastEditions), 1).findViewById<View>(R.id.imgShare).performClick()
        assertEquals("Leia: http://localhost:8089/e/201",
            started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The options panel also shares the edition, and starting the chooser hides the panel
        // again.
        v<View>(R.id.imgOptions).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.layoutOptions).visibility)
        v<View>(R.id.imgShare).performClick()
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        assertEquals(View.GONE, v<View>(R.id.layoutOptions).visibility)
    }

    @Test
    fun theCoverDownloadsWithProgressIsCancelledAndIsRemovedAfterConfirming() {
        open()
        // registered after the home, so the home sees 50% before the gate holds the download
        val gate = Gate("203")
        EventBus.getDefault().register(gate)
        // The cover's progress indicator, which follows the download's percent.
        val progress = v<CircularProgressIndicator>(R.id.progress)
        v<View>(R.id.imgOptions).performClick()
        v<View>(R.id.imgDownload).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.layoutDownload).visibility)
        waitFor { progress.progress == 50 }
        // Tapping the download layout while the gate holds the thread cancels the download. The
        // gate is released only afterwards, so the cancel comes before the rest of the download.
        v<View>(R.id.layoutDownload).performClick()
        gate.latch.countDown()
        EventBus.getDefault().unregister(gate)
        // The cancel resets the sticky percent to 0 and the stored status to 0, and hides the
        // download layout.
        waitFor { EventBus.getDefault().getStickyEvent(EventDownloadUpdated::class.java).percent == 0 }
        assertEquals(0, app.datasourceReadonly.getIssueByEd("203")!!.downloadStatus)
        assertEquals(View.GONE, v<View>(R.id.layoutDownload).visibility)

        // The second download is allowed to finish. At 100 the download icon shows again, and
        // tapping it asks to remove the edition, which confirm accepts, setting status back to 0.
        v<View>(R.id.imgDownload).performClick()
        waitFor { app.datasourceReadonly.getIssueByEd("203")!!.downloadStatus == 100 && v<View>(R.id.layoutDownload).visibility == View.GONE }
        assertEquals(View.VISIBLE, v<View>(R.id.imgDownload).visibility)
        v<View>(R.id.imgDownload).performClick()
        confirm()
        assertEquals(0, app.datasourceReadonly.getIssueByEd("203")!!.downloadStatus)
    }

    @Test
    fun favouritesFromTheCoverTheRowsAndTheGridAreListedWithTheDownloadsInAnyHost() {
        open()
        val db = app.datasourceReadonly
        // The cover's star marks 203, and the first item of each row marks 202 and 302.
        v<View>(R.id.imgFavorite).performClick()
        // a row's star: the adapter passes the state before the tap
        item(v(R.id.recyclerLastEditions), 0).findViewById<View>(R.id.imgFavorite).performClick()
        item(lastRow().findViewById(R.id.recyclerLastEditions), 0).findViewById<View>(R.id.imgFavorite).performClick()
        assertEquals(setOf("203", "202", "302"), db.getFavorites(true).map { it.ed }.toSet())
        // a row reads its favourites when built: the drawer's home builds it again
        drawer(R.id.action_home)
        waitFor { frag!!.view != null }
        // Tapping 202's star again and then the cover's star removes both, leaving 302.
        item(v(R.id.recyclerLastEditions), 0).findViewById<View>(R.id.imgFavorite).performClick()
        v<View>(R.id.imgFavorite).performClick()
        assertEquals(listOf("302"), db.getFavorites(true).map { it.ed })
        // Publications are drawer items keyed by their dbId. The grid of publication 11 has 301 at
        // position 1, whose star is tapped next.
        drawer(app.datasourceReadonly.getPublishByCd("11").dbId)
        val grid = v<RecyclerView>(R.id.recyclerEditions)
        item(grid, 1).findViewById<View>(R.id.imgFavorite).performClick()
        assertEquals(setOf("302", "301"), db.getFavorites(true).map { it.ed }.toSet())
        // Gives the downloads tab one entry, 202, which is not a favourite.
        download(app, "202")

        // the favourites and downloads screen, in another host than the drawer screen
        val host = Robolectric.buildActivity(NewsHost::class.java).setup().get()
        val fragment = NeoFlipHarpersListFavoriteDownloadFragment()
        host.showFragment(fragment)
        shadowOf(host.mainLooper).idle()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerEditions)
        // The favourites list shows 302 and 301 in that order, and removing the star from the
        // first drops it from the list at once.
        assertEquals(listOf("302", "301"), (list.adapter as com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter).lstIssue.map { it.ed })
        item(list, 0).findViewById<View>(R.id.imgFavorite).performClick()
        assertEquals(1, list.adapter!!.itemCount)
        // The downloads tab lists only 202. Removing it after confirming empties the downloads and
        // shows the empty-downloads message.
        fragment.requireView().findViewById<View>(R.id.btnDownloads).performClick()
        assertEquals(1, list.adapter!!.itemCount)
        item(list, 0).findViewById<View>(R.id.imgDownload).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(host.mainLooper).idle()
        assertTrue(db.allIssueDownloads.isEmpty())
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.txtMessage).visibility)
        assertEquals("Nenhuma edição baixada.", fragment.requireView().findViewById<TextView>(R.id.txtMessage).text)
        // Called on the emptied screen; the test passes only if neither call throws.
        fragment.statusButtons()
        fragment.setDarkMode()
    }

    @Test
    fun theDrawerOpensEachScreen() {
        open()
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        // The news sections arrive from the server after the menu is built, so item 12 appearing
        // means they are in.
        waitFor { menu.findItem(12) != null }
        // Visible titles in menu order, without the footer item. Logged out, the login and
        // subscribe entries show.
        assertEquals(listOf("Início", "Últimas notícias", "Favoritos e downloads", "Entrar", "Assine",
            "Náutica", "Pesca", "Viagens", "Revista Náutica", "Guia de Marinas"),
            (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible && it.itemId != R.id.nav_footer }.map { it.title.toString() })
        main.findViewById<View>(R.id.imgHome).performClick()
        drawer(R.id.action_buy)
        assertEquals(NeoFlipRegisterActivity::class.java.name, started().component!!.className)
        drawer(R.id.action_login)
        assertEquals(NeoFlipNDLoginCpfActivity::class.java.name, started().component!!.className)
        drawer(R.id.action_favorites_downloads)
        assertTrue(frag is NeoFlipHarpersListFavoriteDownloadFragment)
        assertEquals("Nenhuma edição favorita.", text(R.id.txtMessage))
        drawer(R.id.action_last_news)
        assertEquals("Últimas notícias", text(R.id.txtTitle))
        // A news section is opened by its id from the server, while a publication is opened by its
        // database dbId.
        drawer(11)
        assertEquals("Pesca", text(R.id.txtTitle))
        drawer(app.datasourceReadonly.getPublishByCd("10").dbId)
        assertEquals("Revista Náutica", text(R.id.txtTitle))
        // The grid of publication 10 holds its three catalogue editions.
        assertEquals(3, v<RecyclerView>(R.id.recyclerEditions).adapter!!.itemCount)
        drawer(R.id.action_home)
        assertTrue(frag is NeoFlipHarpersHomeFragment)
        // The home hides the back arrow.
        assertEquals(View.GONE, main.findViewById<View>(R.id.imgBack).visibility)

        main.findViewById<View>(R.id.imgSearch).performClick()
        assertEquals(NeoFlipHarpersGlobalSearchActivity::class.java.name, started().component!!.className)
        // Each footer icon starts an ACTION_VIEW intent, and the list collects their hosts in icon
        // order.
        val footer = menu.findItem(R.id.nav_footer).actionView!!
        assertEquals(listOf("www.instagram.com", "twitter.com", "www.tiktok.com", "www.youtube.com", "br.pinterest.com"),
            listOf(R.id.imgSocialInstagram, R.id.imgSocialX, R.id.imgSocialTikTok, R.id.imgSocialYoutube, R.id.imgSocialPinterest).map {
                footer.findViewById<View>(it).performClick()
                started().let { i -> assertEquals(Intent.ACTION_VIEW, i.action); i.data!!.host }
            })
    }

    @Test
    fun logOutRebuildsTheMenuAndDarkModeRepaintsTheScreen() {
        app.isLogin = true
        open()
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        // Logged in, the exit entry shows and the subscribe entry is hidden. Exit logs out and
        // swaps the two in the same menu.
        assertTrue(menu.findItem(R.id.action_exit).isVisible)
        assertFalse(menu.findItem(R.id.action_buy).isVisible)
        drawer(R.id.action_exit)
        assertFalse(app.isLogin)
        assertFalse(menu.findItem(R.id.action_exit).isVisible)
        assertTrue(menu.findItem(R.id.action_buy).isVisible)
        // the rebuilt footer's links open too
        menu.findItem(R.id.nav_footer).actionView!!.findViewById<View>(R.id.imgSocialX).performClick()
        assertEquals("twitter.com", started().data!!.host)
        // Waits for the news section to be added back after the menu is rebuilt.
        waitFor { menu.findItem(10) != null }

        // The dark mode toggle repaints the content background dark. Toggling again after moving
        // to the favourites screen paints it white.
        main.findViewById<View>(R.id.imgDarkMode).performClick()
        assertTrue(DarkModeUtil.isDarkMode(main))
        assertEquals(0xFF121212.toInt(), (main.findViewById<View>(R.id.fragment_content).background as ColorDrawable).color)
        drawer(R.id.action_favorites_downloads)
        main.findViewById<View>(R.id.imgDarkMode).performClick()
        assertFalse(DarkModeUtil.isDarkMode(main))
        assertEquals(0xFFFFFFFF.toInt(), (main.findViewById<View>(R.id.fragment_content).background as ColorDrawable).color)
    }

    @Test
    fun theEditionsGridPagesEightAtTheBottomOpensFavouritesAndDownloads() {
        // With fourteen added, publication 10 has seventeen editions, and the other publication
        // two. The all-editions grid holds 19 in total.
        moreEditions("10", 14)
        open()
        v<View>(R.id.txtSeeMore).performClick()
        shadowOf(main.mainLooper).idle()
        val grid = v<RecyclerView>(R.id.recyclerEditions)
        // The grid loads eight editions at a time. Scrolling to the bottom adds eight more, then
        // the last three, giving 16 and then 19.
        assertEquals(8, grid.adapter!!.itemCount)
        for (count in listOf(16, 19)) {
            v<NestedScrollView>(R.id.scrollMain).scrollTo(0, 100_000)
            shadowOf(main.mainLooper).idle()
            assertEquals(count, grid.adapter!!.itemCount)
        }
        // a row that showed a Guia de Marinas edition (302) drops its colour for a Náutica one (203)
        val holder = grid.adapter!!.createViewHolder(grid, 0)
        // Position 0 is the other publication's 302, and position 1 is 203. Rebinding the holder
        // from 302 to 203 must clear the frame colour.
        grid.adapter!!.bindViewHolder(holder, 0)
        assertEquals(0xFF166E5A.toInt(), (holder.itemView.findViewById<View>(R.id.frameText).background as ColorDrawable).color)
        grid.adapter!!.bindViewHolder(holder, 1)
        assertNull(holder.itemView.findViewById<View>(R.id.frameText).background)
        // Logged out, the cover and the download button both lead to login.
        app.isLogin = false
        item(grid, 0).findViewById<View>(R.id.imgCover).performClick()
        assertEquals(NeoFlipLoginActivity::class.java.name, started().component!!.className)
        item(grid, 0).findViewById<View>(R.id.imgDownload).performClick()
        assertEquals(NeoFlipLoginActivity::class.java.name, started().component!!.className)
        app.isLogin = true
        // Logged in, the cover opens 302, and two star taps add then remove it, leaving no
        // favourites.
        item(grid, 0).findViewById<View>(R.id.imgCover).performClick()
        assertEquals("302", started().getStringExtra("ed"))
        item(grid, 0).findViewById<View>(R.id.imgFavorite).performClick()
        item(grid, 0).findViewById<View>(R.id.imgFavorite).performClick()
        assertTrue(app.datasourceReadonly.getFavorites(true).isEmpty())

        // Repeats the held-download cancel on the grid's row for 203. After the cancel the
        // download icon is visible again at once.
        val row = item(grid, 1)
        val gate = Gate("203")
        EventBus.getDefault().register(gate)
        row.findViewById<View>(R.id.imgDownload).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.layoutDownload).visibility)
        waitFor { row.findViewById<CircularProgressIndicator>(R.id.progress).progress == 50 }
        row.findViewById<View>(R.id.layoutDownload).performClick()
        gate.latch.countDown()
        EventBus.getDefault().unregister(gate)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.imgDownload).visibility)
        waitFor { EventBus.getDefault().getStickyEvent(EventDownloadUpdated::class.java).percent == 0 }
        row.findViewById<View>(R.id.imgDownload).performClick()
        waitFor { app.datasourceReadonly.getIssueByEd("203")!!.downloadStatus == 100 && row.findViewById<View>(R.id.layoutDownload).visibility == View.GONE }
        row.findViewById<View>(R.id.imgDownload).performClick()
        confirm()
        assertEquals(0, app.datasourceReadonly.getIssueByEd("203")!!.downloadStatus)
    }

    @Test
    fun aNewsMenuListsItsNewsAnArticleGoesBackToTheListThenHome() {
        open()
        // Waits for the news section with id 10 to join the drawer before opening it.
        waitFor { main.findViewById<NavigationView>(R.id.navigationView).menu.findItem(10) != null }
        drawer(10)
        assertEquals("Náutica", text(R.id.txtTitle))
        waitFor { v<RecyclerView>(R.id.recyclerNews).adapter!!.itemCount >= 5 }
        item(v(R.id.recyclerNews), 0).performClick()
        // The article is shown once the detail fragment has its text filled.
        waitFor { frag is NeoFlipHarpersNewsDetailFragment && text(R.id.txtText).isNotEmpty() }
        assertEquals("Lancha elétrica faz a travessia da baía", text(R.id.txtTitle))
        // The back arrow returns from the article to the section's list, and a second tap returns
        // to the home.
        main.findViewById<View>(R.id.imgBack).performClick()
        shadowOf(main.mainLooper).idle()
        assertEquals("Náutica", text(R.id.txtTitle))
        main.findViewById<View>(R.id.imgBack).performClick()
        shadowOf(main.mainLooper).idle()
        assertTrue(frag is NeoFlipHarpersHomeFragment)
    }

    @Test
    fun withPublicationsButNoEditionsYetTheHomeOpens() {
        // Deletes every issue but keeps the publications, so the home still builds a row per
        // publication with no editions in it.
        DatabaseHelper(app).writableDatabase.delete(DatabaseHelper.TABLE_ISSUES, null, null)
        open()
        assertEquals("Guia de Marinas", lastRow().findViewById<TextView>(R.id.txtTitleLastedEditions).text)
        assertEquals(0, lastRow().findViewById<RecyclerView>(R.id.recyclerLastEditions).adapter!!.itemCount)
    }

    @Test
    fun withTheServerDownTheHomeAndDrawerShowTheStoredCatalogueOnly() {
        // The server is stopped before the screen opens. The home shows the stored latest edition
        // and no news adapter, and the drawer gets the stored publications but no news section.
        server!!.stop()
        server = null
        open()
        assertEquals("Regatas", text(R.id.txtLastEdition))
        assertEquals(null, v<RecyclerView>(R.id.recyclerNews).adapter)
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        waitFor { menu.findItem(app.datasourceReadonly.getPublishByCd("11").dbId) != null }
        assertEquals(null, menu.findItem(10))
    }
}
