package com.maven.mavenflip.util;

import android.content.Context;
import android.util.Log;

import com.maven.mavenflip.model.Issue;

/**
 * An analytics event of the user's actions, with the edition it concerns. The analytics service
 * cannot be had in this build: the event is written to the log, as FirebaseAnalyticsUtil does.
 */
public class KissmetricsUtil {

    public enum EVENTS {
        FEZDOWNLOAD
    }

    private final EVENTS event;
    private Issue issue;

    private KissmetricsUtil(EVENTS event) {
        this.event = event;
    }

    /**
     * Each call makes a new event, so an issue added to one event never carries over to the next.
     */
    public static KissmetricsUtil getInstance(EVENTS event, Context context) {
        return new KissmetricsUtil(event);
    }

    public KissmetricsUtil addIssue(Issue issue) {
        this.issue = issue;
        return this;
    }

    public void registerEvent() {
        // Without an issue only the event name is logged, e.g. FEZDOWNLOAD. With one, it is
        // FEZDOWNLOAD | ed | titulo.
        Log.i("Kissmetrics", event + (issue == null ? "" : " | " + issue.getEd() + " | " + issue.getTitulo()));
    }
}
