/*
 * Exercises IssueViewModel against StubServer and the app's database: full editions with pages and
 * index, pages alone, editions by year, video lists, club offers and member data, plus the two XML
 * parsers fed a truncated document. Every view-model call returns LiveData, and await observes it
 * and pumps the main looper until a first value arrives, so a posted null is told apart from no
 * answer at all. The server is started before each test and stopped after it; a test that stops it
 * early sets the field to null so it is not stopped twice.
 */
package com.maven.mavenflip

import androidx.lifecycle.LiveData
import com.maven.mavenflip.parser.IssuesXmlParser
import com.maven.mavenflip.parser.PagesXmlParser
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IssueViewModelTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    /**
     * lazy builds the view model on first use, once the test's application exists.
     */
    private val viewModel by lazy { IssueViewModel(app) }

    @Before
    fun startServer() {
        server = StubServer.start()
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * The flag, not value != null, ends the wait, because several calls are expected to post null;
     * if nothing is ever posted, waitFor fails after its timeout.
     */
    private fun <T> LiveData<T>.await(): T? {
        var answered = false
        var value: T? = null
        observeForever { value = it; answered = true }
        waitFor { answered }
        return value
    }

    @Test
    fun anEditionComesWithItsPagesAndIndex() {
        val issue = viewModel.getIssueFull("10", "202").await()!!
        assertEquals("Lanchas", issue.titulo)
        assertEquals(listOf("Capa", "Salão náutico"), issue.indexes.map { it.title })
        assertEquals(listOf(20201, 20202), issue.pages.map { it.pageId })
        assertEquals("http://localhost:8089/flip/arquivos/10-202-2.pdf", issue.pages[1].pdf)
        assertEquals(listOf(20301, 20302), viewModel.getPages("10", "203").await()!!.pages.map { it.pageId })
        // Both an unknown edition and an unknown publication give null rather than an error.
        assertNull(viewModel.getIssueFull("10", "999").await())
        assertNull(viewModel.getIssueFull("99", "202").await())
        server!!.stop()
        server = null
        // With the server stopped the request fails, and the LiveData is given null.
        assertNull(viewModel.getPages("10", "202").await())
    }

    @Test
    fun malformedEditionDocumentsReadAsEmpty() {
        // The document ends inside Pagina, so both parsers meet a parse error; they must return
        // empty results instead of throwing.
        val cut = """<Edicoes><Edicao ed="1"><Paginas><Pagina pageid="1">"""
        assertTrue(IssuesXmlParser().parseXml(cut.byteInputStream()).isEmpty())
        assertTrue(PagesXmlParser().parseXml(cut.byteInputStream()).pages.isEmpty())
    }

    @Test
    fun getIssueStoresTheEditionSoItsWordsCanBeSearched() {
        // getIssue also stores the edition it fetched; the search below matches by substring and
        // ignores case, as "veleiro" finds "Veleiros de cruzeiro".
        val issue = viewModel.getIssue("201").await()!!
        val db = app.datasourceReadonly
        assertEquals(issue.dbId, db.getIssueByEd("201")!!.dbId)
        assertEquals(app.getString(R.string.type_access_free), db.getIssue(issue.dbId).acesso)
        val found = db.searchWordInIssue("veleiro", issue.dbId)
        assertEquals(listOf("Veleiros de cruzeiro", "O veleiro do ano atravessa o Atlântico"), found.map { it.text })
        // The second hit's pageid leads to the page numbered 2.
        assertEquals(2, db.getPageById(found[1].pageid).pageNumber)
        // A word absent from this edition's texts gives an empty list, not null.
        assertTrue(db.searchWordInIssue("lancha", issue.dbId).isEmpty())
    }

    @Test
    fun aYearListsThatYearsEditions() {
        // A year with no editions gives an empty list, not null.
        assertEquals(listOf("202", "203"), viewModel.getIssueYear("2024").await()!!.map { it.ed })
        assertEquals(listOf("201"), viewModel.getIssueYear("2023").await()!!.map { it.ed })
        assertTrue(viewModel.getIssueYear("2020").await()!!.isEmpty())
    }

    @Test
    fun videotecaListsArePagedByCategory() {
        val url = "http://localhost:8089/flip/videoteca"
        // The same endpoint gives different counts for different first two arguments, and a null
        // second argument is accepted.
        assertEquals(2, viewModel.getVideoteca(1, null, url).await()!!.size)
        assertEquals(1, viewModel.getVideoteca(3, null, url).await()!!.size)
        assertEquals(1, viewModel.getVideoteca(2, 2, url).await()!!.size)
        assertEquals(2, viewModel.getVideotecaCategory("$url/categorias").await()!!.size)
    }

    @Test
    fun clubOffersAreFilteredByTitleAndCardDataIsKnownOnlyForMembers() {
        // The title search ignores case and keeps one offer, while an empty search term keeps all
        // 3.
        val offers = viewModel.getCardClub("10", "12345678909", "marina").await()!!.listCardItem
        assertEquals(listOf("Marina Azul: uma diaria gratis"), offers.map { it.title })
        assertEquals(3, viewModel.getCardClub("10", "12345678909", "").await()!!.listCardItem.size)
        assertEquals("Ana Souza", viewModel.getCardClubUserData("10", "assinante@exemplo.com.br").await()!!.name)
        // An identifier the server does not know gives null member data.
        assertNull(viewModel.getCardClubUserData("10", "00000000000").await())
    }
}
