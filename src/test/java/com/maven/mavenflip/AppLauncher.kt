/*
 * Drives the app from its launcher intent through every screen it opens, under Robolectric with
 * native graphics and a fixed 360x640dp xhdpi screen, while StubServer answers its network calls.
 * Each pass of the outer loop builds the activity named by the previous intent, then idles the
 * main looper until that activity starts another one. show then prints the screen's visible texts,
 * gathered by collect, and saves it as a PNG. The server is started first and stopped in finally,
 * so a failing screen does not leave its port held.
 */
package com.maven.mavenflip

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.maven.mavenflip.view.activity.SplashActivity
import com.maven.mavenflip.view.activity.TutorialActivity
import com.maven.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): starts the stand-in server, launches SplashActivity as Android's
 * launcher does, follows each screen the app opens, prints its texts and saves it as a PNG under
 * target/screens. On the tutorial it presses "Pular", as a user would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun run() {
        val server = StubServer.start()
        try {
            // Only the component's class name is read back from this intent, to pick the activity
            // class to build.
            var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("br.com.nautica", SplashActivity::class.java.name)
            var step = 0
            // At most 10 screens are counted, so an app that keeps opening activities cannot loop
            // forever; the run also ends when a screen starts nothing before its deadline and next
            // stays null.
            while (intent != null && step < 10) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                // setup drives the activity through create, start and resume, so its startup work
                // has already begun when the polling starts.
                val activity = Robolectric.buildActivity(type, intent).setup().get()
                var next: Intent? = null
                val deadline = System.currentTimeMillis() + 15_000
                // Each pass advances Robolectric's clock by 100 ms, so posted timers fire, and
                // sleeps 20 ms of real time so answers from network threads can arrive; the 15
                // second deadline is measured in real time.
                while (next == null && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    Thread.sleep(20)
                    // Robolectric removes the intent it returns from the started-activity queue,
                    // so each start is seen once.
                    next = shadowOf(activity).nextStartedActivity
                    // The tutorial waits for the user, so on every pass without a next screen it
                    // is saved under a new step number and then skipped by clicking btnSkip; it
                    // can be saved more than once if the click does not start a screen at once.
                    if (next == null && activity is TutorialActivity) {
                        show(activity, ++step)
                        activity.findViewById<View>(R.id.btnSkip).performClick()
                    }
                }
                // Other screens are saved once, after they started their successor or ran out of
                // time, so the picture shows their final state.
                if (activity !is TutorialActivity) show(activity, ++step)
                intent = next
            }
        } finally {
            server.stop()
        }
    }

    private fun show(activity: Activity, step: Int) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        collect(root, texts)
        println("SCREEN $step: ${activity.javaClass.simpleName} ${texts.joinToString(" | ")}")
        // coerceAtLeast(1) keeps createBitmap from failing when the decor view has not been laid
        // out and has a width or height of 0.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screens/$step-${activity.javaClass.simpleName}.png")
        // The path is relative to the working directory of the test run; mkdirs creates the folder
        // on first use.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${out.path}")
    }

    private fun collect(view: View, texts: MutableList<String>) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
        // are not printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
