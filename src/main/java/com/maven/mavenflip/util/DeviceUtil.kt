package com.maven.mavenflip.util

import android.content.Context

object DeviceUtil {
    // A tablet is a screen at least 600dp wide on its shortest side (the sw600dp bucket); a
    // screen's callers pass a nullable context, which counts as a phone.
    fun isTablet(context: Context?): Boolean {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in both
        // orientations.
        return context != null && context.resources.configuration.smallestScreenWidthDp >= 600
    }
}
