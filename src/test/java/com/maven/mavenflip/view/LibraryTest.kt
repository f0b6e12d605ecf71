/*
 * Robolectric tests of the library as NeoFlipMainActivity shows it: the dashboard of latest covers
 * and event rows, the grid paged eight at a time, simple and advanced searches with their order,
 * favourites, downloads, and opening an edition or the login screen. start() copies the
 * StubServer's data, adds five editions to the copy, starts the server on it, loads the catalogue
 * and stores the same five editions in the app. library() sets the login flag, builds the main
 * activity and waits through dashboard(). The other helpers read the shown fragment's views and
 * wait for the grid before reading its editions. stop() stops the server and tears down the
 * activity. onDownload receives events only while the cancel test has it registered.
 */
package com.maven.mavenflip.view

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.click
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.loadCatalogue
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlip2HorizontalHolder
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlip2ListEditionHolder
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryAdvancedSearchFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment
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
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch

/** The library, shown in the main screen's content as its bottom bar does. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    /**
     * Holds the copied data; JUnit deletes the folder after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private var server: StubServer? = null
    private var host: ActivityController<NeoFlipMainActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private val db get() = app.datasourceReadonly
    private val main get() = host!!.get()

    @Before
    fun start() {
        // EventBus.getDefault() lives for the whole process, so sticky events left by earlier
        // tests are dropped first.
        EventBus.getDefault().removeAllStickyEvents()
        // The stand-in's data with five editions of 2022 more in the event "Salão Náutico" (seven
        // in all), stored in the app too: ten editions in all.
        val data = tmp.newFolder()
        // Working on a copy leaves the files under stubs/data unchanged.
        File("stubs/data").copyRecursively(data)
        val editions = File(data, "library/editions.json")
        // Strips the closing bracket, appends five objects and closes the array again. For n = 3
        // that adds edition "103", "Anuário 3", dated 2022-03-01 and placed in event 1.
        editions.writeText(editions.readText().trimEnd().removeSuffix("]") + (1..5).joinToString("") {
            ",{\"cd\":\"10\",\"ed\":\"10$it\",\"title\":\"Anuário $it\",\"date\":\"2022-0$it-01T12:00:00\"," +
                "\"cover\":\"capa-azul.png\",\"eventos\":[1],\"paginas\":[]}"
        } + "]")
        // The property is set only while the server starts and is cleared right after, so it
        // affects this server alone.
        System.setProperty("stub.data", data.path)
        server = StubServer.start()
        System.clearProperty("stub.data")
        loadCatalogue()
        // The same five editions are saved in the app's database under code "10", each dated the
        // first of its month in 2022.
        for (n in 1..5) app.datasourceWrite.saveIssue(Issue().apply {
            ed = "10$n"; cd = "10"; titulo = "Anuário $n"; capaedicao = "http://localhost:8089/acervo/img/capa-azul.png"
            this.data = DateUtil.getDate("01/0$n/2022")!!.time
        })
    }

    @After
    fun stop() {
        server?.stop()
        // host is null when no activity was built, and then there is nothing to tear down.
        host?.pause()?.stop()?.destroy()
    }

    private fun <T : View> NeoFlipLibraryFragment.find(id: Int): T = requireView().findViewById(id)
    private fun NeoFlipLibraryFragment.text(id: Int) = find<TextView>(id).text.toString()

    /** The fragment in the main screen's content. */
    private fun shown() = main.supportFragmentManager.findFragmentByTag("Frag")

    /** Opens the library and waits for its covers and special-edition rows. */
    private fun library(login: Boolean = true): NeoFlipLibraryFragment {
        // Set before the activity is built, so the screens read it from the start.
        app.isLogin = login
        host = Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup()
        main.showFragment(main.fragmentLibrary)
        return dashboard()
    }

    private fun dashboard(): NeoFlipLibraryFragment {
        waitFor { (shown() as? NeoFlipLibraryFragment)?.view != null }
        val lib = shown() as NeoFlipLibraryFragment
        // Ready once the third latest cover has a title and both event rows are attached with
        // their adapters.
        waitFor { lib.text(R.id.txtTitle3).isNotEmpty() && rows(lib).size == 2 && rows(lib).all { it.recycler.adapter != null } }
        return lib
    }

    /**
     * Holders of the attached event rows, in screen order.
     */
    private fun rows(lib: NeoFlipLibraryFragment) = lib.find<RecyclerView>(R.id.recyclerMain).let { r ->
        (0 until r.childCount).map { r.getChildViewHolder(r.getChildAt(it)) as com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryHomeHolder }
    }

    /** The editions of the grid, once its page has arrived. */
    private fun NeoFlipLibraryFragment.eds(): List<String> {
        val recycler = find<RecyclerView>(R.id.recyclerResults)
        waitFor { recycler.tag == 0 }
        return (recycler.adapter as NeoFlipHarpersListEditionAdapter).lstIssue.map { it.ed }
    }

    private fun NeoFlipLibraryFragment.item(ed: String): NeoFlip2ListEditionHolder {
        val recycler = find<RecyclerView>(R.id.recyclerResults)
        // The holder is found by the edition's index in the adapter, so its row must be laid out
        // at that moment.
        return recycler.findViewHolderForAdapterPosition(eds().indexOf(ed)) as NeoFlip2ListEditionHolder
    }

    /** Scrolls to the end of the list, as a fling down does. */
    private fun NeoFlipLibraryFragment.scrollToEnd() = find<NestedScrollView>(R.id.nestedScroll).let {
        // The largest scroll offset: the content's height less the viewport's.
        it.scrollTo(0, it.getChildAt(0).height - it.height)
    }

    private fun NeoFlipLibraryFragment.search(words: String) {
        find<EditText>(R.id.txtSearch).setText(words)
        // Sends the keyboard's search action, which starts the search just as the key would.
        find<EditText>(R.id.txtSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * The drawable resource that the icon was created from, compared below with resource ids.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * Checks the next activity the main screen started, and that its extras carry the edition and
     * code "10".
     */
    private fun started(type: Class<*>, ed: String) = shadowOf(main).nextStartedActivity.let {
        assertEquals(type.name, it.component!!.className)
        assertEquals(ed to "10", it.getStringExtra("ed") to it.getStringExtra("cd"))
    }

    @Test
    fun theDashboardShowsTheLatestCoversTheSpecialEditionsAndAllEditionsEightAtATime() {
        val lib = library()
        assertEquals("Explore o acervo com edições desde 2023", lib.text(R.id.txtTitle))
        // The dates of the three latest editions, oldest first.
        assertEquals(listOf("01/11/2023", "01/02/2024", "01/05/2024"),
            listOf(R.id.txtTitle1, R.id.txtTitle2, R.id.txtTitle3).map { lib.text(it) })
        // an event of seven editions shows six and "see all"
        assertEquals(listOf(Triple("Salão Náutico", 6, View.VISIBLE), Triple("Regatas", 2, View.GONE)),
            rows(lib).map { Triple(it.txtTitle.text.toString(), it.recycler.adapter!!.itemCount, it.txtSeeAll.visibility) })
        // The first page holds eight of the ten editions, newest first.
        assertEquals(listOf("302", "203", "301", "202", "201", "105", "104", "103"), lib.eds())
        lib.scrollToEnd()
        // Reaching the end fetches the last two.
        assertEquals(listOf("102", "101"), lib.eds().drop(8))

        // See all lists the event's seven editions at once, so scrolling to the end adds none.
        rows(lib)[0].txtSeeAll.performClick()
        assertEquals(listOf("203", "201", "105", "104", "103", "102", "101"), lib.eds())
        lib.scrollToEnd()
        assertEquals(7, lib.eds().size)
        assertEquals("Salão Náutico", lib.text(R.id.txtResultTitle))
        assertEquals(View.GONE, lib.find<View>(R.id.layoutDashboard).visibility)
        assertEquals(View.GONE, lib.find<View>(R.id.layoutFilterOrder).visibility)
        // back returns to the dashboard
        main.onBackPressedDispatcher.onBackPressed()
        // Back restores the dashboard and its first page of eight.
        assertEquals(View.VISIBLE, lib.find<View>(R.id.layoutDashboard).visibility)
        assertEquals(8, lib.eds().size)
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp") // a page of two hits fills more than the screen
    fun aSearchPagesItsHitsAndTheOrderStartsItAgain() {
        val lib = library()
        lib.scrollToEnd()
        lib.search("vela")
        // the first page of the hits, not a page after the dashboard's
        assertEquals(listOf("203", "202"), lib.eds())
        assertEquals("Resultados da busca", lib.text(R.id.txtResultTitle))
        assertEquals(View.VISIBLE, lib.find<View>(R.id.layoutFilterOrder).visibility)
        lib.scrollToEnd()
        // Reaching the end fetches the next page, which adds the third hit.
        assertEquals(listOf("203", "202", "201"), lib.eds())
        // Choosing order 0 restarts the search from its first page, now in the other order.
        lib.find<Spinner>(R.id.spinnerOrder).setSelection(0)
        waitFor { lib.eds() == listOf("201", "202") }

        lib.search("submarino")
        // No hits: the grid is empty and the order control is hidden.
        assertEquals(listOf<String>(), lib.eds())
        assertEquals(View.GONE, lib.find<View>(R.id.layoutFilterOrder).visibility)
        // With the server stopped, the same search fails and a toast says so.
        server!!.stop()
        server = null
        lib.search("vela")
        waitFor { ShadowToast.getTextOfLatestToast() == "Ocorreu um erro. Tente novamente." }
    }

    @Test
    fun aFailedEventOrSearchEndsItsProgress() {
        val lib = library()
        // With the server stopped, both see-all and a search must hide the progress bar again.
        server!!.stop()
        server = null
        rows(lib)[0].txtSeeAll.performClick()
        waitFor { lib.find<View>(R.id.progressBar).visibility == View.GONE }
        lib.search("vela")
        waitFor { lib.find<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Ocorreu um erro. Tente novamente.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withTheServerDownTheDashboardShowsTheStoredEditions() {
        // The server is down before the activity starts, so the dashboard is built from the
        // editions stored in the app.
        server!!.stop()
        server = null
        host = Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup()
        main.showFragment(main.fragmentLibrary)
        waitFor { (shown() as? NeoFlipLibraryFragment)?.view != null }
        val lib = shown() as NeoFlipLibraryFragment
        waitFor { lib.find<View>(R.id.progressBar).visibility == View.GONE }
        // A page of eight stored editions, without the event header.
        assertEquals(8, lib.eds().size)
        assertEquals(View.GONE, lib.find<View>(R.id.txtTitleEvent).visibility)
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    fun theLastPageOfAnAdvancedSearchAsksForNoMore() {
        // Opens the advanced search form from the dashboard.
        library().find<View>(R.id.txtAdvancedSearch).performClick()
        waitFor { shown() is NeoFlipLibraryAdvancedSearchFragment }
        shown()!!.requireView().findViewById<EditText>(R.id.txtKeyword).setText("vela")
        shown()!!.requireView().findViewById<View>(R.id.btnSearch).performClick()
        waitFor { shown() is NeoFlipLibraryFragment && shown()!!.view != null }
        val lib = shown() as NeoFlipLibraryFragment
        assertEquals(listOf("203", "202"), lib.eds())
        lib.scrollToEnd()
        assertEquals(listOf("203", "202", "201"), lib.eds())
        // Scrolling to the end after the last page asks for nothing more, so no error toast
        // appears.
        lib.scrollToEnd()
        assertEquals(3, lib.eds().size)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun aPauseOrAStopKeepsTheLibrarysBack() {
        val lib = library()
        // A pause and resume, then a full stop, restart and resume, must leave the library able to
        // go back from a search to its dashboard.
        host!!.pause().resume()
        host!!.pause().stop().restart().resume()
        lib.search("vela")
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, lib.find<View>(R.id.layoutDashboard).visibility)
        assertEquals(8, lib.eds().size)
    }

    @Test
    fun theAdvancedSearchHandsItsFieldsToTheLibrary() {
        library().find<View>(R.id.txtAdvancedSearch).performClick()
        waitFor { shown() is NeoFlipLibraryAdvancedSearchFragment }
        val form = shown()!!.requireView()
        val books = form.findViewById<Spinner>(R.id.spinnerBook)
        // The book list fills from the server with three entries.
        waitFor { books.adapter.count == 3 }
        assertEquals("Veleiros", books.adapter.getItem(1))
        // Fills the keyword, exact-phrase, excluded-word and date-range fields.
        mapOf(R.id.txtKeyword to "regata", R.id.txtExactKeyword to "de veleiros", R.id.txtExactKeywords to "regata veleiros",
            R.id.txtRemoveKeyword to "clássicos", R.id.txtDate1 to "01/10/2023", R.id.txtDate2 to "31/05/2024")
            .forEach { (id, text) -> form.findViewById<EditText>(id).setText(text) }
        form.findViewById<Spinner>(R.id.spinnerOrder).setSelection(0)
        books.setSelection(1)
        form.findViewById<View>(R.id.btnSearch).performClick()
        waitFor { shown() is NeoFlipLibraryFragment && shown()!!.view != null }
        val lib = shown() as NeoFlipLibraryFragment
        // Together the fields leave two hits, in the order picked above.
        assertEquals(listOf("201", "203"), lib.eds())
        assertEquals("Resultados da busca", lib.text(R.id.txtResultTitle))
        // the bottom bar's library is the dashboard again
        main.click(R.id.nav_home)
        // Reopening the library from the bottom bar shows the dashboard again, without the
        // search's order control.
        main.click(R.id.nav_library)
        assertEquals(View.VISIBLE, dashboard().find<View>(R.id.layoutDashboard).visibility)
        assertEquals(View.GONE, dashboard().find<View>(R.id.layoutFilterOrder).visibility)

        // back to the dashboard; nothing found is said
        main.onBackPressedDispatcher.onBackPressed()
        // A search with no hits ends in a toast, and back then returns to the dashboard.
        dashboard().find<View>(R.id.txtAdvancedSearch).performClick()
        waitFor { shown() is NeoFlipLibraryAdvancedSearchFragment }
        shown()!!.requireView().findViewById<EditText>(R.id.txtKeyword).setText("submarino")
        shown()!!.requireView().findViewById<View>(R.id.btnSearch).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Nenhum resultado encontrado" }
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, dashboard().find<View>(R.id.layoutDashboard).visibility)
    }

    @Test
    fun aFavouriteIsToggledWhenLoggedInAndAsksForLoginOtherwise() {
        // Edition 202 is a favourite before the library opens, so its icon starts marked.
        db.insertFavorite("10", "202", -1, null, 0, "Lanchas")
        val lib = library()
        assertEquals(R.drawable.ic_neoflip_harpers_favorite_marked, icon(lib.item("202").imgFavorite))
        // Tapping 202 removes it, and tapping 203 adds it with its event's title.
        lib.item("202").imgFavorite.performClick()
        lib.item("203").imgFavorite.performClick()
        assertEquals(listOf("203" to "Regatas"), db.getFavorites(true).map { it.ed to it.title })
        assertEquals(R.drawable.ic_neoflip_harpers_favorite, icon(lib.item("202").imgFavorite))
        // a second tap removes it; another publication's edition is kept under its own code
        lib.item("203").imgFavorite.performClick()
        // A second tap on 203 clears its mark.
        assertEquals(R.drawable.ic_neoflip_harpers_favorite, icon(lib.item("203").imgFavorite))
        // Edition 302 belongs to code "11" and is stored under that code.
        lib.item("302").imgFavorite.performClick()
        assertEquals(listOf("302"), db.getFavorites(true).map { it.ed })
        assertTrue(db.isFavorite("11", "302"))

        // When logged out, a tap opens the login screen for that edition and saves nothing.
        app.isLogin = false
        lib.item("201").imgFavorite.performClick()
        started(NeoFlipLoginActivity::class.java, "201")
        assertFalse(db.isFavorite("10", "201"))
    }

    @Test
    fun anEditionIsDownloadedWithItsProgressAndRemovedAfterAsking() {
        val lib = library()
        val item = lib.item("201")
        // The progress layout shows at once; the button comes back when the download ends, now
        // offering removal.
        item.imgDownload.performClick()
        assertEquals(View.VISIBLE, item.layoutDownload.visibility)
        waitFor { item.imgDownload.visibility == View.VISIBLE }
        assertEquals(listOf("201"), db.allIssueDownloads.map { it.ed })
        assertEquals(R.drawable.ic_neoflip_harpers_remove_edition, icon(item.imgDownload))

        item.imgDownload.performClick()
        // Removing an edition first asks for confirmation.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Deseja excluir esta edição do aparelho?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the positive button posted before the database is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(db.allIssueDownloads.isEmpty())
        assertEquals(R.drawable.ic_neoflip_harpers_download, icon(item.imgDownload))
    }

    /**
     * Shared with onDownload: reached opens when the first 0% event arrives, and release lets that
     * event's thread go on.
     */
    private val reached = CountDownLatch(1)
    private val release = CountDownLatch(1)
    private val events = mutableListOf<String>()

    /** Holds the download at its start until the test has tapped cancel. */
    @Subscribe
    fun onDownload(event: EventDownloadUpdated) {
        // Events arrive on a thread other than the test's, so the list is read and written under
        // one lock.
        synchronized(events) { events.add("${event.ed}:${event.percent}") }
        // Only the first 0% event blocks, and it holds the download there until the test releases
        // it.
        if (event.percent == 0 && reached.count > 0) {
            reached.countDown()
            release.await()
        }
    }

    @Test
    fun aDownloadIsCancelledFromItsProgressAndAsksForLoginWhenLoggedOut() {
        val lib = library()
        EventBus.getDefault().register(this)
        try {
            val item = lib.item("202")
            item.imgDownload.performClick()
            waitFor { reached.count == 0L }
            // Taps the progress layout to cancel while the download is held, and only then
            // releases it.
            item.layoutDownload.performClick()
            release.countDown()
            // Expects exactly two 0% events for 202 and nothing after them.
            waitFor { synchronized(events) { events == listOf("202:0", "202:0") } }
        } finally {
            // Unregistered in finally so this instance gets no events once the test is over.
            EventBus.getDefault().unregister(this)
        }
        assertEquals(View.GONE, lib.item("202").layoutDownload.visibility)
        // After the cancel the edition is left with download status 0.
        assertEquals(0, db.getIssueByEd("202")!!.downloadStatus)

        app.isLogin = false
        // When logged out, the download button opens the login screen and stores nothing.
        lib.item("203").imgDownload.performClick()
        started(NeoFlipLoginActivity::class.java, "203")
        assertTrue(db.allIssueDownloads.isEmpty())
    }

    @Test
    fun anEditionOpensInTheReaderOrAsksForLoginFirst() {
        val lib = library()
        // The third latest cover opens edition 203 in the reader.
        lib.find<View>(R.id.frameImage3).performClick()
        started(NeoFlipHarpersEditionActivity::class.java, "203")
        // The second cover in the second event row is edition 201.
        val row = rows(lib)[1].recycler
        (row.findViewHolderForAdapterPosition(1) as NeoFlip2HorizontalHolder).imgCover.performClick()
        started(NeoFlipHarpersEditionActivity::class.java, "201")

        app.isLogin = false
        // When logged out, opening an edition leads to the login screen first.
        lib.item("301").imgCover.performClick()
        started(NeoFlipLoginActivity::class.java, "301")
    }
}
