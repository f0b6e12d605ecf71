/*
 * Robolectric tests of the media lists that the home shows under "see more", and of the video and
 * podcast screens opened from them. The stub server is started in a field initializer, so each
 * test instance starts its own, and @After stops it. seeMore mounts the list fragment directly
 * with a code and a media type, then switches the bar to the back arrow. Tests wait for the
 * RecyclerView to fill from the stub responses before clicking rows. The same flows cover playing,
 * sharing, back navigation, recreation of the episode screen, and an empty list when the server is
 * gone.
 */
package com.maven.mavenflip.main

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.click
import com.maven.mavenflip.frag
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.news.NewsHost
import com.maven.mavenflip.startMain
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListMediaFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListMediaFragment.NeoFlipMediaType
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSpotifyFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipYoutubeFragment
import com.maven.mavenflip.waitFor
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaScreensTest {

    /**
     * Nullable because the last test stops the server early and clears it, so the safe call in
     * stop skips a second stop.
     */
    private var server: StubServer? = StubServer.start()

    @After
    fun stop() {
        server?.stop()
    }

    /** The home's "see more" of a media row: the list without the bottom bar, with the back arrow. */
    private fun NeoFlipMainActivity.seeMore(type: NeoFlipMediaType): RecyclerView {
        // cd and mediaType choose what the list loads; the row counts and titles asserted below
        // depend on the stub's data for this code.
        val list = NeoFlipListMediaFragment().apply { cd = "10"; mediaType = type }
        showFragment(list, false)
        // Shows the back arrow and hides the bottom bar, as the first test checks after two backs.
        setNavigationBack()
        // frag!! throws if no fragment is attached, and the list is looked up inside that
        // fragment's view.
        return frag!!.requireView().findViewById(R.id.recyclerListMedia)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sharing launches a chooser whose EXTRA_INTENT wraps the share intent; this reads that inner
     * intent's text and consumes one launched intent.
     */
    private fun NeoFlipMainActivity.shared() =
        shadowOf(this).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    private fun NeoFlipMainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aVideoOfTheListPlaysWithOtherVideosAndBackReturnsToTheListThenHome() {
        val main = startMain()
        val rv = main.seeMore(NeoFlipMediaType.Youtube)
        // The stub returns three videos.
        waitFor { rv.childCount == 3 }
        val list = main.frag
        assertEquals("Vídeos", list!!.requireView().text(R.id.txtTitle))
        assertEquals("830 views", rv.getChildAt(0).text(R.id.txtDetails))
        rv.getChildAt(0).performClick()
        val video = main.frag as NeoFlipYoutubeFragment
        val player = video.requireView().findViewById<WebView>(R.id.webViewPreview)
        assertEquals("https://www.youtube.com/embed/vd-lancha", shadowOf(player).lastLoadedUrl)
        assertEquals("Lancha elétrica na água", video.requireView().text(R.id.txtTitle))
        val more = video.requireView().findViewById<RecyclerView>(R.id.recyclerMoreVideos)
        // The "more videos" list shows the other two videos, without the one playing. The test
        // accepts either title first because their order is not fixed.
        waitFor { more.childCount == 2 }
        val next = more.getChildAt(0).text(R.id.txtTitle)
        assertTrue(next in listOf("Regata de Ilhabela", "Nós de marinheiro"))
        // Another video becomes the one playing.
        more.getChildAt(0).performClick()
        assertEquals(next, video.requireView().text(R.id.txtTitle))
        // Choosing another video must load a new embed URL in the same player view.
        assertFalse(shadowOf(player).lastLoadedUrl.endsWith("vd-lancha"))

        main.click(R.id.imgBack)
        // The first back returns to the same list instance, still with the arrow and without the
        // bar; the second back restores home.
        assertTrue(main.frag === list && main.visible(R.id.imgBack) && !main.visible(R.id.bottomBar))
        main.click(R.id.imgBack)
        assertTrue(main.frag is NeoFlipHomeFragment && !main.visible(R.id.imgBack) && main.visible(R.id.bottomBar))
    }

    @Test
    fun anEpisodeOfTheListIsPlayedOnSpotifyAndShared() {
        val main = startMain()
        val rv = main.seeMore(NeoFlipMediaType.Spotify)
        waitFor { rv.childCount == 2 }
        val list = main.frag
        assertEquals("Podcasts", list!!.requireView().text(R.id.txtTitle))
        val url = "https://open.spotify.com/episode/nautica2"
        rv.getChildAt(0).findViewById<View>(R.id.imgSpotifyShare).performClick()
        // The share text is the episode's url behind a fixed prefix.
        assertEquals("Leia: $url", main.shared())
        rv.getChildAt(0).performClick()
        val episode = main.frag as NeoFlipSpotifyFragment
        assertEquals("Podcast Náutica #2", episode.requireView().text(R.id.txtTitle))
        assertEquals("Segurança a bordo", episode.requireView().text(R.id.txtDescription))
        episode.requireView().findViewById<View>(R.id.imgPlay).performClick()
        // Play opens a content link that carries the episode url both as the deep link path and as
        // the fallback url; the dollar signs are escaped Kotlin literals.
        assertEquals("https://spotify.link/content_linking?~campaign=br.com.nautica&\$deeplink_path=$url&\$fallback_url=$url",
            shadowOf(main).nextStartedActivity.dataString)
        episode.requireView().findViewById<View>(R.id.imgShare).performClick()
        assertEquals("Leia: $url", main.shared())
        main.click(R.id.imgBack)
        assertTrue(main.frag === list)
    }

    @Test
    fun anEpisodeIsShownAgainWhenItsScreenIsRecreated() {
        val host = Robolectric.buildActivity(NewsHost::class.java).setup()
        host.get().showFragment(NeoFlipSpotifyFragment().apply {
            mediaModel = NeoFlipMedia().apply { title = "Podcast Náutica #2"; description = "Segurança a bordo" }
        })
        // Idling the main looper commits the fragment transaction before recreation. Otherwise
        // there would be no fragment to restore.
        shadowOf(host.get().mainLooper).idle()
        // recreate destroys and rebuilds the activity. The framework restores the fragment, so its
        // title and description must survive the saved state, not only the mediaModel set before
        // it was attached.
        host.recreate()
        val episode = host.get().frag!!.requireView()
        assertEquals("Podcast Náutica #2", episode.text(R.id.txtTitle))
        assertEquals("Segurança a bordo", episode.text(R.id.txtDescription))
    }

    @Test
    fun withoutAnAnswerTheListStaysEmptyAndTheProgressEnds() {
        val main = startMain()
        // Stops the server before the list loads, and clears the field so stop does not call it
        // again.
        server!!.stop()
        server = null
        val rv = main.seeMore(NeoFlipMediaType.Youtube)
        val progress = main.frag!!.requireView().findViewById<View>(R.id.progressBar)
        // The progress bar must hide even when the request fails. The adapter is never set, so the
        // list stays empty.
        waitFor { progress.visibility == View.GONE }
        assertNull(rv.adapter)
    }
}
