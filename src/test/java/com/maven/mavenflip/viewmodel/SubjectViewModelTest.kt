/*
 * Checks SubjectViewModel: the articles of an edition on a date, as read from the local
 * StubServer, and the empty list for a date or edition without articles, as against null when no
 * server runs. It also checks that cache and positionCache survive across view model instances and
 * that a Subject comes back whole through a Parcel.
 */
package com.maven.mavenflip.viewmodel

import android.os.Bundle
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.model.neoflipND.Subject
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
class SubjectViewModelTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private val model get() = SubjectViewModel(app)

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun theArticlesOfAnEditionComeFromItsXml() {
        server = StubServer.start()
        val subjects = model.getArticles(DateUtil.getDate("01/05/2024")!!, "9203").answer()!!
        assertEquals(listOf("1" to "Veleiros", "2" to "Lanchas"), subjects.map { it.page to it.ed })
        val first = subjects[0]
        assertEquals("Regata reúne cinquenta barcos", first.title)
        assertEquals("Marina Souza" to "marina@example.com", first.author to first.email)
        assertEquals("Cinquenta veleiros largaram de Ilhabela no sábado. A prova seguiu até o canal de São Sebastião.", first.textFormatted)
        // The second article has no author: it comes through as an empty string, not null.
        assertEquals("", subjects[1].author)
        // another day or edition has no articles
        assertEquals(0, model.getArticles(DateUtil.getDate("02/05/2024")!!, "9203").answer()!!.size)
        // An empty list here, against null when the server is down, is how a caller tells an
        // edition with no articles from a failed call.
        assertEquals(0, model.getArticles(DateUtil.getDate("21/01/2024")!!, "999").answer()!!.size)
    }

    @Test
    fun withTheServerDownTheArticlesAreNull() {
        assertNull(model.getArticles(DateUtil.getDate("01/05/2024")!!, "9203").answer())
    }

    @Test
    fun cacheAndPositionOutliveTheViewModelAndTheSubjectTravelsAsParcelable() {
        val subject = Subject("Veleiros", "Regata", "Texto", "Marina", "marina@example.com", "3")
        // These are set on one instance and read back from others, because model builds a new view
        // model on each read. The test therefore passes only if cache and positionCache are held
        // outside the instance.
        model.cache = listOf(subject)
        model.positionCache = 4
        val cached = model.cache.single()
        assertEquals(listOf("Veleiros", "Regata", "Texto", "Marina", "marina@example.com", "3"),
            listOf(cached.ed, cached.title, cached.text, cached.author, cached.email, cached.page))
        assertEquals(4, model.positionCache)
        val parcel = android.os.Parcel.obtain()
        Bundle().apply { putParcelable("model", subject) }.writeToParcel(parcel, 0)
        // Rewind before reading, because writing left the position at the end of the data;
        // readBundle needs Subject's class loader to rebuild the Parcelable.
        parcel.setDataPosition(0)
        val back = parcel.readBundle(Subject::class.java.classLoader)!!.getParcelable<Subject>("model")!!
        assertEquals("3" to "Texto", back.page to back.text)
    }
}
