/*
 * Tests DarkModeUtil: the one-time question shown on a device in night mode, no question on a
 * light device, and how the view overload of setDarkMode colours a view tree. The first two tests
 * depend on the "night" qualifier and on isDarkMode reflecting the choice. The third test first
 * sets the app's flag with the two-argument setDarkMode and then calls the overload that reads it,
 * once for light and once for dark.
 */
package com.maven.mavenflip.util

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.maven.mavenflip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DarkModeUtilTest {

    /**
     * Built per test instance, and JUnit creates one instance per test, so no two tests share this
     * activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    @Test
    @Config(qualifiers = "night")
    fun aDarkDeviceIsAskedOnceAndActivatingTurnsTheAppDark() {
        var activated = false
        DarkModeUtil.checkDeviceFirstTime(activity) { activated = true }
        val dialog = ShadowDialog.getLatestDialog()
        // Activating has to run the callback, turn dark mode on and dismiss the dialog.
        dialog.findViewById<Button>(R.id.btnActivate).performClick()
        assertTrue(activated && DarkModeUtil.isDarkMode(activity) && !dialog.isShowing)

        // A second check on the same device shows no new dialog, so the count of shown dialogs
        // stays at one.
        DarkModeUtil.checkDeviceFirstTime(activity) { }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun aLightDeviceIsNotAskedAndStaysLight() {
        DarkModeUtil.checkDeviceFirstTime(activity) { }
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(DarkModeUtil.isDarkMode(activity))
    }

    @Test
    fun theWindowTakesTheColoursOfTheAppsFlagAndKeepsIgnoredViews() {
        for (dark in listOf(false, true)) {
            val root = LinearLayout(activity)
            val text = TextView(activity).also { root.addView(it) }
            // Id 42 is listed in ignoreViews, so its marker text colour 1 must survive while its
            // sibling is recoloured.
            val ignored = TextView(activity).also { it.id = 42; it.setTextColor(1); root.addView(it) }
            val title = ImageView(activity)
            DarkModeUtil.setDarkMode(activity, dark)
            DarkModeUtil.setDarkMode(activity, listOf(null), title, rootLayout = root, ignoreViews = listOf(42))

            assertEquals(color(if (dark) R.color.neoFlipBackColorDark else R.color.neoFlipBackColor),
                (root.background as ColorDrawable).color)
            assertEquals(color(if (dark) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor), text.currentTextColor)
            assertEquals(1, ignored.currentTextColor)
            // The title image gets a GradientDrawable whose colour is white exactly when dark mode
            // is on.
            val white = (title.drawable as GradientDrawable).color!!.defaultColor == Color.WHITE
            assertEquals(dark, white)
        }
    }
}
