/*
 * Runs LibraryViewModel against the local StubServer and checks what its LiveData posts for
 * covers, events, event editions, books, the keyword search with its paging and the advanced
 * filters, and the null it posts when no server answers. Each test that expects answers starts its
 * own server, which stopServer closes afterwards. Every result is read through answer, which waits
 * for the first value posted.
 */
package com.maven.mavenflip.viewmodel

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.LibraryAdvancedBag
import com.maven.mavenflip.util.DateUtil
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryViewModelTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    /**
     * A getter, so each read builds a new view model and every call below runs on its own
     * instance.
     */
    private val model get() = LibraryViewModel(app)
    /**
     * The app's own publication code; the event-edition check also asks publication 11 directly.
     */
    private val cd get() = app.getString(R.string.cd)

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun coversEventsAndEventEditionsAreThePublicationsNewestFirst() {
        server = StubServer.start()
        val covers = model.getLibraryCover(cd).answer()!!
        assertEquals(listOf("203", "202", "201"), covers.map { it.ed })
        assertEquals("01/05/2024", DateUtil.formatDefault(covers[0].date))
        assertEquals("http://localhost:8089/acervo/img/capa-vermelha.png", covers[0].thumb)
        assertEquals(listOf(1 to "Salão Náutico", 2 to "Regatas"), model.getLibraryEvent(cd).answer()!!.map { it.id to it.name })
        // Event 2 is Regatas in the list above, and its editions, 202 and 201, are a newest-first
        // subset of the covers.
        assertEquals(listOf("202", "201"), model.getLibraryEventEdition(cd, 2).answer()!!.map { it.ed })
        assertEquals(listOf("Marinas do Sul"), model.getLibraryEventEdition("11", 3).answer()!!.map { it.title })
        assertEquals(2, model.getBooks(cd).answer()!!.size)
    }

    @Test
    fun freeSearchPagesTheKeywordsHitsOfThePublication() {
        server = StubServer.start()
        fun page(n: Int) = model.getLibraryFreeSearch(null, cd, "vela", "", "", "", n, "desc", null, null, null, null).answer()!!
        val first = page(1)
        // Three hits for vela in pages of two: page 1 holds 203 and 202, page 2 holds 201, and
        // page 3, past the end, is an empty list rather than null.
        assertEquals(2, first.totalPages)
        assertEquals(listOf("203" to 2, "202" to 1), first.listIssue.map { it.ed to it.pageId })
        assertEquals(listOf("201"), page(2).listIssue.map { it.ed })
        assertEquals(0, page(3).listIssue.size)
    }

    @Test
    fun advancedSearchAppliesPhraseWordsRemovalSectionDatesAndOrder() {
        server = StubServer.start()
        val bag = LibraryAdvancedBag(listOf("regata", "de veleiros", "regata veleiros", "clássicos"), "asc", "Veleiros",
            DateUtil.getDate("01/10/2023"), DateUtil.getDate("31/05/2024"))
        val search = model.getLibraryFreeSearch(null, cd, bag.terms[0], bag.terms[1], bag.terms[2], bag.terms[3], 1,
            bag.order, bag.book, bag.date1, bag.date2, null).answer()!!
        // Ascending order puts 201 before 203, the reverse of the desc search, and 202, which the
        // plain vela search finds, is left out by these filters.
        assertEquals(listOf("201" to 1, "203" to 2), search.listIssue.map { it.ed to it.pageId })
        assertEquals("Curso de vela para iniciantes com regata de veleiros", search.listIssue[1].text)
    }

    @Test
    fun withTheServerDownEveryCallPostsNull() {
        assertNull(model.getLibraryCover(cd).answer())
        assertNull(model.getLibraryEvent(cd).answer())
        assertNull(model.getLibraryFreeSearch(null, cd, "vela", "", "", "", 1, null, null, null, null, null).answer())
    }
}
