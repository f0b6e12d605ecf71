package com.maven.mavenflip.util

object TestUtil {
    // The androidx test registry is on the classpath only when tests run the app (instrumented or
    // Robolectric), never in a build for users.
    fun isRunningTest(): Boolean {
        return try {
            // When the class is found, Class.forName also runs its static initializer.
            Class.forName("androidx.test.platform.app.InstrumentationRegistry")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
