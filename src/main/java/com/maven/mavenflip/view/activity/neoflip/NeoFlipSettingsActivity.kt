/*
 * Shows app settings: back navigation, a store link, a notifications row, a download-on-Wi-Fi
 * option and the installed version. onCreate binds the views, then setDarkMode styles them. The
 * notifications checkbox only mirrors whether POST_NOTIFICATIONS is granted. It is set in onCreate
 * and again in onResume, so it updates after the user returns from the system screen opened by
 * openNotificationSettings. The Wi-Fi checkbox reads isOnlyWifi from App.getConfig(), writes it
 * back on each toggle, and calls App.saveConfig() after every change.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity

class NeoFlipSettingsActivity : MavenFlipBaseActivity(){

    private var imgBack:ImageView?= null
    private var txtTitle: TextView?= null
    private var layoutStore: ViewGroup?= null
    private var layoutNotification: ViewGroup?= null
    private var chkBoxDownloadOnWifi: CheckBox?= null
    private var chkBoxNotification: CheckBox?= null
    private var txtUpdateApp: TextView?= null
    private var txtNotification: TextView?= null
    private var txtVersion: TextView?= null

    override fun onDestroy() {
        super.onDestroy()
        imgBack = null
        txtTitle = null
        layoutStore = null
        layoutNotification = null
        chkBoxDownloadOnWifi = null
        chkBoxNotification = null
        txtUpdateApp = null
        txtNotification = null
        txtVersion = null
    }

    /**
     * Re-reads the permission because the user may have changed it in system settings while this
     * screen was paused.
     */
    override fun onResume() {
        super.onResume()

        chkBoxNotification?.let {
            val notification = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            it.isChecked = notification
        }
    }

    /**
     * Must run after the views are bound in onCreate, since each styling step skips any view that
     * is still null.
     */
    private fun setDarkMode(){
        DarkModeUtil.setDarkMode(
            this, listOf(imgBack), toolbar = findViewById(R.id.toolbar),
            rootLayout = window.decorView as ViewGroup,
            ignoreViews = listOf(R.id.layoutData)
        )

        val darkMode = DarkModeUtil.isDarkMode(this)

        // Both section rows get a flat fill: darker grey in dark mode, light grey otherwise.
        val backColor = Color.parseColor(if(darkMode) "#444444" else "#d4d4d4")

        val tintColor = ContextCompat.getColor(this,if(darkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)

        layoutStore?.background = ColorDrawable(backColor)

        layoutNotification?.background = ColorDrawable(backColor)

            chkBoxDownloadOnWifi?.let{
                it.setTextColor(tintColor)
                // Tints the check box mark itself, not just its label, with the same
                // mode-dependent colour.
                it.buttonTintList = ColorStateList.valueOf(tintColor)
            }

            chkBoxNotification?.let{
                it.setTextColor(tintColor)
                it.buttonTintList = ColorStateList.valueOf(tintColor)
            }

        txtUpdateApp?.let{

            val textColor = Color.parseColor(if(darkMode) "#5d65f7" else "#4a10a0")

            it.setTextColor(textColor)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_settings)

        imgBack = findViewById(R.id.imgBack)
        txtTitle = findViewById(R.id.txtTitle)
        layoutStore = findViewById(R.id.layoutStore)
        layoutNotification = findViewById(R.id.layoutNotification)
        chkBoxDownloadOnWifi = findViewById(R.id.chkBoxDownloadOnWifi)
        chkBoxNotification = findViewById(R.id.chkBoxNotification)
        txtUpdateApp = findViewById(R.id.txtUpdateApp)
        txtNotification = findViewById(R.id.txtNotification)
        txtVersion = findViewById(R.id.txtVersion)


        setDarkMode()

        // The store address comes from a string resource; if that resource is empty, the tap does
        // nothing.
        txtUpdateApp?.setOnClickListener {
            val app = getString(R.string.neoFlipGooglePlay)
            if(app.isNotEmpty()){
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(app))
                startActivity(intent)
            }
        }

        imgBack?.setOnClickListener{
            onBackPressed()
        }

        chkBoxNotification?.let {
            val notification = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            it.isChecked = notification
        }

        txtNotification?.setOnClickListener{
            openNotificationSettings()
        }

        chkBoxDownloadOnWifi?.let {

            // The config object is read once and captured by the listener, so every toggle writes
            // to that same instance before saving.
            val config = App.getConfig()

            it.isChecked = config.isOnlyWifi

            it.setOnCheckedChangeListener { btn, isChecked ->
                config.isOnlyWifi = isChecked
                App.saveConfig()
            }
        }

        try {
            val packageInfo: PackageInfo = packageManager.getPackageInfo(this.packageName, 0)
            // The text is the version label, a space, then versionName. If the lookup fails, the
            // exception is only printed and the layout's own text stays.
            txtVersion?.text = "${getString(R.string.neoflip_version)} ${packageInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun openNotificationSettings(){
        // Open the app's notification settings
        val intent = Intent()
        // API 26 and above use the public settings action with the package extra. Older releases
        // get the same action name as a literal string, plus package and uid extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
        }
        startActivity(intent)
    }
}
