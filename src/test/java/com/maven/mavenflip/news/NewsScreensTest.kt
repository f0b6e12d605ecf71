/*
 * Robolectric tests that drive the news list, the article detail, their empty and error messages
 * and the global search against a StubServer, and check what the screens show. NewsHost keeps one
 * fragment at a time in its single container and replaces it under the tag "Frag", so each test
 * reaches the current screen through frag. Fragment commits and network loads finish later, so
 * each step polls with waitFor before it asserts on view text or adapter counts. A test starts the
 * server into the shared server field, and stopServer stops whatever is still there afterwards; a
 * test that stops the server itself sets the field to null so the after-step skips it.
 */
package com.maven.mavenflip.news

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersGlobalSearchActivity
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.waitFor
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A host like the main screens: one content container, every screen under the tag "Frag". */
class NewsHost : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The AppCompat theme is set before super.onCreate so the fragments' AppCompat views
        // inflate under it.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        // The container is built in code instead of from a layout, and it gets the id that
        // showFragment replaces into.
        setContentView(FrameLayout(this).apply { id = R.id.fragment_content })
    }

    fun showFragment(fragment: Fragment) {
        // replace removes whatever fragment was shown, and commit runs later on the main looper,
        // so callers wait for the new fragment before they read it.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_content, fragment, "Frag").commit()
    }

    /**
     * Looked up on every read, so it gives the most recently committed screen, or null before the
     * first commit lands.
     */
    val frag get() = supportFragmentManager.findFragmentByTag("Frag")
}

/** The list test counts on five rows not fitting this screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h470dp")
class NewsScreensTest {

    private var server: StubServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * setup() takes the activity through create, start and resume, so the container exists before
     * a fragment is shown.
     */
    private fun host() = Robolectric.buildActivity(NewsHost::class.java).setup().get()

    /**
     * Arguments read by the list fragment. The tests pass menu 10 "Náutica", menu 12 "Viagens",
     * and menu 0 with no name, which shows the title "Últimas notícias".
     */
    private fun list(menuId: Int, menuName: String?) = NeoFlipHarpersListNewsFragment().apply {
        arguments = Bundle().apply {
            putBoolean("clear", true)
            putInt("menuId", menuId)
            putString("menuName", menuName)
        }
    }

    /**
     * Reads only the rows attached to the RecyclerView, so rows scrolled out of sight or not yet
     * laid out are absent.
     */
    private fun titles(rv: RecyclerView): List<String> =
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.txtTitle).text.toString() }

    @Test
    fun aMenusNewsPageAtTheEndOpenAnArticleAndComeBack() {
        server = StubServer.start()
        val host = host()
        host.showFragment(list(10, "Náutica"))
        // The first page holds five news of menu 10.
        waitFor { host.frag?.view?.findViewById<RecyclerView>(R.id.recyclerNews)?.adapter?.itemCount == 5 }
        val rv = host.frag!!.requireView().findViewById<RecyclerView>(R.id.recyclerNews)
        assertEquals("Náutica", host.frag!!.requireView().findViewById<TextView>(R.id.txtTitle).text)
        assertEquals("Lancha elétrica faz a travessia da baía", titles(rv)[0])
        // Under the 320 by 470 dp qualifiers the fifth row, position 4, is off screen, so the
        // scroll below requests the next page and the first layout does not.
        assertTrue((rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() < 4)
        // The last row in sight asks for the next page: the menu's other two news.
        rv.scrollToPosition(4)
        // Five rows from the first page plus the two fetched by the scroll make seven.
        waitFor { rv.adapter!!.itemCount == 7 }

        rv.scrollToPosition(0)
        // After scrolling back, row 0 has to be bound again before it can be clicked.
        waitFor { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The body text fills once the article has loaded, which also shows that the detail
        // fragment has replaced the list.
        waitFor { (host.frag?.view?.findViewById<TextView>(R.id.txtText)?.text ?: "").isNotEmpty() }
        val detail = host.frag as NeoFlipHarpersNewsDetailFragment
        assertEquals("Lancha elétrica faz a travessia da baía", detail.requireView().findViewById<TextView>(R.id.txtTitle).text)
        assertEquals("A lancha cruzou a baía em silêncio, com carga de sobra na bateria.",
            detail.requireView().findViewById<TextView>(R.id.txtText).text.toString().trim())
        // The cover arrives after the text, so it gets its own wait.
        waitFor { detail.requireView().findViewById<ImageView>(R.id.imgCover).drawable != null }

        // The hosts' back: returnHome false shows a new list screen, without arguments.
        assertFalse(detail.requireArguments().getBoolean("returnHome"))
        // The new fragment gets no arguments, yet the checks below find the Náutica title and all
        // seven rows, so the menu and its loaded rows outlive the replaced list instance.
        host.showFragment(NeoFlipHarpersListNewsFragment())
        waitFor { host.frag is NeoFlipHarpersListNewsFragment && host.frag!!.view != null }
        assertEquals("Náutica", host.frag!!.requireView().findViewById<TextView>(R.id.txtTitle).text)
        assertEquals(7, host.frag!!.requireView().findViewById<RecyclerView>(R.id.recyclerNews).adapter!!.itemCount)
    }

    @Test
    fun anEmptyMenuAndTheServerDownSayWhy() {
        server = StubServer.start()
        val host = host()
        host.showFragment(list(12, "Viagens"))
        val message = { host.frag?.view?.findViewById<TextView>(R.id.txtMessage) }
        // Menu 12 has no news, so the message view becomes visible in place of rows.
        waitFor { message()?.visibility == View.VISIBLE }
        assertEquals("Nenhuma notícia por aqui.", message()!!.text)
        // With the server stopped, the next load fails; the field is cleared so stopServer does
        // not stop it a second time.
        server!!.stop()
        server = null
        host.showFragment(list(0, null))
        // Waiting on the title as well makes sure the message being read belongs to the new
        // fragment and not to the one left from menu 12.
        waitFor { host.frag?.view?.findViewById<TextView>(R.id.txtTitle)?.text == "Últimas notícias" && message()?.visibility == View.VISIBLE }
        assertEquals("Não foi possível carregar as notícias. Verifique sua conexão.", message()!!.text)
    }

    @Test
    fun globalSearchFindsTheNewsWithEveryWordOrSaysNone() {
        server = StubServer.start()
        val host = host()
        // Robolectric does not run the started activity, so the test builds the search activity
        // from the intent that openSearch recorded.
        NeoFlipHarpersGlobalSearchActivity.openSearch(host)
        val search = Robolectric.buildActivity(NeoFlipHarpersGlobalSearchActivity::class.java,
            shadowOf(host).nextStartedActivity).setup().get()
        val rv = search.findViewById<RecyclerView>(R.id.recyclerNews)
        search.findViewById<TextView>(R.id.txtSearch).text = "veleiros regata"
        search.findViewById<View>(R.id.btnSearch).performClick()
        // Waiting for an attached child as well as the adapter count lets titles() read the row.
        waitFor { rv.adapter?.itemCount == 1 && rv.childCount == 1 }
        assertEquals(listOf("Regata de veleiros reúne quarenta barcos"), titles(rv))
        rv.getChildAt(0).performClick()
        waitFor { (search.findViewById<TextView>(R.id.txtText)?.text ?: "").isNotEmpty() }
        // Back removes the article that the search screen shows under the tag "Frag".
        search.onBackPressedDispatcher.onBackPressed()
        waitFor { search.supportFragmentManager.findFragmentByTag("Frag") == null }

        search.findViewById<TextView>(R.id.txtSearch).text = "submarino"
        search.findViewById<View>(R.id.btnSearch).performClick()
        waitFor { search.findViewById<View>(R.id.txtMessage).visibility == View.VISIBLE }
        assertEquals("Nenhuma notícia encontrada para \"submarino\".", search.findViewById<TextView>(R.id.txtMessage).text)
        // The earlier hit is cleared from the adapter when the new search finds nothing.
        assertEquals(0, rv.adapter!!.itemCount)
    }
}
