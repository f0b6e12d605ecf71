/*
 * Tests the edition reader: an edition that is not downloaded opens at a page fetched from the
 * server, a downloaded edition opens from its files with the server stopped, and the word search
 * previews a page and sends it back to the reader. Before each test the StubServer starts and
 * loadCatalogue runs; openReader and download come from the test package. Robolectric does not run
 * activities that the reader starts, so the word-search test builds SearchableWordActivity from
 * the recorded intent and hands its result back with receiveResult.
 */
package com.maven.mavenflip.view

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.github.barteksc.pdfviewer.PDFView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.download
import com.maven.mavenflip.loadCatalogue
import com.maven.mavenflip.openReader
import com.maven.mavenflip.view.activity.SearchableWordActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditionReaderTest {

    private var server: StubServer? = null
    /**
     * Read on each use, so it always casts the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp

    @Before
    fun start() {
        server = StubServer.start()
        loadCatalogue()
    }

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * The reader's page label, for example "Página 1 de 2".
     */
    private fun NeoFlipHarpersEditionActivity.page() = findViewById<TextView>(R.id.txtPage).text.toString()

    /**
     * A depth-first walk that returns the first SearchView in the tree, or null; the word-search
     * field is found by its type and not by an id.
     */
    private fun find(view: View): SearchView? = view as? SearchView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test
    fun anEditionNotDownloadedOpensAtAPageFromTheServerAndPagesThrough() {
        // Page id 20202 is the second page of edition 202, so the reader opens there.
        val reader = openReader(app, "202", pageId = 20202)
        assertEquals("Página 2 de 2", reader.page())
        assertEquals("202", app.actualIssue.ed)
        // its pages are stored now, for the word search
        assertEquals(2, app.datasourceReadonly.getAllPage(app.actualIssue.dbId, false).size)
        // Next on the last page leaves the reader where it is.
        reader.findViewById<View>(R.id.imgNext).performClick()
        assertEquals("Página 2 de 2", reader.page())
        reader.findViewById<View>(R.id.imgPrevious).performClick()
        // index counts pages from 0.
        assertEquals(0, reader.index)
        assertEquals("Página 1 de 2", reader.page())
        // the word search, which previews downloaded pages, is offered once it is downloaded
        assertNull(reader.findViewById<View>(R.id.search))
    }

    @Test
    fun aDownloadedEditionOpensFromItsFilesWithoutTheServer() {
        download(app, "201")
        // The server is stopped after the download and cleared from the field so stop() does not
        // stop it a second time.
        server!!.stop()
        server = null
        val reader = openReader(app, "201")
        assertEquals("Página 1 de 2", reader.page())
        reader.findViewById<View>(R.id.imgNext).performClick()
        // The viewer holds a single page at a time.
        assertEquals(1, reader.findViewById<PDFView>(R.id.pdfView).pageCount)
        assertEquals("Página 2 de 2", reader.page())
    }

    @Test
    fun aWordFoundInTheEditionLeadsBackToItsPage() {
        download(app, "201")
        val reader = openReader(app, "201")
        reader.findViewById<View>(R.id.search).performClick()
        val searchView = find(reader.window.decorView)!!
        // Submitting the query starts SearchableWordActivity for a result, which the shadow
        // records.
        searchView.setQuery("veleiro", true)
        val request = shadowOf(reader).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(SearchableWordActivity::class.java, request).setup().get()
        val list = search.findViewById<ListView>(R.id.listView)
        // Each hit row is a TextView that holds the hit's text.
        assertEquals(listOf("Veleiros de cruzeiro", "O veleiro do ano atravessa o Atlântico"),
            (0 until list.adapter.count).map { list.adapter.getView(it, null, list).let { v -> (v as TextView).text.toString() } })
        // Picks the second hit, whose page then shows in the preview.
        list.performItemClick(null, 1, 1)
        val preview = search.findViewById<PDFView>(R.id.readerSearchPdfView)
        assertEquals(View.VISIBLE, preview.visibility)
        assertEquals(1, preview.pageCount)
        // Tapping the preview finishes the search with result code 9876.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertTrue(search.isFinishing)
        val result = shadowOf(search)
        assertEquals(9876, result.resultCode)
        // Delivering that result moves the reader to the hit's page, page 2.
        shadowOf(reader).receiveResult(request, result.resultCode, result.resultIntent)
        assertEquals("Página 2 de 2", reader.page())

        searchView.setQuery("lancha", true)
        val none = Robolectric.buildActivity(SearchableWordActivity::class.java,
            shadowOf(reader).nextStartedActivityForResult.intent).setup().get()
        // A word with no hits shows the emptypages string.
        assertEquals(app.getString(R.string.emptypages), none.findViewById<TextView>(R.id.txtSearching).text)
    }
}
