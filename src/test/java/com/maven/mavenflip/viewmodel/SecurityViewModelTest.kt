/*
 * Checks SecurityViewModel against the local StubServer: the JSON login and its token check, the
 * login taken when urlNewLogin is empty, registration, password recovery, and what each call posts
 * when no server is running. oldLoginModel hands the view model an Application whose resources
 * give that empty string, so the same login call runs the other branch.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import android.content.res.Resources
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecurityViewModelTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    private val model get() = SecurityViewModel(app)

    /** The app as a build with urlNewLogin empty sees it: the old GET login. */
    private val oldLoginModel
        get() = SecurityViewModel(object : Application() {
            init {
                // Without a base context the wrapper has nothing to delegate to, and calls such as
                // getPackageName or getAssets would fail. With it, everything except the
                // overridden resources is the real app's.
                attachBaseContext(app)
            }

            override fun getResources(): Resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                // Only getString(int) is overridden, so only code that reads urlNewLogin through
                // that method sees it as empty; every other string resolves as it does in the app.
                override fun getString(id: Int): String = if (id == R.string.urlNewLogin) "" else super.getString(id)
            }
        })

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun jsonLoginGivesTheUserAndItsTokenPassesTheCheck() {
        server = StubServer.start()
        val user = model.login("marina@example.com", "vento123").answer()!!
        assertEquals(listOf("1", "Marina Souza", "marina@example.com", "tk-marina", "ASSINANTE"),
            listOf(user.id, user.name, user.email, user.token, user.type))
        assertEquals("ADMIN", model.login("pedro", "mar456").answer()!!.type)
        assertNull(model.login("marina@example.com", "errada").answer())
        assertNull(model.login("ninguem@example.com", "vento123").answer())
        assertTrue(model.authLogin(user.token).answer()!!)
        assertFalse(model.authLogin("tk-falso").answer()!!)
    }

    @Test
    fun oldLoginAcceptsPasswordOrSocialEngineAndRefusesOtherwise() {
        server = StubServer.start()
        val user = oldLoginModel.login("marina", "vento123").answer()!!
        assertEquals(listOf("tk-marina", "marina@example.com", "ASSINANTE"), listOf(user.token, user.email, user.type))
        // The three-argument login names a social engine, and with it an empty password is
        // accepted; the last check shows that an empty password alone is refused.
        assertEquals("tk-pedro", oldLoginModel.login("pedro@example.com", "", "google").answer()!!.token)
        assertNull(oldLoginModel.login("marina", "errada").answer())
        assertNull(oldLoginModel.login("marina", "").answer())
    }

    @Test
    fun registrationAddsTheUserOnceAndRecoveryKnowsOnlyUsersEmails() {
        server = StubServer.start()
        assertTrue(model.registerUser("10", "Ana Costa", "ana@example.com", "onda789").answer()!!)
        assertEquals("Ana Costa", model.login("ana@example.com", "onda789").answer()!!.name)
        // The server keeps the registration for the rest of this test, so a second one with the
        // same e-mail is refused, even under another name and password.
        assertFalse(model.registerUser("10", "Outra Ana", "ana@example.com", "x").answer()!!)
        assertTrue(model.sendRecoveryEmail("10", "ana@example.com").answer()!!)
        assertFalse(model.sendRecoveryEmail("10", "ninguem@example.com").answer()!!)
    }

    @Test
    fun withTheServerDownLoginIsNullAndTheOthersFalse() {
        assertNull(model.login("marina@example.com", "vento123").answer())
        assertNull(oldLoginModel.login("marina", "vento123").answer())
        // Unlike login, these three calls post false rather than null when the call fails, so
        // answer gives a value and the !! does not throw.
        assertFalse(model.authLogin("tk-marina").answer()!!)
        assertFalse(model.registerUser("10", "Ana", "ana@example.com", "x").answer()!!)
        assertFalse(model.sendRecoveryEmail("10", "marina@example.com").answer()!!)
    }
}
