/*
 * Drives the account screens against StubServer: registration, forgotten password, sign-in by CPF,
 * the club screen and its offer pages. Before each test the server is started and publication 10
 * is stored, which the screens need before they post. The helpers fill a form's fields by id,
 * press its button and return the screen, so a test can check field errors, toasts, dialogs or
 * whether the screen finishes. toast waits until any toast exists, so ShadowToast is reset first
 * wherever an earlier toast could answer.
 */
package com.maven.mavenflip.account

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.db.DatabaseHelper
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipForgotPasswordActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipRegisterActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipWebActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import com.maven.mavenflip.waitFor
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp

    @Before
    fun start() {
        server = StubServer.start()
        // Without a stored publication the requests fail; one test deletes it to check that
        // failure.
        app.datasourceWrite.savePublish(Publish().apply { cd = "10" })
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * setText fills the field as typing would, without firing any editor action.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the latest toast once one was shown; waitFor fails after its default 10 seconds if
     * none appears.
     */
    private fun toast(): String? {
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun register(email: String, password: String, confirm: String, agree: Boolean): NeoFlipRegisterActivity {
        // Resetting here makes toast() see only this registration's toast.
        ShadowToast.reset()
        val screen = Robolectric.buildActivity(NeoFlipRegisterActivity::class.java).setup().get()
        screen.type(R.id.txtName, "Ana Costa")
        screen.type(R.id.txtEmail, email)
        screen.type(R.id.txtPassword, password)
        screen.type(R.id.txtConfirmPassword, confirm)
        screen.findViewById<CheckBox>(R.id.chkBoxAgreeTerms).isChecked = agree
        // The click runs the form checks and, only when they pass, the request to the server.
        screen.findViewById<View>(R.id.btnRegister).performClick()
        return screen
    }

    @Test
    fun registeringLogsTheNewUserInAndThanks() {
        val screen = register("ana@example.com", "onda789", "onda789", true)
        // The thanks dialog appears only after success; by then the user is logged in and the
        // email is stored as EMAIL, and its neutral button finishes the screen.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(app.isLogin)
        assertEquals("ana@example.com", app.datasourceReadonly.getConfig("EMAIL"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { screen.isFinishing }
    }

    @Test
    fun registeringChecksTheFormTermsAndAKnownEmail() {
        // A mismatched confirmation and an address without a domain are caught on the screen as
        // field errors, so no toast is awaited for them.
        val mismatch = register("ana@example.com", "onda789", "onda788", true)
        assertTrue(mismatch.shown(R.id.txtErrorConfirmPassword))
        assertEquals(app.getString(R.string.neoflip_confirm_password_check_error), mismatch.text(R.id.txtErrorConfirmPassword))
        val malformed = register("ana@", "onda789", "onda789", true)
        assertTrue(malformed.shown(R.id.txtErrorEmail))
        // With the terms unchecked only a toast is shown.
        register("ana@example.com", "onda789", "onda789", false)
        assertEquals(app.getString(R.string.neoflip_should_agree_terms), toast())
        register("marina@example.com", "onda789", "onda789", true)
        // The server refuses this address, so post_error is shown and the user stays logged out.
        assertEquals(app.getString(R.string.neoflip_post_error), toast())
        assertFalse(app.isLogin)
    }

    @Test
    fun aGoogleCredentialThatCannotBeReadIsToldOnTheRegisterScreen() {
        val screen = Robolectric.buildActivity(NeoFlipRegisterActivity::class.java).setup().get()
        // A custom credential of the Google ID token type with an empty Bundle cannot be read as a
        // GoogleIdTokenCredential.
        val bad = GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle()))
        // finalizeGoogle runs on a single worker thread, and get() blocks until it returns,
        // rethrowing any exception it threw.
        Executors.newSingleThreadExecutor().submit { screen.finalizeGoogle(bad) }.get()
        assertEquals(app.getString(R.string.neoflip2_error_service), toast())
    }

    private fun forgot(email: String): NeoFlipForgotPasswordActivity {
        val screen = Robolectric.buildActivity(NeoFlipForgotPasswordActivity::class.java).setup().get()
        screen.type(R.id.txtEmail, email)
        screen.findViewById<View>(R.id.btnSend).performClick()
        return screen
    }

    @Test
    fun aNewPasswordIsSentOnlyToAKnownWellFormedEmail() {
        // With no publication stored the request fails, and the screen goes back to idle with its
        // button enabled and the progress bar hidden.
        DatabaseHelper(app).writableDatabase.delete(DatabaseHelper.TABLE_PUBLISHS, null, null)
        val noPublication = forgot("marina@example.com")
        assertEquals(app.getString(R.string.neoflip_post_error), toast())
        assertTrue(noPublication.findViewById<View>(R.id.btnSend).isEnabled && !noPublication.shown(R.id.progressBar))
        app.datasourceWrite.savePublish(Publish().apply { cd = "10" })
        ShadowToast.reset()
        // A malformed address shows txtError without any request.
        assertTrue(forgot("marina@").shown(R.id.txtError))
        val unknown = forgot("ninguem@example.com")
        assertEquals(app.getString(R.string.neoflip_post_error), toast())
        // the address can be corrected and sent again
        assertTrue(unknown.findViewById<View>(R.id.txtEmail).isEnabled && unknown.findViewById<View>(R.id.btnSend).isEnabled)
        val known = forgot("marina@example.com")
        // A known address shows a message dialog, and its back-to-login link finishes the screen.
        waitFor { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lblBackLoginFromMessage).performClick()
        assertTrue(known.isFinishing)
    }

    private fun loginByCpf(cpf: String): NeoFlipNDLoginCpfActivity {
        val screen = Robolectric.buildActivity(NeoFlipNDLoginCpfActivity::class.java).setup().get()
        screen.type(R.id.txtCpf, cpf)
        screen.findViewById<View>(R.id.btnLogin).performClick()
        // The login button is enabled again once the request has ended, whether it succeeded or
        // failed.
        waitFor { screen.findViewById<View>(R.id.btnLogin).isEnabled }
        return screen
    }

    @Test
    fun aSubscriberSignsInWithAKnownCpfOnly() {
        // An unknown CPF shows a field error and leaves the user logged out.
        assertTrue(loginByCpf("11111111111").shown(R.id.txtError))
        assertFalse(app.isLogin)
        val known = loginByCpf("12345678909")
        assertTrue(known.isFinishing)
        // A known CPF finishes the screen with RESULT_OK, logs the user in and stores the CPF as
        // EMAIL.
        assertEquals(Activity.RESULT_OK, shadowOf(known).resultCode)
        assertTrue(app.isLogin)
        assertEquals("12345678909", app.datasourceReadonly.getConfig("EMAIL"))
    }

    @Test
    fun theClubShowsTheSubscriberAndItsOffersFoundByTitle() {
        // logged out: the offers and the login link, no subscriber
        val out = Robolectric.buildActivity(NeoFlipClubActivity::class.java).setup().get()
        // The hidden progress bar marks the end of loading; logged out, all 3 offers and the login
        // link show and the name stays empty.
        waitFor { !out.shown(R.id.progressBar) }
        assertEquals(3, out.findViewById<RecyclerView>(R.id.recyclerClub).adapter!!.itemCount)
        assertTrue(out.shown(R.id.txtLoginLink))
        assertEquals("", out.text(R.id.txtName))

        loginByCpf("12345678909")
        val club = Robolectric.buildActivity(NeoFlipClubActivity::class.java).setup().get()
        waitFor { !club.shown(R.id.progressBar) }
        // After signing in, the club shows the member's name and the CPF used to log in.
        assertEquals(listOf("Ana Souza", "12345678909"), listOf(club.text(R.id.txtName), club.text(R.id.txtCpf)))
        val grid = club.findViewById<RecyclerView>(R.id.recyclerClub)
        assertEquals(3, grid.adapter!!.itemCount)

        club.type(R.id.txtSearch, "vela")
        // The search runs on the IME search action, not while typing, and leaves one offer.
        club.findViewById<EditText>(R.id.txtSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { grid.adapter!!.itemCount == 1 }
        // A holder is created and bound by hand for position 0, so the click goes through the
        // adapter's binding of the one filtered offer.
        val holder = grid.adapter!!.createViewHolder(FrameLayout(club), 0)
        grid.adapter!!.bindViewHolder(holder, 0)
        holder.itemView.performClick()
        val page = shadowOf(club).nextStartedActivity
        assertEquals(NeoFlipWebActivity::class.java.name, page.component!!.className)
        // The offer opens NeoFlipWebActivity with the offer's address under the uri extra.
        assertEquals("http://localhost:8089/clube/ofertas/3", page.getStringExtra("uri"))
        val web = Robolectric.buildActivity(NeoFlipWebActivity::class.java, page).setup().get()
        // The web screen takes its title from the offer and has an action bar.
        assertEquals("Escola de vela: 20% de desconto", web.title)
        assertNotNull(web.supportActionBar)
    }
}
