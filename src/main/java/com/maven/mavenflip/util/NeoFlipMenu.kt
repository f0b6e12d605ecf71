/*
 * Drives a side menu whose views live inside a ViewGroup of a MavenFlipBaseActivity. loadObjects
 * looks up the buttons and divider lines, registers an activity-result launcher, colors the views
 * for light or dark mode and attaches click handlers. A click either opens another screen (login,
 * club, settings, web page, language, rating, logout), swaps the main fragment, or passes a number
 * to actionBottomBar; most clicks then call actionClose so the host can hide the menu. Views
 * missing from the layout stay null and are skipped everywhere. After closeObjects, setDarkMode
 * and reload change no views.
 */
package com.maven.mavenflip.util

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSettingsActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipWebActivity
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment

class NeoFlipMenu {

    /**
     * Set only by loadObjects; until then every click handler and setDarkMode finds it null.
     */
    private var activity: MavenFlipBaseActivity? = null
    private var btnUser: Button? = null
    private var btnConfig: ImageButton? = null
    private var viewLine1: View? = null
    private var btnEdition: Button? = null
    private var btnLibrary: Button? = null
    private var btnNews: Button? = null
    private var btnClub: Button? = null
    private var viewLine2: View? = null
    private var btnIdiom: Button? = null
    private var btnTalkUs: Button? = null
    private var btnRateApp: Button? = null
    private var btnAbout: Button? = null
    private var viewLine3: View? = null
    private var btnExit: Button? = null
    private var viewLine4: View? = null

    /**
     * Shared by the club and login buttons, so a RESULT_OK from either screen closes the menu.
     */
    private var startForResult: ActivityResultLauncher<Intent>? = null

    /**
     * Supplied by the host. It is called after most menu actions and is left null-safe, so an
     * unset callback just leaves the menu open.
     */
    var actionClose: (() -> Unit)? = null
    /**
     * Receives 1 from the edition button and 2 from the library button; the host decides what each
     * number selects.
     */
    var actionBottomBar: ((item:Int) -> Unit)? = null

    /**
     * Must run before any other method. findViewById returns null for ids absent from this layout,
     * and each such field then stays null.
     */
    fun loadObjects(activity: MavenFlipBaseActivity, view: ViewGroup) {
        this.activity = activity
        btnUser = view.findViewById<Button>(R.id.btnUser)
        btnConfig = view.findViewById<ImageButton>(R.id.btnConfig)
        viewLine1 = view.findViewById<View>(R.id.viewLine1)
        btnEdition = view.findViewById<Button>(R.id.btnEdition)
        btnLibrary = view.findViewById<Button>(R.id.btnLibrary)
        btnNews = view.findViewById<Button>(R.id.btnNews)
        btnClub = view.findViewById<Button>(R.id.btnClub)
        viewLine2 = view.findViewById<View>(R.id.viewLine2)
        btnIdiom = view.findViewById<Button>(R.id.btnIdiom)
        btnTalkUs = view.findViewById<Button>(R.id.btnTalkUs)
        btnRateApp = view.findViewById<Button>(R.id.btnRate)
        btnAbout = view.findViewById<Button>(R.id.btnAbout)
        viewLine3 = view.findViewById<View>(R.id.viewLine3)
        btnExit = view.findViewById<Button>(R.id.btnExit)
        viewLine4 = view.findViewById<View>(R.id.viewLine4)
        // AndroidX only allows registration before the activity reaches STARTED, so this method
        // has to be called early in the activity's life.
        startForResult = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                actionClose?.invoke()
            }
        }
        // Styling and listeners both read the fields found above, so they must come after the
        // lookups.
        setDarkMode()
        setListeners()
    }

    /**
     * Rebuilds the handlers and, above all, refreshes the user button's text, which is only
     * computed inside setListeners.
     */
    fun reload() {
        setListeners()
    }

    private fun setListeners() {
        if (btnClub != null) {
            btnClub?.setOnClickListener {
                // Goes through the launcher so a RESULT_OK from the club screen triggers
                // actionClose a second time.
                val intent = Intent(activity!!, NeoFlipClubActivity::class.java)
                startForResult?.launch(intent)
                actionClose?.invoke()
            }
        }
        if (btnEdition != null) {
            btnEdition?.setOnClickListener {
                actionBottomBar?.invoke(1)
            }
        }
        if (btnLibrary != null) {
            btnLibrary?.setOnClickListener {
                actionBottomBar?.invoke(2)
            }
        }
        if (btnNews != null) {
            btnNews?.setOnClickListener {
                // Shows a fresh news list with menuId 0 and clear set to true, marks the main
                // activity for back navigation, then closes the menu.
                val mainActivity = activity as NeoFlipMainActivity?
                val fragment = NeoFlipHarpersListNewsFragment()
                val data = Bundle()
                data.putInt("menuId", 0)
                data.putBoolean("clear", true)
                fragment.arguments = data
                mainActivity!!.showFragment(fragment)
                mainActivity.setNavigationBack()
                actionClose?.invoke()
            }
        }
        // The label is fixed at the moment this runs, so a login that happens later shows only
        // after reload. When logged in, it shows the first entry from StorageUtils.getUser.
        if (btnUser != null && activity != null) {
            btnUser?.let { btnUser ->
                activity!!.let { activity ->
                    if ((activity.application as MavenFlipApp).isLogin) {
                        btnUser.text = StorageUtils.getUser(activity)[0]
                    } else {
                        btnUser.text = activity.getString(R.string.neoflip_start_session)
                    }
                    // While logged in, a click does nothing. Otherwise it opens login through the
                    // launcher, and a RESULT_OK closes the menu.
                    btnUser.setOnClickListener {
                        if (!(activity.application as MavenFlipApp).isLogin) {
                            val intent = Intent(activity, NeoFlipLoginActivity::class.java)
                            startForResult?.launch(intent)
                        }
                    }
                }
            }
        }
        if (btnExit != null) {
            // While logged out, a click neither logs out nor closes the menu.
            btnExit?.setOnClickListener {
                activity?.let { activity ->
                    if ((activity.application as MavenFlipApp).isLogin) {
                        activity.openLogout(null)
                        actionClose?.invoke()
                    }
                }
            }
        }
        if (btnIdiom != null) {
            // Leaves the menu open, unlike most other entries.
            btnIdiom?.setOnClickListener {
                activity?.openLanguage(null)
            }
        }
        if (btnTalkUs != null) {
            btnTalkUs?.setOnClickListener {
                activity?.resources?.let { resources ->
                    resources.getString(R.string.urlFaleConosco).let { str ->
                        if (str != null) {
                            // A URL containing "whatsapp" goes to any app that handles
                            // ACTION_VIEW. Any other URL opens in the in-app web screen.
                            if (str.contains("whatsapp")) {
                                val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(str))
                                activity?.startActivity(intent)
                            } else {
                                openWebView(str)
                            }
                        }
                    }
                }
                // Runs whether or not a URL was opened.
                actionClose?.invoke()
            }
        }
        if (btnRateApp != null) {
            btnRateApp?.setOnClickListener {
                activity?.showRate(null)
                actionClose?.invoke()
            }
        }
        if (btnAbout != null) {
            btnAbout?.setOnClickListener {
                // The about URL always goes to the in-app web screen.
                val str = activity?.let {
                    it.resources?.let { resources ->
                        resources.getString(R.string.urlAbout)
                    }
                }
                if (str != null) {
                    openWebView(str)
                }
                actionClose?.invoke()
            }
        }
        if (btnConfig != null) {
            btnConfig?.setOnClickListener {
                // Started directly rather than through the launcher, so its result never reaches
                // actionClose.
                val intent = Intent(activity!!, NeoFlipSettingsActivity::class.java)
                activity?.startActivity(intent)
                actionClose?.invoke()
            }
        }
    }

    /**
     * Does nothing when there is no activity or the URL is empty. Otherwise it passes the URL to
     * NeoFlipWebActivity in the "uri" extra.
     */
    private fun openWebView(urlString: String) {
        activity?.let {
            if (urlString.isNotEmpty()) {
                val intent = Intent(it, NeoFlipWebActivity::class.java)
                intent.putExtra("uri", urlString)
                it.startActivity(intent)
            }
        }
    }

    /**
     * Public so the host can re-run it when the theme changes. It reads the current mode on each
     * call and repaints the backgrounds, text, icons and divider lines.
     */
    fun setDarkMode() {
        activity?.let { context ->
            val isDarkMode = DarkModeUtil.isDarkMode(context)
            val colorBack: Int = ContextCompat.getColor(context, if(isDarkMode) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar)
            val colorTint = Color.parseColor(if(isDarkMode) "#E7E7E7" else "#373737")
            btnUser?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            btnConfig?.let {
                it.background = ColorDrawable(colorBack)
                DrawableCompat.setTint(it.drawable, colorTint)
            }
            btnEdition?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            btnLibrary?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            btnNews?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            btnClub?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            btnIdiom?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            btnTalkUs?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            btnRateApp?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            btnAbout?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            btnExit?.let {
                setButtonStyle(it, colorBack, colorTint)
            }
            val colorLine = Color.parseColor(if(isDarkMode) "#4E4E4E" else "#CDCDCD")
            viewLine1?.let {
                it.background = ColorDrawable(colorLine)
            }
            viewLine2?.let {
                it.background = ColorDrawable(colorLine)
            }
            viewLine3?.let {
                it.background = ColorDrawable(colorLine)
            }
            viewLine4?.let {
                it.background = ColorDrawable(colorLine)
            }
        }
    }

    /**
     * Paints the background and text, and tints the left compound drawable, which is index 0 of
     * compoundDrawables.
     */
    private fun setButtonStyle(button: Button, colorBack: Int, tintColor: Int) {
        button.let {
            it.background = ColorDrawable(colorBack)
            it.setTextColor(tintColor)
            DrawableCompat.setTint(it.compoundDrawables[0], tintColor)

        }
    }

    /**
     * Clears only the view references. The activity, the launcher and any listeners already on the
     * views are kept.
     */
    fun closeObjects() {
        btnUser = null
        btnConfig = null
        viewLine1 = null
        btnEdition = null
        btnLibrary = null
        btnNews = null
        btnClub = null
        viewLine2 = null
        btnIdiom = null
        btnTalkUs = null
        btnRateApp = null
        btnAbout = null
        viewLine3 = null
        btnExit = null
        viewLine4 = null
    }
}
