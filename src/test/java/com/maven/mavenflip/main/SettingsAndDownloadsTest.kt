/*
 * Robolectric tests of the settings screen and the grid of downloaded editions, each against a
 * stub server started per test instance. The wifi-only checkbox writes the ONLY_WIFI config. The
 * downloader controller then refuses a download while network reports a mobile connection and
 * allows it on wifi. The downloads grid is checked for favourite toggling, opening the reader, and
 * deleting an edition with its confirmation dialog, with the total size shown above it.
 */
package com.maven.mavenflip.main

import android.Manifest
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.click
import com.maven.mavenflip.download
import com.maven.mavenflip.frag
import com.maven.mavenflip.startMain
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSettingsActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDListEditionDownloadFragment
import com.maven.mavenflip.waitFor
import com.maven.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsAndDownloadsTest {

    /**
     * Started when JUnit creates the instance, so every test gets its own server; stop ends it
     * after the test.
     */
    private val server = StubServer.start()
    private val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp
    /**
     * A getter, like app, so it always reads the current application's read-only datasource.
     */
    private val db get() = app.datasourceReadonly

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Replaces the active network with one that is connected, of the given ConnectivityManager
     * type, which the download check reads.
     */
    private fun network(type: Int) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    @Test
    fun settingsKeepWifiOnlyWhichDownloadsObeyAndShowNotificationsAndVersion() {
        val main = startMain()
        main.click(R.id.nav_more)
        main.click(R.id.btnConfig)
        // Built from the intent main launched from its menu, so the settings screen gets the same
        // extras as in the app.
        val screen = Robolectric.buildActivity(NeoFlipSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val settings = screen.get()
        assertEquals("Versão 25", settings.findViewById<TextView>(R.id.txtVersion).text)
        val wifi = settings.findViewById<CheckBox>(R.id.chkBoxDownloadOnWifi)
        assertFalse(wifi.isChecked)
        wifi.performClick()
        // The flag is stored as the string true, not a boolean.
        assertEquals("true", db.getConfig("ONLY_WIFI"))
        // A fresh settings activity must read the stored flag back, showing the setting persists
        // beyond the first screen.
        assertTrue(Robolectric.buildActivity(NeoFlipSettingsActivity::class.java).setup().get()
            .findViewById<CheckBox>(R.id.chkBoxDownloadOnWifi).isChecked)

        network(ConnectivityManager.TYPE_MOBILE)
        val dbId = db.getIssueByEd("201")!!.dbId
        // On mobile with wifi-only on, the request is refused with a toast and the issue's
        // downloadStatus stays 0.
        app.downloaderController.addIssueForDownload(dbId)
        assertEquals("Download apenas em rede WIFI", ShadowToast.getTextOfLatestToast())
        assertEquals(0, db.getIssue(dbId).downloadStatus)
        network(ConnectivityManager.TYPE_WIFI)
        // After switching to wifi, the download helper runs edition 201 to completion, where
        // downloadStatus is 100.
        assertEquals(100, download(app, "201").downloadStatus)

        val notifications = settings.findViewById<CheckBox>(R.id.chkBoxNotification)
        assertFalse(notifications.isChecked)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Pausing and resuming makes the screen re-read the permission granted after it first
        // showed.
        screen.pause().resume()
        assertTrue(notifications.isChecked)
        settings.click(R.id.txtNotification)
        val system = shadowOf(settings).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.action)
        assertEquals("br.com.nautica", system.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        settings.click(R.id.txtUpdateApp)
        // The update row opens the store address held in a string resource.
        assertEquals(settings.getString(R.string.neoFlipGooglePlay), shadowOf(settings).nextStartedActivity.dataString)
        settings.click(R.id.imgBack)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun theDownloadsGridOpensMarksFavouritesAndDeletesAnEdition() {
        val main = startMain()
        // The download comes before the grid is shown, so the grid has exactly one cell to load.
        download(app, "201")
        main.showFragment(NeoFlipNDListEditionDownloadFragment())
        val view = main.frag!!.requireView()
        val grid = view.findViewById<RecyclerView>(R.id.recyclerEditions)
        val total = view.findViewById<TextView>(R.id.txtTotalMB)
        waitFor { grid.childCount == 1 }
        // The total is a number with digits, dots or commas followed by KB, since one small
        // edition is on disk.
        assertTrue(total.text.matches(Regex("[\\d.,]+ KB")))
        // Fetches child 0 afresh on each call, because toggling a favourite can rebind the grid
        // and replace its views.
        fun cell(id: Int) = grid.getChildAt(0).findViewById<View>(id)

        cell(R.id.imgFavorite).performClick()
        assertTrue(db.isFavorite("10", "201"))
        // Waits for the grid to repopulate after the first toggle before pressing the favourite
        // again.
        waitFor { grid.childCount == 1 }
        cell(R.id.imgFavorite).performClick()
        assertFalse(db.isFavorite("10", "201"))

        waitFor { grid.childCount == 1 }
        grid.getChildAt(0).performClick()
        val reader = shadowOf(main).nextStartedActivity
        assertEquals(NeoFlipHarpersEditionActivity::class.java.name, reader.component!!.className)
        assertEquals("201", reader.getStringExtra("ed"))

        cell(R.id.imgDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted after the deletion is confirmed, before the
        // datasource is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(db.allIssueDownloads.isEmpty())
        waitFor { grid.childCount == 0 }
        // With nothing downloaded, the total reads 0 B.
        assertEquals("0 B", total.text)
    }
}
