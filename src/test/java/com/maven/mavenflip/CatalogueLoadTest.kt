/*
 * Checks the catalogue load that PosSplashActivity runs: what it stores in the app's database,
 * what a second load keeps, and what survives a stopped server or a truncated answer. A finished
 * load is marked by the sticky EventUpdatedCompleted, so sticky events are cleared before each
 * test and again before every further load. load waits until the loading dialog closes, which is
 * when the screen is usable again. Servers started by a test are stopped after it, so the next
 * test can bind StubServer.PORT again.
 */
package com.maven.mavenflip

import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Banner
import com.maven.mavenflip.parser.PublishParserHandler
import com.maven.mavenflip.view.activity.PosSplashActivity
import com.maven.stub.StubServer
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import javax.xml.parsers.SAXParserFactory

@RunWith(RobolectricTestRunner::class)
class CatalogueLoadTest {

    private var server: StubServer? = null
    private var other: HttpServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private val completed get() = EventBus.getDefault().getStickyEvent(EventUpdatedCompleted::class.java)

    @Before
    fun clearEvents() {
        EventBus.getDefault().removeAllStickyEvents()
    }

    @After
    fun stopServers() {
        server?.stop()
        other?.stop(0)
    }

    /** Starts the step after the splash and waits until it has loaded and unblocked the screen. */
    private fun load() {
        // Dropping earlier dialogs makes getLatestDialog return the one this activity shows; the
        // !! fails the test when no dialog appears.
        ShadowDialog.reset()
        Robolectric.buildActivity(PosSplashActivity::class.java).setup()
        val loader = ShadowDialog.getLatestDialog()!!
        waitFor { !loader.isShowing }
    }

    @Test
    fun atStartTheCatalogueIsStoredAndASecondLoadUpdatesIt() {
        server = StubServer.start()
        load()
        val db = app.datasourceReadonly
        assertEquals(listOf("10", "11"), db.allPublish.map { it.cd })
        // Editions of one publication come newest first.
        assertEquals(listOf("203", "202", "201"), db.getAllIssue("10").map { it.ed })
        // The full list mixes editions of both publications in one order instead of grouping them
        // by publication.
        assertEquals(listOf("302", "203", "301", "202", "201"), db.allIssue.map { it.ed })
        val edition = db.getIssueByEd("202")!!
        assertEquals("http://localhost:8089/flip/arquivos/10-202.png", edition.capaedicao)
        // The edition points to its publication by the publication's database id, not by its cd.
        assertEquals(db.getPublishByCd("10")!!.dbId, edition.idPublish)
        assertEquals("#166E5A", db.getPublishByCd("11")!!.backgroundIssueColor)
        assertEquals("http://localhost:8089/api/app", db.getConfig("installURL"))
        assertNotNull(completed)

        // Marking 202 as downloaded before the second load checks that a reload neither duplicates
        // nor drops rows and keeps the download state: counts stay at 2 and 5 and 202 is still the
        // only download.
        edition.downloadStatus = 100
        db.updateIssueDownloadShort(edition)
        // Without this the first load's sticky event would still be there and the check after the
        // second load would prove nothing.
        EventBus.getDefault().removeAllStickyEvents()
        load()
        assertEquals(2, db.allPublish.size)
        assertEquals(5, db.allIssue.size)
        assertEquals(listOf(edition.dbId), db.allIssueDownloads.map { it.dbId })
        assertNotNull(completed)
    }

    @Test
    fun aBannersTextHandedInChunksIsKeptWhole() {
        val handler = PublishParserHandler(app)
        // The &amp; entity makes SAX deliver the banner text in more than one characters() call,
        // so the handler has to join the pieces.
        SAXParserFactory.newInstance().apply { isNamespaceAware = true; setFeature("http://xml.org/sax/features/namespace-prefixes", true) }
            .newSAXParser().parse("<Cliente><Banners><Banner height=\"50\" width=\"320\">Assine &amp; navegue</Banner></Banners></Cliente>".byteInputStream(), handler)
        assertEquals("Assine & navegue", (handler.banners[0] as Banner).html)
    }

    @Test
    fun withoutServerOrWithAMalformedCatalogueWhatIsStoredStays() {
        server = StubServer.start()
        load()
        // With the server gone the second load cannot connect, and the five editions stored by the
        // first load stay.
        server!!.stop()
        server = null
        EventBus.getDefault().removeAllStickyEvents()
        load()
        assertEquals(5, app.datasourceReadonly.allIssue.size)

        // A plain HTTP server on the same port answers every path with a catalogue cut off inside
        // a Revista element, so parsing fails midway.
        other = HttpServer.create(InetSocketAddress("127.0.0.1", StubServer.PORT), 0).apply {
            createContext("/") { ex ->
                val cut = """<Cliente SystemBarWhite="false" allowRegister="true" allowForget="true"><Revistas><Revista cd="12" categoria="1">""".toByteArray()
                ex.sendResponseHeaders(200, cut.size.toLong())
                ex.responseBody.use { it.write(cut) }
            }
            start()
        }
        load()
        // Publication 12 from the cut answer is not stored, and a failed load posts no completed
        // event.
        assertEquals(listOf("10", "11"), app.datasourceReadonly.allPublish.map { it.cd })
        assertNull(completed)
    }
}
