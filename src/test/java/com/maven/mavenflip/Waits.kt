package com.maven.mavenflip

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds (the app's network answers come from other threads). */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Uses wall-clock time, since the looper's clock stands still under Robolectric.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // idle() runs only what is already queued; the sleep gives the network threads time to
        // post their answers.
        Thread.sleep(10)
    }
}
