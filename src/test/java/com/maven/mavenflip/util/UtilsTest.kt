/*
 * Robolectric checks of small helpers: Gson with DateShortTypeAdapter, TranslatorUtil's locale
 * rule, DeviceUtil's tablet test, NetworkUtil's status codes, StorageUtils' saved user,
 * EventService's publisher, and the observeOnce and onSubmit extensions. Each test builds what it
 * needs. Some tests change process-wide state such as the default Locale or the resource
 * qualifiers.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.maven.mavenflip.model.neoFlip.DateShortTypeAdapter
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.util.eventservice.event.EventSubjectToEdition
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.util.extension.onSubmit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aShortDateIsWrittenWithItsTimeAndItsValueIsReadPast() {
        val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateShortTypeAdapter()).create()
        // Date(5) is written as an object that holds its time, 5 ms, under "id". Reading the same
        // JSON back skips that object and still fills title.
        assertEquals("""{"date":{"id":5},"title":"a"}""", gson.toJson(Dated(Date(5), "a")))
        assertEquals("b", gson.fromJson("""{"date":{"id":5},"title":"b"}""", Dated::class.java).title)
    }

    @Test
    fun translationIsNeededOnlyOnADeviceNotInPortuguese() {
        Locale.setDefault(Locale("pt", "BR"))
        // A Portuguese default locale needs no translation; US English does.
        assertFalse(TranslatorUtil.isTranslatorNeeded())
        Locale.setDefault(Locale.US)
        assertTrue(TranslatorUtil.isTranslatorNeeded())
    }

    @Test
    fun aTabletIsASmallestWidthOf600dp() {
        // An ordinary phone screen and a null context both count as not a tablet.
        assertFalse(DeviceUtil.isTablet(app) || DeviceUtil.isTablet(null))
        RuntimeEnvironment.setQualifiers("sw600dp")
        assertTrue(DeviceUtil.isTablet(app))
    }

    @Test
    fun connectivityIsWifiMobileOrNone() {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Builds a connected NetworkInfo of the given type for the shadow to report as active.
        fun on(type: Int) = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        cm.setActiveNetworkInfo(on(ConnectivityManager.TYPE_WIFI))
        // Wi-Fi maps to 1, mobile to 2, and no active network to 0.
        assertEquals(1, NetworkUtil.getConnectivityStatus(app))
        cm.setActiveNetworkInfo(on(ConnectivityManager.TYPE_MOBILE))
        assertEquals(2, NetworkUtil.getConnectivityStatus(app))
        cm.setActiveNetworkInfo(null)
        assertEquals(0, NetworkUtil.getConnectivityStatus(app))
    }

    @Test
    fun theSavedUserIsReadBack() {
        assertArrayEquals(arrayOf("", ""), StorageUtils.getUser(app))
        StorageUtils.saveUser(app, "ana@example.com", "s3nha")
        // The saved values come back as a two-element array in the order they were saved.
        assertArrayEquals(arrayOf("ana@example.com", "s3nha"), StorageUtils.getUser(app))
    }

    @Test
    fun aSubscriberGetsTheEventsOfItsTypeWhileSubscribed() {
        val got = mutableListOf<Int>()
        // The publisher carries every event type, so the subscriber keeps only
        // EventForceListSubject and records its jumpTo.
        val subscription = EventService.publisher.filter { it is EventForceListSubject }
            .map { it as EventForceListSubject }.subscribe { got.add(it.jumpTo) }
        EventService.post(EventSubjectToEdition(1))
        EventService.post(EventForceListSubject(4))
        // After dispose the later post is not delivered, so only 4 is recorded.
        subscription.dispose()
        EventService.post(EventForceListSubject(5))
        assertEquals(listOf(4), got)
    }

    @Test
    fun observeOnceTakesOnlyTheFirstValue() {
        val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val data = MutableLiveData<Int>()
        val got = mutableListOf<Int>()
        data.observeOnce(owner) { got.add(it) }
        data.value = 1
        data.value = 2
        // The observer is removed after the first value, so 2 never reaches it.
        assertEquals(listOf(1), got)
    }

    @Test
    fun theSearchOrDoneKeySubmitsAField() {
        val field = EditText(app)
        var submits = 0
        field.onSubmit { submits++ }
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        // Search and done each submit and next does not, so the count is two.
        assertEquals(2, submits)
    }
}

/**
 * The Date field makes the registered adapter apply, and the plain field shows that reading
 * carries on past the date.
 */
private class Dated(val date: Date, val title: String)
