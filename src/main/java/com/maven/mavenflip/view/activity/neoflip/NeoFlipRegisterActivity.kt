/*
 * Runs the account sign-up screen. It collects a name, email, password and confirmation, validates
 * them, registers the user through SecurityViewModel against the first publish record, then logs
 * in automatically and stores the credentials. onCreate binds the views in setObjects, wires the
 * listeners in setup, then applies the dark-mode colours, and onDestroy clears the view
 * references. The Google button fetches a credential through CredentialManager on a background
 * coroutine, and finalizeGoogle and fillSocial only prefill the name and email fields, so the user
 * still has to press register. The registration and login results arrive as LiveData observed with
 * this activity as lifecycle owner.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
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
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.ViewModelProvider

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.StorageUtils
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.viewmodel.SecurityViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NeoFlipRegisterActivity : MavenFlipBaseActivity() {

    /**
     * The card container that setDarkMode gives a rounded background with a 16f radius, in a
     * colour that depends on the mode.
     */
    private var layoutData: ViewGroup? = null

    private var imgFacebook: ImageView? = null
    private var imgGoogle: ImageView? = null
    private var imgLinkedIn: ImageView? = null

    /**
     * Each view field is nullable because it is only assigned in setObjects after the layout is
     * inflated and is set back to null in onDestroy.
     */
    private var txtEmail: EditText? = null
    private var txtPassword: EditText? = null
    private var btnRegister: Button? = null

    private var lblForgotPassword: TextView? = null
    private var lblSignUp: TextView? = null
    private var lblUseTerm: TextView? = null
    private var lblPrivacyPolicy: TextView? = null

    private var imgTitle: ImageView? = null
    private var imgBack: ImageView? = null

    private var lblForm: TextView? = null

    private var txtErrorEmail: TextView? = null
    private var txtErrorPassword: TextView? = null

    private var progressBar: ProgressBar? = null

    private var txtName: EditText? = null
    private var txtConfirmPassword: EditText? = null

    private var txtErrorName: TextView? = null
    private var txtErrorConfirmPassword: TextView? = null

    private var txtPrivacyPolicy: TextView? = null
    private var txtUseTerms: TextView? = null
    private var chkBoxAgreeTerms: CheckBox? = null

    private var txtAgreeTerms2: TextView? = null
    private var txtAgreeTerms: TextView? = null

    private var layoutMain: ViewGroup? = null

    /**
     * Must run after setContentView, since findViewById searches the inflated layout; every other
     * method reads these fields, and their safe calls silently skip any that are still null.
     */
    private fun setObjects() {
        layoutData = findViewById(R.id.layoutData)

        imgFacebook = findViewById(R.id.imgFacebook)
        imgGoogle = findViewById(R.id.imgGoogle)
        imgLinkedIn = findViewById(R.id.imgLinkedIn)

        txtEmail = findViewById(R.id.txtEmail)
        txtPassword = findViewById(R.id.txtPassword)
        btnRegister = findViewById(R.id.btnRegister)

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

        txtName = findViewById(R.id.txtName)
        txtConfirmPassword = findViewById(R.id.txtConfirmPassword)

        txtErrorName = findViewById(R.id.txtErrorName)
        txtErrorConfirmPassword = findViewById(R.id.txtErrorConfirmPassword)

        txtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy)
        txtUseTerms = findViewById(R.id.txtUseTerms)
        chkBoxAgreeTerms = findViewById(R.id.chkBoxAgreeTerms)

        txtAgreeTerms = findViewById(R.id.txtAgreeTerms)
        txtAgreeTerms2 = findViewById(R.id.txtAgreeTerms2)

        layoutMain = findViewById(R.id.layoutMain)
    }

    /**
     * Clears every field that setObjects assigned, so any later safe-call use of them does
     * nothing.
     */
    override fun onDestroy() {
        super.onDestroy()

        layoutData = null

        imgFacebook = null
        imgGoogle = null
        imgLinkedIn = null

        txtEmail = null
        txtPassword = null
        btnRegister = null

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

        txtName = null
        txtConfirmPassword = null

        txtErrorName = null
        txtErrorConfirmPassword = null

        txtPrivacyPolicy = null
        txtUseTerms = null
        chkBoxAgreeTerms = null

        txtAgreeTerms2 = null
        txtAgreeTerms = null

        layoutMain = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_register)

        // setup and both dark-mode passes depend on the fields bound here, so setObjects has to
        // come first.
        setObjects()
        setup()

        // The first pass receives the whole window decor view and a list of layout ids passed as
        // lstForceLightView; the second pass covers specific labels and the back arrow.
        DarkModeUtil.setDarkMode(this,
            lstViews = emptyList(),
            imgView = imgTitle,
            viewForeground = findViewById(R.id.toolbar),
            view = window.decorView as ViewGroup,
            lstForceLightView = listOf(R.id.layoutViaForm, R.id.layoutSocial, R.id.lblUseTerm, R.id.lblPrivacyPolicy, R.id.layoutAgreeTerms)
        )

        DarkModeUtil.setDarkMode(this,
            lstTxtViews = listOf(
                lblForm,
                txtAgreeTerms,
                txtAgreeTerms2
            ),
            lstImgViews = listOf(
                imgBack
            )
        )

        // Runs after both DarkModeUtil passes, so its explicit colours for inputs, errors, links
        // and the button are applied last.
        setDarkMode()
    }

    private fun closeKeyboard() {
        // If nothing currently has focus, no keyboard is hidden; flag 0 passes no extra hide
        // options.
        currentFocus?.let { view ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /* Garantia para perder o foco */
        lblUseTerm?.requestFocus()
    }

    /**
     * Only attaches listeners and styling; it does no network work until one of the buttons is
     * tapped.
     */
    private fun setup() {
        layoutMain?.setOnClickListener {
            closeKeyboard()
        }

        // The sign-up label on this screen leads back to the login activity instead of signing up.
        lblSignUp?.setOnClickListener {
            backToLogin()
        }

        /* Termo de uso */
        txtUseTerms?.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        /* Politica de privacidade */
        txtPrivacyPolicy?.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        /* Cadastrar-se */
        lblSignUp?.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        imgBack?.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        // Boolean resources turn each social provider on or off; a hidden image keeps its listener
        // but cannot be tapped.
        if (!resources.getBoolean(R.bool.neoFlipLoginFacebook)) {
            imgFacebook?.visibility = View.GONE
        }

        if (!resources.getBoolean(R.bool.neoFlipLoginGoogle)) {
            imgGoogle?.visibility = View.GONE
        }

        if (!resources.getBoolean(R.bool.neoFlipLoginLinkedin)) {
            imgLinkedIn?.visibility = View.GONE
        }

        imgGoogle?.setOnClickListener {
            // Inside this click lambda, this is the activity, which is captured so the coroutine
            // can use it as the credential context.
            val activity = this
            val clientId = resources.getString(R.string.googleClientId)

            // An empty client id only writes an error log, and nothing is shown to the user.
            if (clientId.isNotEmpty()) {
                val signInWithGoogleOption = GetSignInWithGoogleOption
                    .Builder(clientId)
                    .build()

                val request: GetCredentialRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(signInWithGoogleOption)
                    .build()

                // GlobalScope.launch runs on the default dispatcher, so getCredential and
                // finalizeGoogle run off the main thread, and the UI work has to be posted back
                // with runOnUiThread.
                GlobalScope.launch {
                    try {
                        val credentialManager = CredentialManager.create(activity)

                        val result = credentialManager.getCredential(
                            request = request,
                            context = activity,
                        )

                        activity.finalizeGoogle(result)
                    } catch (e: GetCredentialException) {
                        // A Toast must be shown from the main thread, which this coroutine is not
                        // on.
                        runOnUiThread {
                            Toast.makeText(activity, getString(R.string.neoflip_error_login), Toast.LENGTH_LONG).show()
                            Log.e("NeoFlipLoginActivity", "GetCredentialException::"+e.errorMessage)
                        }
                    }
                }
            } else {
                Log.e("NeoFLipMainActivity", "CHAVE DO GOOGLE NÃO CONFIGURADA")
            }
        }

        btnRegister?.setOnClickListener {
            val activity = this
            // The !! reads require setObjects to have found all four inputs. All values are
            // trimmed, so "  abc " is checked and sent as "abc".
            val name = txtName!!.text.toString().trim()
            val user = txtEmail!!.text.toString().trim()
            val password = txtPassword!!.text.toString().trim()
            val confirmPassword = txtConfirmPassword!!.text.toString().trim()

            // Each check below updates only its own error label and does not return early, so
            // every failing field shows its message at the same time.
            var acceptFields = true

            if (name.isEmpty()) {
                txtErrorName?.let {
                    it.visibility = View.VISIBLE
                }

                txtErrorName?.let {
                    it.text = activity.getString(R.string.neoflip_field_rquired)
                }

                acceptFields = false
            } else {
                txtErrorName?.let {
                    it.visibility = View.INVISIBLE
                }
            }

            // A non-empty but malformed address such as "foo" gets the same required-field message
            // as an empty one.
            if (!isValidEmail(user)) {
                txtErrorEmail?.let {
                    it.visibility = View.VISIBLE
                }

                txtErrorEmail?.let {
                    it.text = activity.getString(R.string.neoflip_field_rquired)
                }

                acceptFields = false
            } else {
                txtErrorEmail?.let {
                    it.visibility = View.INVISIBLE
                }
            }

            if (password.isEmpty()) {
                txtErrorPassword?.let {
                    it.visibility = View.VISIBLE
                }

                txtErrorPassword?.let {
                    it.text = activity.getString(R.string.neoflip_field_rquired)
                }

                acceptFields = false
            } else {
                txtErrorPassword?.let {
                    it.visibility = View.INVISIBLE
                }
            }

            if (confirmPassword.isEmpty()) {
                txtErrorConfirmPassword?.let {
                    it.visibility = View.VISIBLE
                }

                txtErrorConfirmPassword?.let {
                    it.text = activity.getString(R.string.neoflip_field_rquired)
                }

                acceptFields = false
            } else {
                txtErrorConfirmPassword?.let {
                    it.visibility = View.INVISIBLE
                }
            }

            // The match check only runs when all four fields passed, so it cannot replace a
            // required-field message. For example, "abc" against "abd" sets the confirm label to
            // the mismatch text.
            if (acceptFields && confirmPassword != password) {
                txtErrorConfirmPassword?.let {
                    it.visibility = View.VISIBLE
                }

                txtErrorConfirmPassword?.let {
                    it.text = activity.getString(R.string.neoflip_confirm_password_check_error)
                }

                acceptFields = false
            }

            // The terms checkbox is only checked after the fields are valid. If the layout has no
            // checkbox, this check is skipped.
            if (acceptFields) {
                val checkBoxAgreeTerms = chkBoxAgreeTerms

                if (checkBoxAgreeTerms != null && !checkBoxAgreeTerms.isChecked) {
                    Toast.makeText(activity, activity.getString(R.string.neoflip_should_agree_terms), Toast.LENGTH_LONG).show()
                    acceptFields = false
                }
            }

            if (acceptFields) {
                // AndroidViewModelFactory.create builds a new SecurityViewModel on every tap
                // instead of reusing a scoped one.
                val securityViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application).create(SecurityViewModel::class.java)
                val datasource = (activity.application as MavenFlipApp).datasourceWrite

                val lstPublish = datasource.allPublish

                // Registration is tied to the cd of the first publish record. With an empty list,
                // only a console line is printed and the user sees nothing.
                if (lstPublish.size > 0) {
                    val publish = lstPublish[0]

                    val resultRegister = securityViewModel.registerUser(publish.cd!!, name, user, password)
                    // Observing with the activity as owner delivers the result on the main thread
                    // while the activity is started, which lets the callbacks below touch views
                    // and show dialogs.
                    resultRegister.observe(activity) { success ->
                        if (success) {
                            // Login is only attempted after registration reports success, using
                            // the same trimmed email and password.
                            val liveDataResultLogin = securityViewModel.login(user, password)

                            liveDataResultLogin.observe(activity) { userResult ->
                                if (userResult != null) {
                                    // The engine argument is passed as an empty string, and the
                                    // token comes from the login result.
                                    activity.loginSuccess(name, user, password, "", userResult.token)

                                    // Dismissing through the neutral button also finishes this
                                    // activity, so the user leaves the sign-up screen only after
                                    // seeing the confirmation.
                                    val builderMessage = AlertDialog.Builder(activity).create()
                                    builderMessage.setMessage("Cadastro realizado com sucesso.")
                                    builderMessage.setButton(AlertDialog.BUTTON_NEUTRAL, "Voltar") { dialog, _ ->
                                        dialog.dismiss()
                                        activity.finish()
                                    }
                                    builderMessage.show()
                                } else {
                                    Toast.makeText(activity, "Não foi possível fazer o login automático", Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.neoflip_post_error), Toast.LENGTH_LONG).show()
                        }
                    }


                } else {
                    println("Erro Catastrofico")
                }
            }
        }
    }

    /**
     * Stores the email and password through StorageUtils first, then calls Login with a LoginUser
     * built from the email (in two argument positions), the token and the name.
     */
    fun loginSuccess(name: String, email: String, password: String, engine: String, token: String) {
        StorageUtils.saveUser(this, email, password)
        Login(true, name, password, email, LoginUser(true, email, token, email, name, "", true, true), false)
    }

    /**
     * Called from the background coroutine. It accepts only a CustomCredential whose type is the
     * Google ID token type, and any other credential is only logged.
     */
    fun finalizeGoogle(result: GetCredentialResponse) {
        val credential = result.credential

        when (credential) {
            is CustomCredential -> {
                Log.d("finalizeGoogle", "CustomCredential")
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        // createFrom throws GoogleIdTokenParsingException when the credential data
                        // cannot be read as a Google ID token, and that case goes to the catch
                        // below.
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)

                        runOnUiThread {
                            // A missing display name or bundle value becomes an empty string,
                            // which then leaves that field blank in fillSocial.
                            fillSocial(googleIdTokenCredential.displayName?:"", googleIdTokenCredential.data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")?:"")
                            Log.d("finalizeGoogle", googleIdTokenCredential.id)
                        }
                    } catch (e: GoogleIdTokenParsingException) {
                        // Like the success path, the Toast is posted to the main thread.
                        runOnUiThread { Toast.makeText(this, getString(R.string.neoflip2_error_service), Toast.LENGTH_LONG).show() }
                    }
                } else {
                    Log.e("NeoFLipLoginActivity", "Unexpected type of credential")
                }
            }

            else -> {
                Log.e("NeoFLipLoginActivity", "Unexpected type of credential")
            }
        }
    }

    /**
     * Overwrites whatever the user already typed in the name and email fields; the password fields
     * are left untouched.
     */
    private fun fillSocial(name: String, email: String) {
        txtName?.let {
            it.setText(name)
        }

        txtEmail?.let {
            it.setText(email)
        }
    }

    private fun backToLogin() {
        val intent = Intent(this, NeoFlipLoginActivity::class.java)
        // With SINGLE_TOP, a login activity already on top of the stack is reused instead of
        // stacked again. This activity is not finished and stays behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    private fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    /**
     * Picks the fill, text and stroke colours from the current mode. In dark mode the inputs get a
     * grey fill with a transparent stroke, and in light mode a white fill with a light grey
     * stroke.
     */
    private fun setDarkMode() {
        val isDarkMode = DarkModeUtil.isDarkMode(this)

        val inputFillColor = if (isDarkMode) {
            Color.parseColor("#5c5c5c")
        } else {
            Color.WHITE
        }

        val textColor = if (isDarkMode) {
            Color.WHITE
        } else {
            Color.BLACK
        }

        val strokeInput = if (isDarkMode) {
            Color.TRANSPARENT
        } else {
            Color.parseColor("#dcdcdc")
        }

        txtEmail?.let {
            setBack(it, inputFillColor, strokeInput, 8f)
            it.setTextColor(textColor)
        }

        txtName?.let {
            setBack(it, inputFillColor, strokeInput, 8f)
            it.setTextColor(textColor)
        }

        txtConfirmPassword?.let {
            setBack(it, inputFillColor, strokeInput, 8f)
            it.setTextColor(textColor)
        }

        txtPassword?.let {
            setBack(it, inputFillColor, strokeInput, 8f)
            it.setTextColor(textColor)
        }

        // The error and link colours are the same in both modes.
        val errorColor = Color.parseColor("#E34234")

        txtErrorEmail?.let {
            it.setTextColor(errorColor)
        }

        txtErrorPassword?.let {
            it.setTextColor(errorColor)
        }

        txtErrorConfirmPassword?.let {
            it.setTextColor(errorColor)
        }

        txtErrorName?.let {
            it.setTextColor(errorColor)
        }

        val urlColor = Color.parseColor("#3732e8")

        txtPrivacyPolicy?.let {
            it.setTextColor(urlColor)
        }

        txtUseTerms?.let {
            it.setTextColor(urlColor)
        }

        btnRegister?.let {
            val highlight = ContextCompat.getColor(this, R.color.neoFlipHighlight)
            // Uses the highlight colour for both fill and stroke, so the one-pixel border blends
            // into the button.
            setBack(it, highlight, highlight, 8f)
            it.setTextColor(Color.WHITE)
        }

        layoutData?.let {
            val colorBackground = if (isDarkMode) {
                Color.parseColor("#353535")
            } else {
                Color.WHITE
            }

            setBack(it, colorBackground, colorBackground, 16f)
        }

        chkBoxAgreeTerms?.let {
            // The empty state array matches any state and acts as the fallback, so it must come
            // last. Both entries use textColor, so the tint looks the same whether the box is
            // checked or not.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            )

            val colors = intArrayOf(
                textColor,
                textColor
            )

            it.buttonTintList = ColorStateList(states, colors)
        }
    }

    /**
     * Replaces any existing background with a new GradientDrawable. The stroke width of 1 and the
     * corner radius are in pixels, not dp.
     */
    private fun setBack(view: View, colorBack: Int, colorStroke: Int, corner: Float) {
        val shape = GradientDrawable()
        shape.setColor(colorBack)
        shape.cornerRadius = corner
        shape.setStroke(1, colorStroke)
        view.background = shape
    }
}
