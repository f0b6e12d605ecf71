/*
 * Wraps one shared Espresso CountingIdlingResource named GLOBAL; decrement skips the call when
 * already idle, so extra decrements never push it below zero.
 */
package com.maven.mavenflip.util

import androidx.test.espresso.idling.CountingIdlingResource

object CountingIdlingResourceSingleton {
    private const val RESOURCE = "GLOBAL"

    @JvmField
    val countingIdlingResource = CountingIdlingResource(RESOURCE)

    fun increment() {
        countingIdlingResource.increment()
    }

    fun decrement() {
        if (!countingIdlingResource.isIdleNow) {
            countingIdlingResource.decrement()
        }
    }
}
