/*
 * Checks NewsViewModel against the local StubServer: its menu, the home's latest news page by
 * page, and the null both post when no server is running.
 */
package com.maven.mavenflip.viewmodel

import com.maven.mavenflip.MavenFlipApp
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewsViewModelTest {

    private var server: StubServer? = null
    /**
     * A getter, so every call below runs on a new NewsViewModel.
     */
    private val model get() = NewsViewModel(RuntimeEnvironment.getApplication() as MavenFlipApp)

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun theMenusAndTheHomesLatestNewsComeFromTheServer() {
        server = StubServer.start()
        val menu = model.menu.answer()!!
        assertEquals(listOf(10 to "Náutica", 11 to "Pesca", 12 to "Viagens"), menu.map { it.id to it.name })
        // Every menu, newest first, in pages the server caps at 5.
        assertEquals(listOf(12, 11, 10, 9, 8), model.getListNews(1).answer()!!.map { it.id })
        // With page 1 at ids 12 to 8, page 3 skips ten items and holds the last two, ids 2 and 1.
        assertEquals(listOf(2, 1), model.getListNews(3).answer()!!.map { it.id })
    }

    @Test
    fun theServerDownPostsNull() {
        assertNull(model.menu.answer())
        assertNull(model.getListNews(1).answer())
    }
}
