package com.maven.mavenflip.util;

import android.content.Context;
import android.util.Log;

import com.maven.mavenflip.R;

/**
 * Analytics events through Firebase, when the build turns it on (bool useFirebaseAnalytics);
 * otherwise the callers send them to the Google Analytics tracker. Firebase Analytics is not in
 * this build: an event is written to the log.
 */
public class FirebaseAnalyticsUtil {

    public static boolean useFirebaseAnalytics(Context context) {
        // The value is fixed per build; it is read from resources on each call.
        return context.getResources().getBoolean(R.bool.useFirebaseAnalytics);
    }

    public static void addEntry(Context context, String category, String label, String action) {
        // The log order is category, action, label, not the parameter order.
        Log.i("FirebaseAnalytics", category + " | " + action + " | " + label);
    }
}
