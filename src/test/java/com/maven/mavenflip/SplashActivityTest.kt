/*
 * Follows SplashActivity's start: it shows the cover GIF, fetches labels, registers the device or
 * sends its location, and when its timer ends opens the tutorial, or PosSplashActivity when
 * TUTORIAL_READ is stored. Further tests cover label fetches that fail, the tutorial's own end,
 * and push extras copied into the app. Tests that start no server run the failure paths, and
 * nextScreen advances the looper clock so the splash timer can end.
 */
package com.maven.mavenflip

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.maven.mavenflip.util.SessionManager
import com.maven.mavenflip.view.activity.PosSplashActivity
import com.maven.mavenflip.view.activity.SplashActivity
import com.maven.mavenflip.view.activity.TutorialActivity
import com.maven.noticias.model.Labels
import com.maven.noticias.model.RegisterDevice
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * The default empty intent carries no push extras.
     */
    private fun launch(intent: Intent = Intent()): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    /** Lets timeSplash pass and returns the screen the splash opened. */
    private fun nextScreen(splash: SplashActivity): String? {
        // nextStartedActivity is null if the timer has not ended within these 2000 ms of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun splashPlaysTheGifOnceThenFetchesLabelsAndOpensTheTutorial() {
        server = StubServer.start()
        val splash = launch()
        val image = splash.findViewById<ImageView>(R.id.imgViewCover)
        // Both the GIF and the three labels from the server have to be in place before the checks.
        waitFor { image.drawable is GifDrawable && app.datasourceReadonly.allLabels.size == 3 }
        assertTrue(app.datasourceReadonly.doesLabelExists("TipoAcesso"))
        // Waiting for the location post keeps the test from ending while it is still in flight.
        waitFor { server!!.locations.isNotEmpty() }
        assertEquals(TutorialActivity::class.java.name, nextScreen(splash))
    }

    @Test
    fun withoutServiceUserTheDeviceRegistersThenSendsItsLocation() {
        server = StubServer.start()
        launch()
        waitFor { server!!.locations.isNotEmpty() }
        // Without a stored service user the device is registered under its key, and the user id
        // the server answers is the one sent with the location.
        assertEquals(listOf(app.deviceKey), server!!.devices.keys.toList())
        assertTrue(SessionManager(app).haveUserIdService())
        assertEquals("1", server!!.locations[0].getAsJsonObject("user").get("id").asString)
    }

    @Test
    fun withServiceUserOnlyTheLocationIsSent() {
        server = StubServer.start()
        val user = com.google.gson.Gson().fromJson("""{"id":"7"}""", RegisterDevice.User::class.java)
        SessionManager(app).setUserService(user)
        launch()
        waitFor { server!!.locations.isNotEmpty() }
        // With a user already stored no device registration is sent, only the location with that
        // user's id.
        assertTrue(server!!.devices.isEmpty())
        assertEquals("7", server!!.locations[0].getAsJsonObject("user").get("id").asString)
    }

    @Test
    fun withTheTutorialReadThePosSplashOpens() {
        server = StubServer.start()
        app.datasourceWrite.setConfig("TUTORIAL_READ", "true")
        val splash = launch()
        waitFor { app.datasourceReadonly.allLabels.isNotEmpty() }
        assertEquals(PosSplashActivity::class.java.name, nextScreen(splash))
    }

    @Test
    fun tutorialSlidesEndMarkedReadAndOpenThePosSplash() {
        // No server is needed: two Next clicks reach the last slide, whose button shows
        // tutorial_start, and the third click stores TUTORIAL_READ and opens PosSplashActivity.
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        val next = tutorial.findViewById<android.widget.Button>(R.id.btnNext)
        next.performClick()
        next.performClick()
        assertEquals(tutorial.getString(R.string.tutorial_start), next.text.toString())
        next.performClick()
        assertEquals("true", app.datasourceReadonly.getConfig("TUTORIAL_READ"))
        assertEquals(PosSplashActivity::class.java.name, shadowOf(tutorial).nextStartedActivity.component!!.className)
    }

    @Test
    fun afterFourFailuresStoredLabelsWithTipoAcessoLetTheAppGoOn() {
        // No server is started, so every label fetch fails; a stored TipoAcesso label lets the
        // splash go on to PosSplashActivity without a dialog.
        app.datasourceWrite.saveLabel(Labels().apply { name = "TipoAcesso"; value = "revista" })
        app.datasourceWrite.setConfig("TUTORIAL_READ", "true")
        val splash = launch()
        var next: String? = null
        // Each poll advances the clock by another 2 seconds, until the failed fetches end and the
        // splash starts its next screen.
        waitFor { next = nextScreen(splash); next != null }
        assertEquals(PosSplashActivity::class.java.name, next)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun afterFourFailuresWithoutLabelsTheDialogBlocksAndTryAgainRetries() {
        // A stored label other than TipoAcesso is not enough, so the failures end in a dialog
        // showing error_service.
        app.datasourceWrite.saveLabel(Labels().apply { name = "CID"; value = "nautica" })
        val splash = launch()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(splash.getString(R.string.error_service),
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // The server is started only after the dialog is up; the positive button retries, which
        // now fetches TipoAcesso and goes on to the tutorial, as TUTORIAL_READ is not stored.
        server = StubServer.start()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { app.datasourceReadonly.doesLabelExists("TipoAcesso") }
        assertEquals(TutorialActivity::class.java.name, nextScreen(splash))
    }

    @Test
    fun pushExtrasAreCopiedAndTheOpeningIsSentToAnalytics() {
        server = StubServer.start()
        val intent = Intent().putExtra("message", "Nova edição").putExtra("ed", "202").putExtra("cd", "1")
            .putExtra("url", "http://localhost:8089/noticia")
        launch(intent)
        // The flag is read on MavenFlipApp itself, not on the app instance, and turns true once
        // the splash handled the push extras.
        waitFor { MavenFlipApp.OPENAPPFROMPUSH }
        assertEquals("202", app.openEdFromPush)
        assertEquals("1", app.openCdFromPush)
        assertEquals("http://localhost:8089/noticia", app.openUrlFromPush)
        // The opening is logged under the GAv4 tag together with the push message.
        assertTrue(ShadowLog.getLogsForTag("GAv4").any { it.msg.contains("Abriu Push") && it.msg.contains("Nova edição") })
    }
}
