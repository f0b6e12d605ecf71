package com.maven.mavenflip.view.activity.neoflipHarpers

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.github.barteksc.pdfviewer.PDFView
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.util.eventservice.event.EventSubjectToEdition
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.SearchableWordActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.viewmodel.IssueViewModel

import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL

/**
 * The reader of an edition: its pages one at a time, from the downloaded files when the edition is
 * downloaded, else from the server. Extras: "ed", "cd" (R.string.cd when missing or empty) and
 * the page to open at, "pageId" (the page's id) or "index" (0-based). It opens the edition's word
 * search (menu publish, once the edition is downloaded) and its text mode, and goes to the page
 * they send back: the word search's result 9876 with "page_number" (0-based), or
 * EventSubjectToEdition.
 */
class NeoFlipHarpersEditionActivity : MavenFlipBaseActivity() {

    companion object {
        /**
         * Without pageId the reader opens at the first page, unless a page has id 0.
         */
        fun openEdition(context: Context, cd: String, ed: String, pageId: Int?) {
            val intent = Intent(context, NeoFlipHarpersEditionActivity::class.java)
                .putExtra("cd", cd)
                .putExtra("ed", ed)
            pageId?.let { intent.putExtra("pageId", it) }
            // A start from outside an activity needs a new task, or startActivity throws.
            if (context !is Activity)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private var pdfView: PDFView? = null
    private var txtPage: TextView? = null
    private var pages: List<Page> = emptyList()
    private var subscription: Disposable? = null

    /** The page shown, 0-based. */
    var index = 0
        private set

    /**
     * Only result 9876 moves the page; a cancelled search leaves the page shown as it was.
     */
    private val search = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == 9876)
            showPage(it.data!!.getIntExtra("page_number", 0))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_harpers_edition)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        pdfView = findViewById(R.id.pdfView)
        txtPage = findViewById(R.id.txtPage)
        findViewById<View>(R.id.imgPrevious).setOnClickListener { showPage(index - 1) }
        findViewById<View>(R.id.imgNext).setOnClickListener { showPage(index + 1) }
        findViewById<View>(R.id.btnTextMode).setOnClickListener { openTextMode() }
        // Disposed in onDestroy, so no event reaches a destroyed reader.
        subscription = EventService.publisher
            .filter { it is EventSubjectToEdition }
            .subscribe { showPage((it as EventSubjectToEdition).index) }
        loadEdition()
    }

    override fun onDestroy() {
        super.onDestroy()
        subscription?.dispose()
    }

    /**
     * The stored edition and its pages; without them, its edition document, stored so that its
     * words can be searched.
     */
    private fun loadEdition() {
        val ed = intent.getStringExtra("ed") ?: ""
        // A missing or empty cd both fall back to R.string.cd.
        val cd = intent.getStringExtra("cd").takeUnless { it.isNullOrEmpty() } ?: getString(R.string.cd)
        txtPage?.setText(R.string.neoflip_loading)
        val stored = App.datasourceReadonly.getIssueByEd(ed)
        val storedPages = stored?.let { App.datasourceReadonly.getAllPage(it.dbId, false) }.orEmpty()
        // A stored edition without pages is fetched from the server again.
        if (stored != null && storedPages.isNotEmpty()) {
            show(stored, storedPages)
            return
        }
        ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)
            .getPages(cd, ed).observe(this) { issue ->
                if (issue == null || issue.pages.isEmpty()) {
                    // Null or no pages closes the reader, since it has nothing to show.
                    Toast.makeText(this, R.string.neoflip_edition_error, Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    // Saved before it is shown, so the next open takes the stored path above.
                    App.datasourceWrite.saveIssue(issue)
                    show(issue, issue.pages)
                }
            }
    }

    private fun show(issue: Issue, pages: List<Page>) {
        App.actualIssue = issue
        this.pages = pages
        // The search item's visibility depends on pages and status, so the menu is rebuilt once
        // they are set.
        invalidateOptionsMenu()
        val pageId = intent.getIntExtra("pageId", 0)
        // "index" wins over "pageId". An unknown pageId gives -1, which showPage turns into page
        // 0. Example: pageId 57 absent from pages gives -1, then 0.
        showPage(intent.getIntExtra("index", pages.indexOfFirst { it.pageId == pageId }))
    }

    /**
     * Shows page i (0-based, kept within the edition); an open text mode follows it to the
     * articles of that page.
     */
    private fun showPage(i: Int) {
        // With no pages, coerceIn(0, -1) would throw, so nothing is shown.
        if (pages.isEmpty()) return
        // Example with 10 pages: 12 becomes 9 and -1 becomes 0.
        index = i.coerceIn(0, pages.size - 1)
        val page = pages[index]
        // Shown 1-based: index 0 of 10 pages reads as page 1 of 10.
        txtPage?.text = getString(R.string.neoflip_page_of, index + 1, pages.size)
        EventService.post(EventForceListSubject(page.pageNumber))
        val file = File(PdfFileExecute.getPdfPath(this, page.pdf, page.ed))
        // The local file is used only for a fully downloaded edition (status 100) whose file
        // exists.
        if (App.actualIssue.downloadStatus == 100 && file.isFile) {
            pdfView?.fromFile(file)?.load()
            return
        }
        // If the page changes before the bytes arrive, the late result is dropped instead of
        // covering the newer page.
        val shown = index
        lifecycleScope.launch {
            // Any failure of the fetch yields null and ends in the error toast.
            val bytes = withContext(Dispatchers.IO) { runCatching { URL(page.pdf).readBytes() }.getOrNull() }
            if (shown != index) return@launch
            if (bytes != null)
                pdfView?.fromStream(ByteArrayInputStream(bytes))?.load()
            else
                Toast.makeText(this@NeoFlipHarpersEditionActivity, R.string.neoflip_page_error, Toast.LENGTH_LONG).show()
        }
    }

    /** The text mode of the edition, at the articles of the page shown. */
    private fun openTextMode() {
        if (pages.isEmpty()) return
        // REORDER_TO_FRONT brings an open text mode forward instead of stacking a second one.
        startActivity(
            Intent(this, NeoFlipSubjectActivity::class.java)
                .putExtra("issue", App.actualIssue)
                .putExtra("jumpTo", pages[index].pageNumber)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.publish, menu)
        // The word search previews the downloaded pages: it is offered for a downloaded edition.
        menu.findItem(R.id.search).isVisible = pages.isNotEmpty() && App.actualIssue.downloadStatus == 100
        (menu.findItem(R.id.search).actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                if (pages.isNotEmpty())
                    search.launch(
                        Intent(this@NeoFlipHarpersEditionActivity, SearchableWordActivity::class.java)
                            .setAction(Intent.ACTION_SEARCH)
                            .putExtra(SearchManager.QUERY, query)
                    )
                // True: the query is handled here and SearchView does not send its own search
                // intent.
                return true
            }

            // False: typing alone does nothing here.
            override fun onQueryTextChange(newText: String) = false
        })
        return true
    }
}
