/*
 * Drives the home fragment of NeoFlipMainActivity under Robolectric against a local StubServer and
 * the catalogue it serves. Tests click the home's views and check texts, visibilities, started
 * intents, the fragment on screen, and the stored favourites and downloads. Each test calls open,
 * which can first rewrite a copy of the server's data, then starts the server, loads the
 * catalogue, runs an optional setup step, builds the activity and waits until the home finishes
 * loading. The helpers read views from the home's root view, and started consumes Robolectric's
 * queue of started activities. After each test, stop tears down the activity, the EventBus
 * registration, the server and the data property.
 */
package com.maven.mavenflip.view

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.download
import com.maven.mavenflip.loadCatalogue
import com.maven.mavenflip.model.neoflipHarpers.News
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventChangeLanguage
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipSpotifyHolder
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlip2HorizontalHolder
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListMediaFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSpotifyFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipYoutubeFragment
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
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The home shown in the main screen's content (tag "Frag"), on the catalogue of the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NeoFlipHomeTest {

    /**
     * A fresh folder per test that JUnit deletes afterwards; data copies the server's files here,
     * so the shared source directory is never changed.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Null until open runs, and set back to null by tests that stop it themselves; stop uses a
     * safe call, so teardown works either way.
     */
    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private var screen: ActivityController<NeoFlipMainActivity>? = null
    /**
     * Throws if read before open has built the activity.
     */
    private val main get() = screen!!.get()
    private lateinit var home: NeoFlipHomeFragment
    /**
     * Compared by identity with home, or checked by type, to tell which screen the main activity
     * shows now.
     */
    private val frag: Fragment? get() = main.supportFragmentManager.findFragmentByTag("Frag")
    /**
     * The cast is unchecked, so asking for the wrong view type fails only where the result is
     * used, with a ClassCastException; requireView also throws while home has no view.
     */
    private fun <T : View> v(id: Int): T = home.requireView().findViewById(id)
    /**
     * Zero while the list has no adapter, so waitFor can poll it before the data arrives.
     */
    private fun rows(id: Int) = v<RecyclerView>(id).adapter?.itemCount ?: 0
    /**
     * Only positions already laid out have a holder and the !! throws otherwise, so tests first
     * wait for childCount to reach the number they need.
     */
    private fun row(id: Int, at: Int) = v<RecyclerView>(id).findViewHolderForAdapterPosition(at)!!
    /**
     * Robolectric removes the intent it returns, so each call reads the next start and two calls
     * never see the same one.
     */
    private fun started() = shadowOf(main).nextStartedActivity
    /**
     * Class name plus the "cd" and "ed" extras, so one assertEquals checks which activity opens
     * which edition.
     */
    private fun Intent.edition() = listOf(component!!.className, getStringExtra("cd"), getStringExtra("ed"))
    private val reader = NeoFlipHarpersEditionActivity::class.java.name
    /**
     * Reads the text of the intent wrapped in the next started chooser; throws if that start
     * carries no EXTRA_INTENT.
     */
    private fun shared() = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    @Before
    fun clean() = EventBus.getDefault().removeAllStickyEvents()

    @After
    fun stop() {
        // Runs the activity down in pause, stop, destroy order; skipped when open never built a
        // screen.
        screen?.pause()?.stop()?.destroy()
        // A test that registered for hold and failed before unregistering would otherwise leave
        // this instance subscribed on the shared bus.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        server?.stop()
        // Clears the changed-data path so the next test's server reads the default files again.
        System.clearProperty("stub.data")
    }

    /**
     * Loads the catalogue, runs before (the catalogue leaves out access and share link, an edition's
     * download stores them) and shows the home; more data: 6 videos, 4 episodes, an event of 3 editions.
     */
    private fun open(more: Boolean = false, before: () -> Unit = {}) {
        // The data must change before StubServer.start, because data only sets the property that
        // the next started server reads.
        if (more) data { dir ->
            fun add(name: String, n: Int) = File(dir, name).run {
                // The file must hold a JSON array, or the cast fails.
                val list = JsonParser().parse(readText()) as JsonArray
                // Each copy is parsed again from list[0]'s text, so setting its id leaves the
                // first element untouched; ids run x0 to x(n-1), for example x0, x1, x2 when n is
                // 3.
                repeat(n) { i -> list.add(JsonParser().parse(list[0].toString()).asJsonObject.apply { addProperty("id", "x$i") }) }
                writeText(list.toString())
            }
            add("media/youtube.json", 3)
            add("media/spotify.json", 2)
            // The match is on the exact text, spacing included; if the file differs, replace
            // changes nothing and the event keeps its old list.
            File(dir, "library/editions.json").run { writeText(readText().replace("\"eventos\": [2]", "\"eventos\": [1, 2]")) }
        }
        server = StubServer.start()
        loadCatalogue()
        // before runs between loading the catalogue and building the activity, so whatever it
        // stores is already there when the home first reads its data.
        before()
        screen = Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup()
        showHome(NeoFlipHomeFragment())
    }

    /** The next server answers from a changed copy of the stand-in's data. */
    private fun data(change: (File) -> Unit) {
        // A new folder on each call, so two calls in one test do not mix their files.
        val dir = tmp.newFolder()
        // The relative path resolves against the working directory, so the tests must run where
        // stubs/data exists.
        File("stubs/data").copyRecursively(dir)
        change(dir)
        // Only a server started after this line reads the copy; a running one must be stopped and
        // started again, as the empty-lists test does.
        System.setProperty("stub.data", dir.path)
    }

    private fun showHome(fragment: NeoFlipHomeFragment) {
        // Set before showing, so the wait below compares frag with the new instance; passing the
        // same instance again brings the home back after another screen.
        home = fragment
        main.showFragment(home)
        // Safe calls because the view may not exist yet; the progress bar hiding marks the end of
        // the home's first load.
        waitFor { frag === home && home.view?.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
    }

    @Test
    fun theLatestEditionOpensOrAsksForLoginFirstUnlessItIsFree() {
        open { download(app, "201") }
        // The latest block shows edition 203, the newest, even though only 201 was downloaded.
        assertEquals(listOf("Revista Náutica", "maio de 2024", "Nº: 203", "Barcos, veleiros e a vida no mar."),
            listOf(R.id.txtLastEditionTitleMagazine, R.id.txtLastEditionTitleEdition, R.id.txtLastEditionTitleEditionNumber,
                R.id.txtLastEditionMagazineDescription).map { v<TextView>(it).text.toString() })
        // Without login, btnOpen starts the login screen rather than the reader.
        v<View>(R.id.btnOpen).performClick()
        assertEquals(NeoFlipLoginActivity::class.java.name, started().component!!.className)
        // In the last editions row 201 is free: it opens without login; 202 asks for it.
        waitFor { rows(R.id.recyclerLastEditions) == 2 && v<RecyclerView>(R.id.recyclerLastEditions).childCount == 2 }
        (row(R.id.recyclerLastEditions, 1) as NeoFlip2HorizontalHolder).imgCover.performClick()
        assertEquals(listOf(reader, "10", "201"), started().edition())
        (row(R.id.recyclerLastEditions, 0) as NeoFlip2HorizontalHolder).imgCover.performClick()
        assertEquals(NeoFlipLoginActivity::class.java.name, started().component!!.className)

        // Once logged in, the same cover opens the reader on 203.
        app.isLogin = true
        v<View>(R.id.imgCover).performClick()
        assertEquals(listOf(reader, "10", "203"), started().edition())
    }

    @Test
    fun theLatestEditionIsFavouredSharedAndDarkened() {
        open { download(app, "203") }
        val favorite = v<View>(R.id.btnCoverFavorite)
        // Two clicks toggle the favourite: the first stores it for "10"/"203", the second removes
        // it.
        favorite.performClick()
        assertTrue(app.datasourceReadonly.isFavorite("10", "203"))
        favorite.performClick()
        assertFalse(app.datasourceReadonly.isFavorite("10", "203"))
        v<View>(R.id.btnCoverShare).performClick()
        // The share text is "Leia: " followed by the edition's link, which the download in open's
        // setup stored.
        assertEquals("Leia: http://localhost:8089/e/203", shared())

        // setDarkMode on the home takes no flag, so the preference must be set before it runs.
        DarkModeUtil.setDarkMode(app, true)
        home.setDarkMode()
        assertEquals(Color.BLACK, (v<View>(R.id.progressBar).background as ColorDrawable).color)
    }

    /**
     * Stays -1 until a test sets it, so hold blocks nothing before then.
     */
    private var holdAt = -1
    /**
     * JUnit builds a new instance for each test, so every test gets its own closed latch; one
     * countDown releases it for good.
     */
    private val gate = CountDownLatch(1)

    /** Runs on the download's thread after the home got the event: holds the download at holdAt percent. */
    @Subscribe(priority = -1)
    fun hold(event: EventDownloadUpdated) {
        // EventBus delivers on the posting thread by default, so await stalls the download thread
        // itself at that percent for up to 10 seconds, letting the UI be checked mid-download; on
        // timeout the download just goes on.
        if (event.percent == holdAt) gate.await(10, TimeUnit.SECONDS)
    }

    @Test
    fun theLatestEditionDownloadsWithProgressIsCancelledAndRemoved() {
        open()
        val issue = { app.datasourceReadonly.getIssueByEd("203")!! }
        val button = v<View>(R.id.btnCoverDownload)
        val layout = v<View>(R.id.layoutDownload)
        // Registered only for this first download, so the second one below runs to 100 without
        // being held.
        EventBus.getDefault().register(this)
        holdAt = 50
        button.performClick()
        // The click swaps the download button for the progress layout at once, before any progress
        // event.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(button.visibility, layout.visibility))
        waitFor { v<CircularProgressIndicator>(R.id.progress).progress == 50 }
        // Clicking the progress layout cancels while the download thread is still held at 50.
        layout.performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(button.visibility, layout.visibility))
        // Released only after the cancel, so the status must fall back to 0 and the controller
        // must hold no download.
        gate.countDown()
        waitFor { issue().downloadStatus == 0 }
        assertFalse((app.downloaderController as PdfController).hasDownload())
        EventBus.getDefault().unregister(this)

        button.performClick()
        waitFor { issue().downloadStatus == 100 && button.visibility == View.VISIBLE }
        assertEquals(View.GONE, layout.visibility)
        // On a downloaded edition, the same button asks for removal instead of downloading.
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Deseja remover a edição?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { issue().downloadStatus == 0 }
        // Confirming the dialog clears the stored download, leaving no downloads at all.
        assertTrue(app.datasourceReadonly.allIssueDownloads.isEmpty())
    }

    @Test
    fun theCoverEditionsIndexOpensItAtThePage() {
        open()
        // The cover's index has exactly one entry here, titled Capa.
        waitFor { rows(R.id.recyclerBook) == 1 && v<RecyclerView>(R.id.recyclerBook).childCount == 1 }
        val entry = row(R.id.recyclerBook, 0).itemView
        assertEquals("Capa", entry.findViewById<TextView>(R.id.txtTitle).text)
        // The first click, without login, opens login; after login the reader opens on 203 at page
        // id 20301.
        entry.performClick()
        started().let { assertEquals(NeoFlipLoginActivity::class.java.name, it.component!!.className) }
        app.isLogin = true
        entry.performClick()
        started().let {
            assertEquals(listOf(reader, "10", "203"), it.edition())
            assertEquals(20301, it.getIntExtra("pageId", 0))
        }
    }

    @Test
    fun theLastEditionsOneRowPerOtherPublicationAndTheSpecialEditions() {
        open()
        assertEquals(View.GONE, v<View>(R.id.txtSeeMore).visibility)
        // Children of layoutMain tagged 1 are the last-editions blocks of other publications; this
        // data has one, Guia de Marinas.
        val blocks = (0 until v<android.view.ViewGroup>(R.id.layoutMain).childCount)
            .map { v<android.view.ViewGroup>(R.id.layoutMain).getChildAt(it) }.filter { it.tag == 1 }
        assertEquals(1, blocks.size)
        assertEquals("Guia de Marinas", blocks[0].findViewById<TextView>(R.id.txtTitleLastedEditions).text)
        val guide = blocks[0].findViewById<RecyclerView>(R.id.recyclerLastEditions)
        assertEquals(View.GONE, blocks[0].findViewById<View>(R.id.txtSeeMore).visibility)
        waitFor { guide.childCount == 2 }
        val first = guide.findViewHolderForAdapterPosition(0) as NeoFlip2HorizontalHolder
        first.imgFavorite.performClick()
        assertTrue(app.datasourceReadonly.isFavorite("11", "302"))
        EventBus.getDefault().register(this)
        holdAt = 50
        // Held at 50 by hold, so the next click happens while this download is still running.
        first.imgDownload.performClick()
        assertEquals(View.VISIBLE, first.layoutDownload.visibility)
        waitFor { first.progress.progress == 50 }
        // One download at a time: the other edition waits.
        (guide.findViewHolderForAdapterPosition(1) as NeoFlip2HorizontalHolder).imgDownload.performClick()
        assertEquals("Aguarde o download em andamento", ShadowToast.getTextOfLatestToast())
        // The refused edition 301 must not have been started behind the toast.
        assertFalse((app.downloaderController as PdfController).isDownloading("301"))
        gate.countDown()
        // At 100 the row's progress gives way to the remove icon.
        waitFor { first.layoutDownload.visibility == View.GONE && first.imgDownload.visibility == View.VISIBLE }
        // The released download finishes and stores 100 for 302.
        assertEquals(100, app.datasourceReadonly.getIssueByEd("302")!!.downloadStatus)

        // Both events of publication 10 have two editions: the loop goes through both, the last one shows.
        waitFor { rows(R.id.recyclerSpecialEditions) == 2 }
        // With only two editions, see more stays hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE),
            listOf(v<View>(R.id.layoutSpecialEditions).visibility, v<View>(R.id.txtSeeMoreSpecialEditions).visibility))
    }

    @Test
    fun anEventOfMoreThanTwoSpecialEditionsShowsThemWithSeeMore() {
        open(more = true)
        // The extra edition in the event from open's more data makes three rows, enough to show
        // see more.
        waitFor { rows(R.id.recyclerSpecialEditions) == 3 }
        val seeMore = v<View>(R.id.txtSeeMoreSpecialEditions)
        assertEquals(View.VISIBLE, seeMore.visibility)
        seeMore.performClick()
        // The library is told which section to open before it becomes the shown fragment.
        assertEquals(NeoFlipLibraryTypePointStart.SpecialEditions, main.fragmentLibrary.typePosition)
        waitFor { frag === main.fragmentLibrary }
    }

    @Test
    fun youtubeOpensAVideoAndSeesMore() {
        open(more = true)
        // The home holds 5 rows although the data has 6 videos; the player below gets all 6 in
        // listMore.
        waitFor { rows(R.id.recyclerYoutube) == 5 && v<RecyclerView>(R.id.recyclerYoutube).childCount > 0 }
        assertEquals(View.VISIBLE, v<View>(R.id.txtSeeMoreYoutube).visibility)
        row(R.id.recyclerYoutube, 0).itemView.performClick()
        waitFor { frag is NeoFlipYoutubeFragment }
        (frag as NeoFlipYoutubeFragment).let {
            assertEquals("vd-lancha", it.model!!.id)
            assertEquals(6, it.listMore.size)
            // fragmentBack is the same home instance, which showHome then shows again.
            assertSame(home, it.fragmentBack)
        }
        showHome(home)
        v<View>(R.id.txtSeeMoreYoutube).performClick()
        waitFor { frag is NeoFlipListMediaFragment }
        assertEquals(listOf<Any>(NeoFlipListMediaFragment.NeoFlipMediaType.Youtube, "10"),
            (frag as NeoFlipListMediaFragment).let { listOf(it.mediaType, it.cd) })
    }

    @Test
    fun spotifySharesAndOpensAnEpisodeAndSeesMore() {
        open(more = true)
        waitFor { rows(R.id.recyclerSpotify) == 3 && v<RecyclerView>(R.id.recyclerSpotify).childCount > 0 }
        assertEquals(View.VISIBLE, v<View>(R.id.txtSeeMoreSpotify).visibility)
        (row(R.id.recyclerSpotify, 0) as NeoFlipSpotifyHolder).imgSpotifyShare.performClick()
        assertEquals("Leia: https://open.spotify.com/episode/nautica2", shared())
        row(R.id.recyclerSpotify, 0).itemView.performClick()
        waitFor { frag is NeoFlipSpotifyFragment }
        (frag as NeoFlipSpotifyFragment).let {
            assertEquals("ep-2", it.mediaModel!!.id)
            assertSame(home, it.fragmentBack)
        }
        showHome(home)
        v<View>(R.id.txtSeeMoreSpotify).performClick()
        waitFor { frag is NeoFlipListMediaFragment }
        assertEquals(NeoFlipListMediaFragment.NeoFlipMediaType.Spotify, (frag as NeoFlipListMediaFragment).mediaType)
    }

    @Test
    fun newsOpensOneAndSeesMore() {
        open()
        assertEquals(View.GONE, v<View>(R.id.txtNoNews).visibility)
        waitFor { rows(R.id.recyclerNews) == 3 && v<RecyclerView>(R.id.recyclerNews).childCount == 3 }
        val title = row(R.id.recyclerNews, 0).itemView.findViewById<TextView>(R.id.txtTitle).text
        row(R.id.recyclerNews, 0).itemView.performClick()
        waitFor { frag is NeoFlipHarpersNewsDetailFragment }
        frag!!.requireArguments().let {
            // The detail gets the News of the clicked row, matched by title, with returnHome true.
            assertEquals(title, (it.getSerializable("news") as News).title)
            assertTrue(it.getBoolean("returnHome"))
        }
        showHome(home)
        v<View>(R.id.txtSeeMoreNews).performClick()
        waitFor { frag is NeoFlipHarpersListNewsFragment }
        // See more opens the news list with clear set.
        assertTrue(frag!!.requireArguments().getBoolean("clear"))
    }

    @Test
    fun aLanguageChangeRefreshesTheNewsOnce() {
        open()
        waitFor { rows(R.id.recyclerNews) == 3 }
        var changes = 0
        // onChanged counts only whole-list notifications; range notifications go to other
        // callbacks and are not counted.
        v<RecyclerView>(R.id.recyclerNews).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { changes++ }
        })
        EventService.post(EventChangeLanguage())
        // Checked with no wait, so the refresh must happen within the post call, and only once.
        assertEquals(1, changes)
    }

    @Test
    fun emptyListsHideTheirRowsAndWithTheServerDownTheNewsSayNone() {
        open()
        // The server is already running, so it is restarted below to read these empty lists.
        data { dir -> listOf("media/youtube.json", "media/spotify.json", "library/events.json").forEach { File(dir, it).writeText("[]") } }
        server!!.stop()
        server = StubServer.start()
        // A new fragment makes the home load again from the new server instead of reusing the
        // first one's lists.
        showHome(NeoFlipHomeFragment())
        waitFor { v<View>(R.id.layoutYoutube).visibility == View.GONE && v<View>(R.id.layoutSpotify).visibility == View.GONE }
        assertEquals(View.GONE, v<View>(R.id.layoutSpecialEditions).visibility)

        // With no server the home must still build: the latest edition comes from the catalogue
        // loaded in open, and the index list gets no adapter.
        server!!.stop()
        server = null
        showHome(NeoFlipHomeFragment())
        // Asserted without waiting: the no-news text is already visible once showHome returns.
        assertEquals(View.VISIBLE, v<View>(R.id.txtNoNews).visibility)
        waitFor { v<View>(R.id.layoutYoutube).visibility == View.GONE && v<View>(R.id.layoutSpotify).visibility == View.GONE }
        assertEquals("Nº: 203", v<TextView>(R.id.txtLastEditionTitleEditionNumber).text)
        assertNull(v<RecyclerView>(R.id.recyclerBook).adapter)
    }
}
