/*
 * Covers install registration. The first start registers the device key once and stores the id
 * StubServer answers as MAVEN_ID_NEWS, authorizeInstall then sends a token for that id, and later
 * starts do not register again. The stored installURL and pushURL configs decide whether and where
 * registration is sent; tests set them directly or get them through a catalogue load. The checks
 * poll configs or toasts because the answers arrive on other threads.
 */
package com.maven.mavenflip

import com.maven.mavenflip.view.activity.PosSplashActivity
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private val configs get() = app.datasourceReadonly

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun firstStartRegistersTheInstallOnceThenItsKeyIsAuthorized() {
        server = StubServer.start()
        Robolectric.buildActivity(PosSplashActivity::class.java).setup()
        waitFor { configs.getConfig("MAVEN_ID_NEWS") != null }
        // The stored id is exactly the one the server gave for this device key.
        assertEquals(server!!.installs[app.deviceKey], configs.getConfig("MAVEN_ID_NEWS"))
        // Because the catalogue supplies installURL, MAVEN_ID stays unset; with only pushURL, the
        // next test shows the id copied into MAVEN_ID.
        assertNull("the catalogue names an install URL", configs.getConfig("MAVEN_ID"))

        app.authorizeInstall("token-1")
        waitFor { configs.getConfig("TOKEN_ID") != null }
        assertEquals("token-1", server!!.authorized[app.mavenIDNEWS])
        assertEquals(app.deviceKey, configs.getConfig("DEVICE_ID"))

        // A second start must not register again: the server still holds one install and no toast
        // was shown.
        Robolectric.buildActivity(PosSplashActivity::class.java).setup()
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(1, server!!.installs.size)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun withoutAnInstallUrlTheKeyIsAlsoTheMavenId() {
        server = StubServer.start()
        configs.setConfig("pushURL", "http://localhost:8089/api/push")
        app.registerInstall()
        waitFor { configs.getConfig("MAVEN_ID") != null }
        assertEquals(configs.getConfig("MAVEN_ID_NEWS"), configs.getConfig("MAVEN_ID"))
    }

    @Test
    fun aRefusedInstallShowsTheServersMessageAndAFailureTheError() {
        server = StubServer.start()
        configs.setConfig("installURL", "http://localhost:8089/api/app")
        // Seeding this key on the server makes it refuse the install; its message is shown as
        // given and no id is stored.
        server!!.installs[app.deviceKey] = "inst-9"
        app.registerInstall()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Instalação já registrada", ShadowToast.getTextOfLatestToast())
        assertNull(app.mavenIDNEWS)

        server!!.stop()
        server = null
        app.registerInstall()
        // The second toast comes from the connection failure, which shows the app's own error
        // string instead of a server message.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals(app.getString(R.string.erro_categorias), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutARootUrlNothingIsSent() {
        server = StubServer.start()
        app.registerInstall()
        // With neither installURL nor pushURL stored there is nothing to wait for, so the sleep
        // gives any request that did start time to reach the server before the checks.
        Thread.sleep(300)
        waitFor { true }
        assertTrue(server!!.installs.isEmpty())
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
