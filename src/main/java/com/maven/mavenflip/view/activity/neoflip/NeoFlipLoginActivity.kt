/*
 * Signs the user in with email and password, or through Google or Facebook, and then returns to
 * the caller or opens an edition. onCreate binds the views through setObjects, applies dark-mode
 * styling and calls setup, which attaches every click and focus listener and styles the form. The
 * form path sends email and password to SecurityViewModel.login. The social paths first get an
 * identity from the provider: Google through Credential Manager and finalizeGoogle, Facebook
 * through LoginManager, CallbackManager and a Graph me-request. They then call makeSocialLogin.
 * Every successful path ends in loginSuccess, which saves the user, calls Login and then
 * navigateSuccess, which reads the "ed", "cd" and "pageId" extras of the starting intent.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.util.CountingIdlingResourceSingleton
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.StorageUtils
import com.maven.mavenflip.util.TestUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.viewmodel.SecurityViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NeoFlipLoginActivity : MavenFlipBaseActivity() {

    private var txtEmail : EditText? = null
    private var textPassword : EditText? = null
    private var btnLogin : Button? = null
    private var lblForgotPassword : TextView? = null

    private var lblSignUp : TextView? = null

    private var imgFacebook : ImageView? = null
    private var imgLinkedIn : ImageView? = null
    private var imgGoogle : ImageView? = null

    private var imgTitle : ImageView? = null
    private var imgBack : ImageView? = null

    private var txtErrorEmail : TextView? = null
    private var txtErrorPassword : TextView? = null

    private var progressBar : ProgressBar? = null
    /**
     * The dimming overlay added by showProgress. It is kept here so that hideProgress can remove
     * the same view from the decor view.
     */
    private var viewBack : View? = null

    private var layoutData : ViewGroup? = null

    private var layoutTerms : ViewGroup? = null

    private var layoutMain : ViewGroup? = null

    private var lblForm : TextView? = null
    private var lblUseTerm : TextView? = null
    private var lblPrivacyPolicy : TextView? = null

    private var layoutRegister : ViewGroup? = null

    /**
     * Receives Facebook login results. onActivityResult forwards to it, and each Facebook click
     * registers a callback on it before login starts.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Optional hooks run by the email/password path only: loginSuccess before the user is stored,
     * loginError after the invalid-credentials toast. The social paths never invoke them.
     */
    var loginError : (() -> Unit)? = null
    var loginSuccess : (() -> Unit)? = null

    /**
     * Must run after setContentView, because every later step (dark mode, setup, progress and
     * keyboard handling) reads these fields and silently skips any that are null.
     */
    private fun setObjects() {
        layoutData = findViewById(R.id.layoutData)
        imgFacebook = findViewById(R.id.imgFacebook)
        imgGoogle = findViewById(R.id.imgGoogle)
        imgLinkedIn = findViewById(R.id.imgLinkedIn)
        txtEmail = findViewById(R.id.txtEmail)
        textPassword = findViewById(R.id.txtPassword)
        btnLogin = findViewById(R.id.btnLogin)
        lblForgotPassword = findViewById(R.id.lblForgotPassword)
        lblSignUp = findViewById(R.id.lblSignUp)
        lblUseTerm = findViewById(R.id.lblUseTerm)
        lblPrivacyPolicy = findViewById(R.id.lblPrivacyPolicy)
        imgTitle = findViewById(R.id.imgTitle)
        imgBack = findViewById(R.id.imgBack)
        lblForm = findViewById(R.id.lblForm)
        txtErrorEmail = findViewById(R.id.txtErrorEmail)
        txtErrorPassword = findViewById(R.id.txtErrorPassword)
        progressBar = findViewById(R.id.progressBar)
        layoutTerms = findViewById(R.id.layoutTerms)
        layoutMain = findViewById(R.id.layoutMain)
        layoutRegister = findViewById(R.id.layoutRegister)
    }

    /**
     * Drops every view reference once the activity is destroyed. Later listener or observer code
     * reaching these fields then sees null and skips its work through the ?. calls.
     */
    override fun onDestroy() {
        super.onDestroy()
        layoutData = null
        imgFacebook = null
        imgGoogle = null
        imgLinkedIn = null
        txtEmail = null
        textPassword = null
        btnLogin = null
        lblForgotPassword = null
        lblSignUp = null
        lblUseTerm = null
        lblPrivacyPolicy = null
        imgTitle = null
        imgBack = null
        lblForm = null
        txtErrorEmail = null
        txtErrorPassword = null
        progressBar = null
        layoutTerms = null
        layoutMain = null
        layoutRegister = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_neo_flip_login)

        setObjects()

        // The first call styles the title, toolbar and the whole decor tree, passing the social,
        // form and terms layout ids as a list. The second styles the form label and the back
        // arrow. Both run before setup, which then applies its own dark-mode colors to the form
        // fields.
        DarkModeUtil.setDarkMode(this, emptyList(), imgTitle,null, findViewById(R.id.toolbar), window.decorView as ViewGroup, null, null, listOf(R.id.layoutViaForm, R.id.layoutSocial, R.id.lblUseTerm, R.id.lblPrivacyPolicy))
        DarkModeUtil.setDarkMode(this, listOf(lblForm), listOf(imgBack))

        // Both error labels get the same fixed color here. setup only toggles their visibility,
        // between VISIBLE and INVISIBLE, so the layout keeps its space for them.
        txtErrorEmail?.setTextColor(Color.parseColor("#E34234"))
        txtErrorPassword?.setTextColor(Color.parseColor("#E34234"))

        setup()
    }

    override fun onResume() {
        super.onResume()

        // Closes the screen when the app already reports a logged-in user, for example after
        // returning from registration. Under tests the screen stays open so it can still be
        // driven.
        if ((application as MavenFlipApp).isLogin()) {
            if (!TestUtil.isRunningTest())
                finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("NeoFLipLoginActivity", "onActivityResult $requestCode")
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding is required for the Facebook flow: without it the callback registered in
        // setup would never get onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs on the GlobalScope coroutine started by the Google button, not on the main thread,
     * which is why UI work here is posted with runOnUiThread. Public-key and password credentials
     * are only logged, so the user gets no feedback for them.
     */
    internal fun finalizeGoogle(result: GetCredentialResponse) {
        val credential = result.credential

        when (credential) {
            is PublicKeyCredential -> {
                Log.d("finalizeGoogle", "PublicKeyCredential")
            }
            is PasswordCredential -> {
                Log.d("finalizeGoogle", "PasswordCredential")
            }
            is CustomCredential -> {
                // Only Google ID token credentials are accepted here.
                Log.d("finalizeGoogle", "CustomCredential")

                if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    Log.e("NeoFLipLoginActivity", "Unexpected type of credential")
                    return
                }

                try {
                    // Parses the custom credential's data bundle. The credential's id goes in as
                    // the email argument and its id token as the provider token, and a missing
                    // display name becomes an empty string.
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    val display = googleIdTokenCredential.displayName ?: ""
                    runOnUiThread {
                        makeSocialLogin(display, googleIdTokenCredential.id, "google", googleIdTokenCredential.idToken)
                    }
                    Log.d("finalizeGoogle", googleIdTokenCredential.id)
                } catch (e: GoogleIdTokenParsingException) {
                    runOnUiThread { Toast.makeText(this, "Houve um erro ao fazer o login no Google", Toast.LENGTH_LONG).show() }
                    Log.e("NeoFLipLoginActivity", "Received an invalid google id token response", e)
                }

            }
            else -> {
                // Catch any unrecognized credential type here.
                Log.e("NeoFLipLoginActivity", "Unexpected type of credential")
            }
        }
    }

    /**
     * Shared end of the Google and Facebook paths. The password is always empty, and engine
     * ("google" or "facebook") together with the provider token lets the view model log in without
     * one.
     */
    private fun makeSocialLogin(name: String, email: String, engine: String, token: String) {
        val data = AndroidViewModelFactory.getInstance(this.application).create(SecurityViewModel::class.java).login(
            email,
            "",
            engine,
            token
        )
        // On success the token passed on is the one the server returned in the user, not the
        // provider token. On null only a toast is shown, and no progress overlay or idling counter
        // is involved on this path.
        data.observe(this) { usr -> if (usr != null) {
                loginSuccess(name, email, "", engine, usr.token)
            }
            else {
                Toast.makeText(this,getString(R.string.neoflip_error_login), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Called once from onCreate. It reads the dark-mode state a single time, so the colors set
     * here do not follow a later theme change until the activity is recreated.
     */
    private fun setup() {
        // Tapping the background hides the keyboard. closeKeyboard then moves focus to the terms
        // label, which makes the field focus listeners below show their errors.
        layoutMain?.setOnClickListener {
            closeKeyboard()
        }

        imgGoogle?.setOnClickListener {


            val clientId = resources.getString(R.string.googleClientId)
            // An empty client id only writes a log line, so the Google button then does nothing
            // visible for the user.
            if (clientId.isNotEmpty()) {

                val googleIdOption = GetSignInWithGoogleOption.Builder(clientId).build()
                val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()

                // getCredential is a suspend call that can show the system account picker, so it
                // runs in a coroutine. Cancellation and any other GetCredentialException,
                // including no available account, end in the generic error toast.
                GlobalScope.launch {
                    try {
                        val credentialManager = CredentialManager.create(this@NeoFlipLoginActivity)
                        val result = credentialManager.getCredential(
                            request = request,
                            context = this@NeoFlipLoginActivity,
                        )
                        finalizeGoogle(result)
                    } catch (e: GetCredentialException) {
                        runOnUiThread { Toast.makeText(this@NeoFlipLoginActivity,getString(R.string.neoflip_error_login), Toast.LENGTH_LONG).show()
                            Log.e("NeoFlipLoginActivity", "GetCredentialException::" + e.errorMessage)
                        }
                    }
                }

            } else {
                Log.e("NeoFLipMainActivity", "CHAVE DO GOOGLE NÃO CONFIGURADA")
            }
        }

        // Underlines the whole label, spanning from 0 to its length. The click opens the register
        // screen, whatever value the register URL resource holds.
        lblSignUp?.let {
            val text = SpannableString(getString(R.string.neoflip_register))
            text.setSpan(
                UnderlineSpan(), 0, text.length,
                0
            )
            it.text = text
            it.setOnClickListener {

                startActivity(
                    Intent(this, NeoFlipRegisterActivity::class.java)
                )
            }
        }

        imgFacebook?.setOnClickListener {

            // Each tap registers the callback again on the same manager before starting login.
            // Login asks for the email and public_profile read permissions, and its result returns
            // through onActivityResult.
            LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        Log.d("NeoFlipLoginActivity", "LOGIN SUCCESS")
                        // The me-request asks only for name and email. A missing email, or a null
                        // response object, ends in the error toast, because the backend login is
                        // keyed by email.
                        val request = GraphRequest.newMeRequest(loginResult.accessToken) { obj, _ ->
                            val mail = obj?.optString("email").orEmpty()
                            if (mail.isEmpty()) {
                                Toast.makeText(this@NeoFlipLoginActivity,getString(R.string.neoflip_error_login), Toast.LENGTH_LONG).show()
                            } else {
                                makeSocialLogin(obj!!.optString("name"), mail, "facebook", loginResult.accessToken.token)
                            }
                        }
                        val parameters = Bundle()
                        parameters.putString("fields", "name,email")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {
                        Log.i("NeoFlipLoginActivity", "CANCEL SUCCESS")
                    }

                    override fun onError(exception: FacebookException) {
                        Toast.makeText(this@NeoFlipLoginActivity,getString(R.string.neoflip_error_login), Toast.LENGTH_LONG).show()
                        Log.e("NeoFlipLoginActivity", "LOGIN ERROR " + exception.message )
                    }
                })

            LoginManager.getInstance().logInWithReadPermissions(this, callbackManager, listOf("email", "public_profile"))
        }

        // The button uses the selected bottom-bar color for both fill and stroke, with 8px
        // corners, and white text.
        btnLogin?.let {
            val color = ContextCompat.getColor(this, R.color.neoFlipBottomBarTintColorSelected)
            setBack(it, color, color, 8f)

            it.setTextColor(Color.WHITE)
            it.setOnClickListener {

                val email = txtEmail
                val password = textPassword
                if (email != null && password != null) {
                    var valid = true
                    // Each field is checked after trimming, so input made only of spaces counts as
                    // empty. Both checks always run, so both error labels update on one tap. For
                    // example, empty email and "abc" as password shows only the email error and
                    // sends no request.
                    if (email.text.toString().trim().isEmpty()) {
                        txtErrorEmail?.visibility = View.VISIBLE
                        valid = false
                    } else {
                        txtErrorEmail?.visibility = View.INVISIBLE
                    }
                    if (password.text.toString().trim().isEmpty()) {
                        txtErrorPassword?.visibility = View.VISIBLE
                        valid = false
                    }
                    else {
                        txtErrorPassword?.visibility = View.INVISIBLE
                    }
                    if (valid) {
                        showProgress()

                        val model = AndroidViewModelFactory.getInstance(this.application).create(SecurityViewModel::class.java)
                        // Paired with the decrement at the end of the observer, so test frameworks
                        // wait while the request is pending. Each emission of the LiveData
                        // decrements once.
                        CountingIdlingResourceSingleton.increment()

                        val data = model.login(
                            email.text.toString(),
                            password.text.toString()
                        )
                        data.observe(this) { usr ->
                            if (usr != null) {
                                loginSuccess?.invoke()
                                // The name, email and token come from the returned user, and the
                                // typed password is passed on so loginSuccess can store it. The
                                // progress overlay is not hidden here because navigateSuccess
                                // always finishes the activity.
                                loginSuccess(usr.name, usr.email,
                                    password.text.toString(),
                                    "",
                                    usr.token
                                )
                            } else {
                                hideProgress()
                                closeKeyboard()
                                Toast.makeText(this,getString(R.string.neoflip_user_password_invalid), Toast.LENGTH_LONG).show()
                                loginError?.invoke()
                            }

                            CountingIdlingResourceSingleton.decrement()
                        }
                    }
                }
            }
        }

        val darkMode = DarkModeUtil.isDarkMode(this)

        layoutData?.let {

            // The card behind the form is a fixed dark gray in dark mode and white otherwise, with
            // 16px corners.
            val color = if (darkMode) {
                Color.parseColor("#353535")
                }
            else {
                Color.WHITE
                }
            setBack(it, color, color, 16f)
        }



        // Light-mode defaults for both input fields. Dark mode swaps in a gray fill, white text
        // and a transparent stroke, so the border disappears.
        var colorBack = Color.WHITE
        var colorFore = Color.BLACK
        var colorStroke = Color.parseColor("#dcdcdc")

        if (darkMode) {
            colorBack = Color.parseColor("#5c5c5c")
            colorFore = Color.WHITE
            colorStroke = Color.TRANSPARENT
        }

        txtEmail?.let {
            setBack(it, colorBack, colorStroke, 8f)
            it.setTextColor(colorFore)

            it.setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    // Runs when the field loses focus. The check here is not trimmed, so a value
                    // of only spaces hides the error, but the login button still rejects it.
                    txtErrorEmail?.visibility = if (it.text.isEmpty()) View.VISIBLE else View.INVISIBLE
                }
            }
        }

        textPassword?.let {
            setBack(it, colorBack, colorStroke, 8f)
            it.setTextColor(colorFore)

            it.setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    txtErrorPassword?.visibility = if (it.text.isEmpty()) View.VISIBLE else View.INVISIBLE
                }
            }
        }

        lblPrivacyPolicy?.let {

            it.setOnClickListener {
                loadWeb(getString(R.string.neoFlipPrivacyPolice))
            }
            // The privacy and terms links appear only when the neoFlip flag is true. loadWeb
            // ignores empty URLs, so a visible link with an empty string does nothing.
            it.visibility = if (resources.getBoolean(R.bool.neoFlip)) View.VISIBLE else View.GONE
        }

        lblUseTerm?.let {

            it.setOnClickListener {
                loadWeb(getString(R.string.neoFlipUseTerm))
            }
            it.visibility = if (resources.getBoolean(R.bool.neoFlip)) View.VISIBLE else View.GONE
        }

        // Back reports RESULT_CANCELED to the caller, while navigateSuccess reports RESULT_OK when
        // no edition is requested.
        imgBack?.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        lblForgotPassword?.let {
            val text = SpannableString(getString(R.string.neoflip_forgot_password))
            text.setSpan(
                UnderlineSpan(), 0, text.length,
                0
            )
            it.text = text
            it.setOnClickListener {
                startActivity(
                    Intent(this,NeoFlipForgotPasswordActivity::class.java)
                )
            }
        }

        // Each social button is hidden by its own boolean resource. The click listeners set
        // earlier stay attached but cannot be reached.
        if (!resources.getBoolean(R.bool.neoFlipLoginFacebook)) {
            imgFacebook?.visibility = View.GONE
        }
        if (!resources.getBoolean(R.bool.neoFlipLoginGoogle)) {
            imgGoogle?.visibility = View.GONE
        }
        if (!resources.getBoolean(R.bool.neoFlipLoginLinkedin)) {
            imgLinkedIn?.visibility = View.GONE
        }

        // Only the layout holding the register link reacts to this URL. An empty value hides it.
        val url = resources.getString(R.string.neoFlipUrlCadastro)
        if (url.isEmpty()) {
            layoutRegister?.visibility = View.GONE
        }
    }

    /**
     * Shared end of every login path. It stores email and password (empty for social logins),
     * builds a LoginUser that uses the email both as login and as the fourth field, hands it to
     * Login and then navigates.
     */
    internal fun loginSuccess(name: String, email: String, password: String, engine: String, token: String?) {
        StorageUtils.saveUser(this, email, password)
        Login(
            true, name, password, email,
            LoginUser(
                true, email, token, email, name,"",true,
                true),
            false)
        navigateSuccess()
    }

    private fun loadWeb(uri: String) {
        if (uri.isNotEmpty()) {
            val intent = Intent(this, NeoFlipWebActivity::class.java)
            intent.putExtra("uri", uri)
            startActivity(intent)
        }
    }

    /**
     * Replaces the view's background with a rounded rectangle that has a 1px stroke. The corner
     * radius is in pixels, not dp, so the same value looks smaller on dense screens.
     */
    private fun setBack(view: View, colorBack: Int, colorStroke: Int, corner: Float) {
        val shape = GradientDrawable()
        shape.setColor(colorBack)
        shape.cornerRadius = corner
        shape.setStroke(1, colorStroke)
        view.background = shape
    }

    internal fun hideProgress() {

        // fecha dialog
        progressBar?.let {

            it.visibility = View.GONE
            val root = window.decorView as ViewGroup
            // Removes the dim overlay created by showProgress. It is reached only on a failed form
            // login, since success finishes the activity.
            root.removeView(viewBack)
        }
    }

    private fun showProgress() {

        // abre o dialog
        progressBar?.let {
            it.visibility = View.VISIBLE

            it.bringToFront()

            val root = window.decorView as ViewGroup

            val view = View(this)
            view.setBackgroundColor(Color.BLACK)
            viewBack = view
            view.alpha = 0.3f
            // Inserts a black view at 30% alpha as child 1 of the decor view and brings it and the
            // spinner to the front. This dims the screen and takes the touches that would
            // otherwise reach the form during the request.
            root.addView(view, 1)

            view.bringToFront()
        }
    }

    private fun navigateSuccess() {

        // vai para a edição ou fecha o login

        val ed = intent.getStringExtra("ed");
        val cd = intent.getStringExtra("cd") ?: ""
        val pageId = intent.getIntExtra("pageId", 0);

        // Without an "ed" extra the caller gets RESULT_OK. Otherwise this screen finishes and the
        // edition opens with "cd", which defaults to "".
        if (ed.isNullOrEmpty()) {
            setResult(RESULT_OK)
            finish()
        }
        else {

            finish()
            // A pageId of 0, the default when the extra is absent, becomes null, so no page is
            // forwarded. A value such as 5 reaches the edition as pageId 5.
            openEdition(cd, ed, if (pageId == 0) null else pageId)
        }
    }

    /**
     * Builds the extras in the same keys that navigateSuccess reads. "pageId" is left out entirely
     * when null rather than stored as 0.
     */
    private fun openEdition(cd: String, ed: String, pageId: Int?) {

        val intent = Intent(this, NeoFlipHarpersEditionActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ed", ed)
        bundle.putString("cd", cd)
        if (pageId != null)
            bundle.putInt("pageId", pageId)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Hides the soft keyboard using the focused view's window token, then always moves focus to
     * the terms label. Moving focus off a text field fires its focus listener, which shows that
     * field's error when it is empty.
     */
    internal fun closeKeyboard(){

        if (this.currentFocus != null){
            val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }
        lblUseTerm?.requestFocus()
    }
}
