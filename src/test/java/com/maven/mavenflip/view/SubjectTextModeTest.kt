/*
 * Opens an edition's text mode from NeoFlipHarpersEditionActivity under Robolectric and checks its
 * article list, article detail, return to the reader, text size, dark mode, favourite, share and
 * empty cases. Before each test a local StubServer starts and the catalogue loads. openReader
 * gives a reader activity. textMode clicks its text-mode button, builds NeoFlipSubjectActivity
 * from the intent that click started and waits for the first load. The extension helpers read the
 * list, its first visible position, its rows, the no-results layout and the texts of the article
 * fragment.
 */
package com.maven.mavenflip.view

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.loadCatalogue
import com.maven.mavenflip.openReader
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectFragment
import com.maven.mavenflip.waitFor
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The text mode of an edition (its articles), opened from the reader. */
@RunWith(RobolectricTestRunner::class)
class SubjectTextModeTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp

    @Before
    fun start() {
        // Server first, then the catalogue, which is read from it.
        server = StubServer.start()
        loadCatalogue()
    }

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * Robolectric only records started activities, so the subject screen is built by hand from the
     * recorded intent.
     */
    private fun textMode(reader: NeoFlipHarpersEditionActivity): NeoFlipSubjectActivity {
        reader.findViewById<View>(R.id.btnTextMode).performClick()
        val intent = shadowOf(reader).nextStartedActivity
        val subject = Robolectric.buildActivity(NeoFlipSubjectActivity::class.java, intent).setup().get()
        // The safe call covers a layout that has no progress bar yet.
        waitFor { subject.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
        return subject
    }

    private val NeoFlipSubjectActivity.list get() = findViewById<RecyclerView>(R.id.recyclerSubject)
    /**
     * Assumes a LinearLayoutManager; the result is -1 when no row is visible.
     */
    private val NeoFlipSubjectActivity.first get() = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
    private fun NeoFlipSubjectActivity.row(i: Int) = list.findViewHolderForAdapterPosition(i)?.itemView
    private fun NeoFlipSubjectActivity.noResults() = findViewById<View>(R.id.layoutNoResults).visibility == View.VISIBLE
    /**
     * Null while the shown fragment is not an article, so waitFor keeps polling until the detail
     * appears.
     */
    private fun NeoFlipSubjectActivity.detail(id: Int) = (supportFragmentManager.findFragmentByTag("Frag") as?
        NeoFlipSubjectFragment)?.view?.findViewById<TextView>(id)?.text?.toString()
    private fun NeoFlipSubjectActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    @Config(qualifiers = "w360dp-h240dp")
    fun theListOpensAtTheArticlesOfThePageShownAndFollowsTheReader() {
        val subject = textMode(openReader(app, "203", pageId = 20302))
        assertEquals("Regatas", subject.findViewById<TextView>(R.id.txtTitle).text)
        assertEquals(2, subject.list.adapter!!.itemCount)
        // Opened at page 20302, the list starts at its second article, not the top.
        assertEquals(1, subject.first)
        // Each event moves the list with the reader; 7 has no articles in this data, and 2 has
        // them again.
        EventService.post(EventForceListSubject(1))
        waitFor { subject.first == 0 }
        assertFalse(subject.noResults())
        EventService.post(EventForceListSubject(7))
        assertTrue(subject.noResults())
        EventService.post(EventForceListSubject(2))
        assertFalse(subject.noResults())
    }

    @Test
    @Config(qualifiers = "w360dp-h240dp")
    fun anArticleOpensAndTheListComesBackAtTheSamePlaceFromItsCache() {
        val subject = textMode(openReader(app, "203", pageId = 20302))
        subject.row(1)!!.performClick()
        waitFor { subject.detail(R.id.txtTitle) == "Nova lancha de pesca" }
        assertEquals("A lancha de oito metros estreia no salão.", subject.detail(R.id.txtText))
        assertEquals("", subject.detail(R.id.txtAuthor))
        // With the server stopped before going back, the list can only be rebuilt from its cache,
        // at the same row.
        server!!.stop()
        server = null
        subject.click(R.id.imgBack)
        waitFor { subject.list?.adapter?.itemCount == 2 }
        waitFor { subject.first == 1 }
    }

    @Test
    fun theSystemBackFromEachArticleReturnsToTheList() {
        val subject = textMode(openReader(app, "203", pageId = 20302))
        repeat(2) {
            waitFor { subject.list?.adapter?.itemCount == 2 }
            subject.row(1)!!.performClick()
            waitFor { subject.detail(R.id.txtTitle) == "Nova lancha de pesca" }
            // System back must close the article, not the activity, both times.
            subject.onBackPressedDispatcher.onBackPressed()
            assertFalse(subject.isFinishing)
        }
        waitFor { subject.list?.adapter?.itemCount == 2 }
    }

    @Test
    fun fromAnArticleTheReaderGoesToItsPage() {
        val reader = openReader(app, "203", pageId = 20302)
        val subject = textMode(reader)
        subject.row(0)!!.performClick()
        waitFor { subject.detail(R.id.txtTitle) == "Regata reúne cinquenta barcos" }
        assertEquals("Marina Souza - marina@example.com", subject.detail(R.id.txtAuthor))
        assertTrue(subject.detail(R.id.txtText)!!.startsWith("Cinquenta veleiros largaram de Ilhabela"))
        subject.click(R.id.imgEdition)
        val back = shadowOf(subject).nextStartedActivity
        assertEquals(NeoFlipHarpersEditionActivity::class.java.name, back.component!!.className)
        assertEquals(0, back.getIntExtra("index", -1))
        // The flag brings the running reader forward instead of starting a new one, and that
        // reader now holds index 0.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertEquals(0, reader.index)
    }

    @Test
    fun textSizeDarkModeFavouriteAndShare() {
        val subject = textMode(openReader(app, "203"))
        // textSize is in pixels; dividing by scaledDensity gives sp, expected 20 after one larger
        // step and 18 after one smaller.
        val title = { subject.row(0)?.findViewById<TextView>(R.id.txtTitle)?.let { it.textSize / it.resources.displayMetrics.scaledDensity } }
        subject.click(R.id.imgMoreSize)
        waitFor { title() == 20f }
        subject.click(R.id.imgLessSize)
        waitFor { title() == 18f }

        subject.click(R.id.imgDarkMode)
        assertTrue(DarkModeUtil.isDarkMode(subject))
        assertEquals(ContextCompat.getColor(subject, R.color.neoFlipBackColorDarkToolbar),
            (subject.findViewById<View>(R.id.toolbar).background as ColorDrawable).color)

        val db = app.datasourceReadonly
        subject.click(R.id.imgFavorite)
        assertTrue(db.isFavorite("10", "203"))
        // The favourite is stored with the title of the article's subject, Regatas.
        assertEquals("Regatas", db.getFavorites(true).single().title)
        subject.click(R.id.imgFavorite)
        assertFalse(db.isFavorite("10", "203"))

        subject.click(R.id.imgShare)
        val chooser = shadowOf(subject).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text is "Leia: " followed by the edition's link, wrapped in a chooser.
        assertEquals("Leia: http://localhost:8089/e/203", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anEditionWithoutArticlesOrWithoutServerSaysNone() {
        // Opened while the server is up; its text mode is opened only after the server stops.
        val withArticles = openReader(app, "203")
        val empty = textMode(openReader(app, "202"))
        assertTrue(empty.noResults())
        assertEquals(app.getString(R.string.neoflip_no_subjects), empty.findViewById<TextView>(R.id.txtMessage).text)
        server!!.stop()
        server = null
        // Without a server, text mode of an edition that has articles also shows no results.
        assertTrue(textMode(withArticles).noResults())
    }
}
