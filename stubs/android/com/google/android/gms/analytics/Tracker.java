/*
 * Stand-in for Google Analytics' Tracker: the analytics service cannot be had, so a hit is
 * written to the log with its tracking id.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", trackingId + " " + params);
    }
}
