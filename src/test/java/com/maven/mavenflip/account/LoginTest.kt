/*
 * Drives the login screen under Robolectric against a local stub server. It covers the e-mail and
 * password form, Google and Facebook sign-in, opening a requested edition after login, logout, and
 * the terms and privacy links. Each test builds a fresh NeoFlipLoginActivity through launch and
 * acts on its views. It then checks the application's login flag and the configuration values in
 * its read-only datasource. Sign-in answers arrive asynchronously, so assertions come after
 * waitFor on the screen finishing, a toast appearing or the login flag turning on.
 */
package com.maven.mavenflip.account

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import com.facebook.internal.FacebookInitProvider
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.StorageUtils
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipWebActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.waitFor
import com.maven.stub.FacebookStandIn
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Set in startServer and stopped in stopServer. It is nullable so the teardown's safe call
     * does not throw if StubServer.start failed and left it unset.
     */
    private var server: StubServer? = null
    /**
     * Read on every access from Robolectric's current application, so it is the instance of the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp

    @Before
    fun startServer() {
        server = StubServer.start()
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * setup takes the activity through create, start and resume, so its views can be found at
     * once. The intent's extras become the screen's launch intent, and by default that intent is
     * empty.
     */
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(NeoFlipLoginActivity::class.java, intent).setup().get()

    /**
     * Fills both fields and taps the login button. It does not wait for the check or the request
     * the tap starts, so callers wait themselves.
     */
    private fun NeoFlipLoginActivity.submit(email: String, password: String) {
        findViewById<EditText>(R.id.txtEmail).setText(email)
        findViewById<EditText>(R.id.txtPassword).setText(password)
        findViewById<View>(R.id.btnLogin).performClick()
    }

    /**
     * Waits for the screen to finish, then requires the login flag and the given e-mail under both
     * the EMAIL and USER configuration keys.
     */
    private fun assertLoggedIn(login: Activity, email: String) {
        waitFor { login.isFinishing }
        assertTrue(app.isLogin)
        assertEquals(email, app.datasourceReadonly.getConfig("EMAIL"))
        assertEquals(email, app.datasourceReadonly.getConfig("USER"))
    }

    @Test
    fun emailAndPasswordLogTheUserInAndCloseTheScreen() {
        val login = launch()
        login.submit("marina@example.com", "vento123")
        assertLoggedIn(login, "marina@example.com")
        // RESULT_OK is what the caller of the screen receives. The stored name and the first saved
        // user come from the stub server's answer for this account.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("Marina Souza", app.datasourceReadonly.getConfig("NAME"))
        assertEquals("marina@example.com", StorageUtils.getUser(app)[0])
    }

    @Test
    fun emptyFieldsAskForThemAndAWrongPasswordIsRefused() {
        val login = launch()
        // A single space for the e-mail counts as empty, just as the empty password does, so both
        // error labels show.
        login.submit(" ", "")
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.txtErrorEmail).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.txtErrorPassword).visibility)
        login.submit("marina@example.com", "errada")
        // With an e-mail filled in, its error label goes back to INVISIBLE. The wrong password is
        // refused with the invalid-password toast, and the screen stays open and logged out.
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.txtErrorEmail).visibility)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.neoflip_user_password_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(app.isLogin)
        assertFalse(login.isFinishing)
    }

    @Test
    fun aLoginAskedForAnEditionOpensItAtThePage() {
        // The extras ed, cd and pageId ask for an edition. After login the screen starts the
        // edition reader with all three, instead of only closing.
        val intent = Intent().putExtra("ed", "202").putExtra("cd", "10").putExtra("pageId", 20202)
        val login = launch(intent)
        login.submit("pedro", "mar456")
        waitFor { login.isFinishing }
        val reader = shadowOf(login).nextStartedActivity
        assertEquals(NeoFlipHarpersEditionActivity::class.java.name, reader.component!!.className)
        assertEquals(listOf("202", "10", 20202), listOf(reader.getStringExtra("ed"), reader.getStringExtra("cd"), reader.getIntExtra("pageId", 0)))
    }

    @Test
    fun googleSignsInWithTheDevicesAccountWhenTheServerKnowsIt() {
        // No framework Credential Manager (as up to Android 13): androidx.credentials uses the
        // provider the manifest names.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val accounts = AccountManager.get(app)
        // The stub server does not know this account, so Google sign-in ends with the generic
        // login error toast and no login.
        accounts.addAccountExplicitly(Account("desconhecido@example.com", "com.google"), null, null)
        val refused = launch()
        refused.findViewById<View>(R.id.imgGoogle).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.neoflip_error_login), ShadowToast.getTextOfLatestToast())
        assertFalse(app.isLogin)

        // The unknown account is the only one on the device, so index 0 removes it. The next
        // sign-in then offers only the known account, whose token from the server is stored under
        // TOKEN.
        accounts.removeAccountExplicitly(accounts.accounts[0])
        accounts.addAccountExplicitly(Account("pedro@example.com", "com.google"), null, null)
        val login = launch()
        login.findViewById<View>(R.id.imgGoogle).performClick()
        assertLoggedIn(login, "pedro@example.com")
        assertEquals("tk-pedro", app.datasourceReadonly.getConfig("TOKEN"))
    }

    @Test
    fun aGoogleCredentialThatCannotBeReadIsToldOnTheScreen() {
        val login = launch()
        // A Google ID token credential built with an empty Bundle carries none of the token's
        // data, so finalizeGoogle cannot read it.
        val bad = GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle()))
        // Calls finalizeGoogle on a worker thread and blocks until it returns. The toast is then
        // awaited, since it may be posted after the call ends.
        Executors.newSingleThreadExecutor().submit { login.finalizeGoogle(bad) }.get()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Houve um erro ao fazer o login no Google", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun facebookSignsInTheAccountItsGraphGivesWhenTheServerKnowsIt() {
        // Android creates the manifest's providers as the app starts; Robolectric leaves it to us.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "br.com.nautica.FacebookInitProvider")
        val login = launch()
        // an account that gives no e-mail, one the server does not know, then a known one
        for (email in listOf("", "rui@example.com", "marina@example.com")) {
            // Cleared each round so the toast that is checked belongs to this round's attempt.
            ShadowToast.reset()
            login.findViewById<View>(R.id.imgFacebook).performClick()
            // The Facebook button starts FacebookActivity for a result. FacebookStandIn builds
            // that result with the round's e-mail, and receiveResult hands it back to the same
            // login screen.
            val facebook = shadowOf(login).nextStartedActivityForResult.intent
            assertEquals("com.facebook.FacebookActivity", facebook.component!!.className)
            shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, FacebookStandIn.loginResult(facebook, email))
            // The account with no e-mail and the one the server does not know both end with the
            // login error. Only the last round logs in, which is what the checks after the loop
            // rely on.
            if (email != "marina@example.com") {
                waitFor { ShadowToast.getTextOfLatestToast() != null }
                assertEquals(app.getString(R.string.neoflip_error_login), ShadowToast.getTextOfLatestToast())
                assertFalse(app.isLogin)
            }
        }
        assertLoggedIn(login, "marina@example.com")
        assertEquals("Marina Souza", app.datasourceReadonly.getConfig("NAME"))
        assertEquals("tk-marina", app.datasourceReadonly.getConfig("TOKEN"))
    }

    @Test
    fun logoutClearsTheLoginAtOnceAndAtTheNextStart() {
        val login = launch()
        login.submit("marina@example.com", "vento123")
        waitFor { app.isLogin }
        // Running onCreate again acts as the app's next start, and the login is still on
        // afterwards.
        app.onCreate()
        assertTrue(app.isLogin)
        // openLogout clears the flag and the stored e-mail at once. The second onCreate shows the
        // cleared login is what the next start reads.
        login.openLogout(null)
        assertFalse(app.isLogin)
        assertNull(app.datasourceReadonly.getConfig("EMAIL"))
        app.onCreate()
        assertFalse(app.isLogin)
    }

    @Test
    fun termsAndPrivacyOpenInTheWebScreen() {
        val login = launch()
        // Pairs each link label with the string resource holding the URL it should open.
        for ((label, url) in listOf(R.id.lblUseTerm to R.string.neoFlipUseTerm, R.id.lblPrivacyPolicy to R.string.neoFlipPrivacyPolice)) {
            login.findViewById<View>(label).performClick()
            val page = shadowOf(login).nextStartedActivity
            // Builds the web screen from the intent the label started. Its WebView is read as the
            // first child of the content view, and its last loaded URL must equal that string.
            val web = Robolectric.buildActivity(NeoFlipWebActivity::class.java, page).setup().get()
            val view = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals(app.getString(url), shadowOf(view).lastLoadedUrl)
        }
    }
}
