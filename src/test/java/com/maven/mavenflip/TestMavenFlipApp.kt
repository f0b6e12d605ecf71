package com.maven.mavenflip

import org.greenrobot.eventbus.EventBus

/**
 * The app under Robolectric (robolectric.properties): every test starts with a new default
 * EventBus. The static one would outlive the test, and a main-thread delivery still queued when a
 * test ends is dropped with the looper's queue, which stops its deliveries for the later tests.
 */
class TestMavenFlipApp : MavenFlipApp() {
    override fun onCreate() {
        // Clearing the private static field makes EventBus.getDefault() build a new bus before the
        // app registers on it.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
