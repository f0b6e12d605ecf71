/*
 * Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics ships no classes and its
 * -impl is not served): the members the app calls. It makes trackers from a tracker XML or an id.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * Makes a new instance on each call in this stub, unlike the library's shared singleton.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context.getApplicationContext());
    }

    /** Reads ga_trackingId from the tracker XML; a missing resource throws as the library does. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (java.io.IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalStateException(e);
        }
        return new Tracker(trackingId);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
