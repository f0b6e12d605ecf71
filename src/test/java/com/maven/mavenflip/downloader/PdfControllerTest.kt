/*
 * Tests the PdfController the app holds as its downloader, against the stub server. It covers a
 * full download with its progress events and files, deleting it, a cancel mid-way, and a server
 * that answers 500. Each progress event is recorded in events as "ed:percent" and then passed to
 * onEvent, which a test may replace. other is a second HTTP server bound to the stub's port for
 * the error case, and stop shuts it down along with the stub.
 */
package com.maven.mavenflip.downloader

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.download
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.loadCatalogue
import com.maven.mavenflip.waitFor
import com.maven.stub.StubServer
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PdfControllerTest {

    private var server: StubServer? = null
    private var other: HttpServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private val db get() = app.datasourceReadonly
    /**
     * The cast assumes the app was built with the PDF reader, so that its downloader is a
     * PdfController.
     */
    private val controller get() = app.downloaderController as PdfController
    /**
     * A copy-on-write list, because events can be added by the thread that posts them while
     * waitFor reads the list from the test thread.
     */
    private val events = CopyOnWriteArrayList<String>()
    private var onEvent: (EventDownloadUpdated) -> Unit = {}

    @Subscribe
    fun onDownload(event: EventDownloadUpdated) {
        events.add("${event.ed}:${event.percent}")
        onEvent(event)
    }

    @Before
    fun start() {
        EventBus.getDefault().removeAllStickyEvents()
        server = StubServer.start()
        loadCatalogue()
        EventBus.getDefault().register(this)
    }

    @After
    fun stop() {
        EventBus.getDefault().unregister(this)
        server?.stop()
        other?.stop(0)
    }

    private fun dir(ed: String) = PdfFileExecute.getEditionDir(app, ed)

    @Test
    fun aDownloadedEditionHasItsPagesOnDiskAndIsListedUntilDeleted() {
        val dbId = db.getIssueByEd("201")!!.dbId
        val whileDownloading = mutableListOf<Any>()
        // Snapshot taken at the 0% event. The issue's status is already 10, and the controller
        // reports both this edition downloading and a download pending.
        onEvent = { if (it.percent == 0) whileDownloading.addAll(listOf(db.getIssue(dbId).downloadStatus, controller.isDownloading("201"), controller.hasDownload())) }
        val issue = download(app, "201")
        waitFor { events.lastOrNull() == "201:100" }
        // The edition has two PDF pages, so progress goes 0, 50, 100, and the 100 event stays as
        // the sticky one.
        assertEquals(listOf("201:0", "201:50", "201:100"), events)
        assertEquals(listOf<Any>(10, true, true), whileDownloading)
        assertEquals(100, EventBus.getDefault().getStickyEvent(EventDownloadUpdated::class.java).percent)
        assertEquals(listOf("10-201-1.pdf", "10-201-2.pdf"), dir("201").list()!!.sorted())
        // The second page's file, found through getPdfPath from the page's pdf field, must match
        // the stub's source file byte for byte.
        assertArrayEquals(File("stubs/data/catalogue/arquivos/10-201-2.pdf").readBytes(),
            File(PdfFileExecute.getPdfPath(app, db.getAllPage(dbId, false)[1].pdf, "201")).readBytes())
        assertEquals(listOf("201"), db.allIssueDownloads.map { it.ed })
        assertTrue(issue.dataDownload > 0)
        // the edition document gives what the catalogue leaves out
        assertEquals("9201", issue.id)
        assertFalse(controller.isDownloading("201"))

        // Deleting removes the edition directory and its entry among the downloads, and puts its
        // status back to 0.
        app.deleteIssue(dbId)
        assertFalse(dir("201").exists())
        assertTrue(db.allIssueDownloads.isEmpty())
        assertEquals(0, db.getIssue(dbId).downloadStatus)
    }

    @Test
    fun aDownloadCancelledMidWayLeavesNothingAndTheNextOneGoesOn() {
        val first = db.getIssueByEd("201")!!.dbId
        // Cancelling at 201's 50% event sends 201 back to 0 before 202 starts. 202 then runs to
        // 100 and is the only download listed.
        onEvent = { if (it.ed == "201" && it.percent == 50) controller.cancelDownloadIssue(first) }
        controller.addIssueForDownload(first)
        controller.addIssueForDownload(db.getIssueByEd("202")!!.dbId)
        waitFor { events.lastOrNull() == "202:100" }
        assertEquals(listOf("201:0", "201:50", "201:0", "202:0", "202:50", "202:100"), events)
        assertFalse(dir("201").exists())
        assertEquals(0, db.getIssue(first).downloadStatus)
        assertEquals(listOf("202"), db.allIssueDownloads.map { it.ed })
    }

    @Test
    fun aServerErrorFailsTheDownload() {
        // Replaces the stub with a server on the same port that answers every path with 500 and no
        // body (length -1). The download's first request therefore fails.
        server!!.stop()
        server = null
        other = HttpServer.create(InetSocketAddress("127.0.0.1", StubServer.PORT), 0).apply {
            createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        val dbId = db.getIssueByEd("203")!!.dbId
        controller.addIssueForDownload(dbId)
        waitFor { events.isNotEmpty() && ShadowToast.getLatestToast() != null }
        // Only the 0% event is posted before the failure. The failure shows a toast, puts the
        // status back to 0, leaves no directory and leaves nothing pending.
        assertEquals(listOf("203:0"), events)
        assertEquals("Não foi possível baixar a edição.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, db.getIssue(dbId).downloadStatus)
        assertFalse(dir("203").exists())
        assertFalse(controller.hasDownload())
    }
}
