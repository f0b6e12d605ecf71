/*
 * Runs the password-recovery form: an email field, a send button and an error label, styled for
 * light or dark mode in onCreate. Sending validates the address, locks the form behind a dimming
 * overlay through showProgress, and asks SecurityViewModel to send a recovery email for the first
 * stored publication. The observed result either opens a confirmation dialog or shows a toast.
 * closeAlert unlocks the form: it runs at once on failure, but on success only when the dialog is
 * dismissed. viewBack holds the overlay between showProgress and hideProgress, which must run in
 * that order.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.viewmodel.SecurityViewModel

class NeoFlipForgotPasswordActivity : AppCompatActivity() {
    private var imgTitle: ImageView? = null
    private var btnSend:Button?= null
    private var txtEmail: EditText?= null
    private var layoutData:ViewGroup?= null
    private var lblBackLogin: TextView?= null
    private var txtError: TextView?= null
    private var progressBar:ProgressBar?=null
    /**
     * Dimming overlay created by showProgress and removed by hideProgress; setObjects never binds
     * it, so it stays null until the first send.
     */
    private var viewBack:View?= null
    private var imgBack:ImageView?= null

    /**
     * Must run right after setContentView, because every later step acts only on views found here
     * and silently skips any that came back null.
     */
    private fun setObjects(){
        imgTitle = findViewById(R.id.imgTitle)
        btnSend = findViewById(R.id.btnSend)
        txtEmail = findViewById(R.id.txtEmail)
        layoutData = findViewById(R.id.layoutData)
        lblBackLogin = findViewById(R.id.lblBackLogin)
        txtError = findViewById(R.id.txtError)
        progressBar = findViewById(R.id.progressBar)
        imgBack = findViewById(R.id.imgBack)
    }

    override fun onDestroy() {
        super.onDestroy()
        imgTitle = null
        btnSend = null
        txtEmail = null
        layoutData = null
        lblBackLogin = null
        txtError = null
        progressBar = null
        imgBack = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_forgot_password)

        setObjects()

        DarkModeUtil.setDarkMode(
            this,
            listOf(),
            imgTitle,
            toolbar = findViewById(R.id.toolbar),
            rootLayout = window.decorView as ViewGroup,
            ignoreViews = listOf(
                R.id.layoutViaForm,
                R.id.layoutSocial,
                R.id.lblUseTerm,
                R.id.lblPrivacyPolicy
            )
        )

        val iconColor = ContextCompat.getColor(this,R.color.neoFlipBottomBarTintColorSelected)

        btnSend?.let {
            setBack(it,iconColor,iconColor,8f)
            it.setTextColor(Color.WHITE)

            it.setOnClickListener {
                // The error label is cleared on every tap and shown again only if validation fails
                // below.
                txtError?.visibility = View.INVISIBLE
                if(txtEmail!=null){
                    if(isValidEmail(txtEmail!!.text)) {
                        //ok send
                        showProgress()
                        // The factory builds a new SecurityViewModel on each tap, outside any
                        // ViewModelStore, so nothing carries over between taps.
                        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(
                            SecurityViewModel::class.java)

                        val publish:Publish
                        // Only the first entry of allPublish is used, and its cd is asserted
                        // non-null when the request is built below.
                        val publishes = (application as MavenFlipApp).datasourceWrite.allPublish
                        if(publishes.isNotEmpty()){
                            publish = publishes[0]
                        } else {
                            // With no stored publication nothing is sent: the form is usable again.
                            Toast.makeText(this,getString(R.string.neoflip_post_error),Toast.LENGTH_LONG).show()
                            closeAlert()
                            hideProgress()
                            return@setOnClickListener
                        }

                        // Returns an observable Boolean result; true leads to the confirmation
                        // dialog and false to the error toast.
                        val data = viewModel.sendRecoveryEmail(publish.cd!!,txtEmail!!.text.toString().trim())
                        data.observe(this) { result ->
                            runOnUiThread {
                                if(result){
                                    // On success the inputs stay disabled until the dialog is
                                    // dismissed, because its dismiss listener is what calls
                                    // closeAlert.
                                    openAlert()
                                } else {
                                    // On failure the form is usable again, so the address can be
                                    // corrected.
                                    Toast.makeText(this,getString(R.string.neoflip_post_error),Toast.LENGTH_LONG).show()
                                    closeAlert()
                                }
                                // Runs in both branches; it removes the overlay and hides the
                                // spinner but does not re-enable the inputs itself.
                                hideProgress()
                            }
                        }
                    } else {
                        //show error
                        txtError?.visibility = View.VISIBLE
                    }
                }
            }
        }

        val darkMode = DarkModeUtil.isDarkMode(this)

        layoutData?.let {
            val backColor = if(darkMode){
                Color.parseColor("#353535")
            } else {
                Color.WHITE
            }
            // The card gets a 16-pixel radius with no visible border, since fill and stroke are
            // given the same colour.
            setBack(it,backColor,backColor,16f)
        }

        val backColor = if(darkMode){
            Color.parseColor("#5c5c5c")
        } else {
            Color.WHITE
        }
        val textColor = if(darkMode){
            Color.WHITE
        } else {
            Color.BLACK
        }
        // In light mode the input gets a thin grey border; in dark mode the border is transparent
        // and only the darker fill shows.
        val strokeColor = if(darkMode){
            Color.TRANSPARENT
        } else {
            Color.parseColor("#dcdcdc")
        }

        txtEmail?.let{
            setBack(it,backColor,strokeColor,8f)
            it.setTextColor(textColor)

            // Validation also runs when the field loses focus, so the error appears as soon as the
            // user leaves an invalid address, but never while typing.
            it.setOnFocusChangeListener { v, hasFocus ->
                if(!hasFocus){
                    txtError?.visibility = if(isValidEmail(it.text)) View.INVISIBLE else View.VISIBLE
                }
            }
        }

        lblBackLogin?.let { label ->
            val spannableString = SpannableString(getString(R.string.neoflip_back_to_login))
            // The span covers the whole string, from 0 to its length, so the entire label is
            // underlined.
            spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
            label.text = spannableString

            label.setOnClickListener {
                finish()
            }
        }

        imgBack?.let{
            it.setOnClickListener{
                finish()
            }
        }

        txtError?.let{
            it.setTextColor(Color.parseColor("#E34234"))
        }
    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
            .matches())
    }

    private fun closeAlert(){
        txtEmail?.isEnabled = true
        btnSend?.isEnabled = true
    }

    /**
     * Shows a titleless, cancelable confirmation dialog. Any dismissal, whether by back, outside
     * tap or the link below, re-enables the form through the dismiss listener.
     */
    fun openAlert(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)

        dialog.setOnDismissListener{  _ ->
            closeAlert()
        }

        dialog.setContentView(R.layout.view_neoflip_forgot_password_message)

        val backColorToolbar = ContextCompat.getColor(this,if(DarkModeUtil.isDarkMode(this)) {
            R.color.neoFlipBackColorDarkToolbar
        } else {
            R.color.neoFlipBackColorToolbar
        })

        // First dismisses the dialog, which runs closeAlert, and then reuses the back-to-login
        // label's click handler, which finishes the activity.
        dialog.findViewById<TextView>(R.id.lblBackLoginFromMessage)?.let {
            it.setOnClickListener{
                dialog.dismiss()
                lblBackLogin?.performClick()
            }
        }

        dialog.show()

        // Replaces the dialog window's background with a solid toolbar colour that matches the
        // current mode.
        dialog.window?.setBackgroundDrawable(ColorDrawable(backColorToolbar))
    }

    fun hideProgress(){
        progressBar?.let { progress->
            progress.visibility = View.GONE
            (window.decorView as ViewGroup).removeView(viewBack)
        }
    }


    /**
     * Does nothing when there is no progress bar, and then the form is not locked either.
     * Otherwise it inserts a new black view at 30% opacity into the decor view and brings it to
     * the front to dim the screen. It also disables the field and button, so a second request
     * cannot start.
     */
    private fun showProgress(){
        progressBar?.let { progress->
            progress.visibility = View.VISIBLE
            progress.bringToFront()

            (window.decorView as ViewGroup).let{
                viewBack = View(this)
                viewBack!!.setBackgroundColor(Color.BLACK)
                viewBack!!.alpha = 0.3f
                it.addView(viewBack,1)
                viewBack!!.bringToFront()
            }

            txtEmail?.isEnabled = false
            btnSend?.isEnabled = false

        }
    }

    /**
     * Gives the view a new rounded background: corner is a radius in pixels and the stroke is 1
     * pixel wide. Callers pass the fill colour as the stroke too when they want no border.
     */
    private fun setBack(view: View, colorBack: Int, colorStroke: Int, corner: Float) {
        val shape = GradientDrawable()

        // Seta a cor de fundo
        shape.setColor(colorBack)

        // Seta o raio do arredondamento para garantir o arredondamento
        shape.cornerRadius = corner

        // Ajusta a largura e cor da borda
        shape.setStroke(1, colorStroke)

        // Aplica o drawable no fundo da view
        view.background = shape

    }
}
