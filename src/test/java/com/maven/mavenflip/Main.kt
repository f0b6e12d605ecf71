/*
 * Helpers shared by the screen tests. startMain stores TUTORIAL_READ so the splash skips the
 * tutorial, then builds each activity the previous one started until the main screen is reached.
 * frag and click idle the main looper first, so fragment transactions and the effects of a click
 * are applied before the caller looks.
 */
package com.maven.mavenflip

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.maven.mavenflip.view.activity.SplashActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as its launcher does (tutorial read) and follows it to the main screen. */
fun startMain(): NeoFlipMainActivity {
    (RuntimeEnvironment.getApplication() as MavenFlipApp).datasourceWrite.setConfig("TUTORIAL_READ", "true")
    var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    while (activity !is NeoFlipMainActivity) {
        var next: Intent? = null
        // Each check advances the clock by 100 ms so the splash timers fire; if a screen never
        // starts another, waitFor's timeout fails the test.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        @Suppress("UNCHECKED_CAST")
        activity = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
    }
    return activity
}

/** The screen shown in the main screen's content. */
val NeoFlipMainActivity.frag get() = shadowOf(Looper.getMainLooper()).idle().let { supportFragmentManager.findFragmentByTag("Frag") }

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    // Idling runs whatever the click posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
}
