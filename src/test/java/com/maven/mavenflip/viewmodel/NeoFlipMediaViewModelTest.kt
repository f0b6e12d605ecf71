/*
 * Checks that NeoFlipMediaViewModel.getMediaList, given a publication id and a list URL from the
 * app's resources, posts that publication's YouTube videos or Spotify episodes from the local
 * StubServer newest first. It also checks that the view model posts null for a list path the
 * server does not know and when no server is listening.
 */
package com.maven.mavenflip.viewmodel

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class NeoFlipMediaViewModelTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private val model get() = NeoFlipMediaViewModel(app)

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun youtubeAndSpotifyListsAreThePublicationsNewestFirst() {
        server = StubServer.start()
        val videos = model.getMediaList("10", app.getString(R.string.neoFlipUrlYoutube)).answer()!!
        assertEquals(listOf("vd-lancha", "vd-regata", "vd-nos"), videos.map { it.id })
        assertEquals(SimpleDateFormat(MavenFlipApp.DATE_FORMAT).parse("2024-04-05T15:30:00"), videos[0].date)
        assertEquals("http://localhost:8089/midia/img/video.png", videos[0].thumbnail)
        val episodes = model.getMediaList("10", app.getString(R.string.neoFlipUrlSpotify)).answer()!!
        assertEquals(listOf("https://open.spotify.com/episode/nautica2", "https://open.spotify.com/episode/nautica1"), episodes.map { it.url })
        assertEquals(listOf("Pesca no Guaíba"), model.getMediaList("11", app.getString(R.string.neoFlipUrlYoutube)).answer()!!.map { it.title })
    }

    @Test
    fun anUnknownListOrTheServerDownPostsNull() {
        // No server is started yet, so this covers the failed connection; the unknown path below
        // needs the server to be up so that it reaches a server that does not know the list.
        assertNull(model.getMediaList("10", app.getString(R.string.neoFlipUrlYoutube)).answer())
        server = StubServer.start()
        assertNull(model.getMediaList("10", "http://localhost:8089/midia/radio").answer())
    }
}
