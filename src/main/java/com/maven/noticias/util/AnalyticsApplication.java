/*
 * Application subclass that lazily creates Google Analytics trackers and keeps each one for the
 * life of the process, handing the same instance back on later calls. It offers a default tracker
 * built from the global config, a tracker built from a tracking ID, and per-enum trackers cached
 * in a map. Every accessor is synchronized on the application, so concurrent first calls build a
 * single tracker, and every accessor swallows creation errors, so callers may receive null.
 */
package com.maven.noticias.util;

import android.app.Application;

import br.com.nautica.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsApplication extends Application{

    /**
     * Cache for getTracker, keyed by TrackerName; it is package-visible, so other classes in this
     * package can read or change it directly.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<AnalyticsApplication.TrackerName, Tracker>();
    private Tracker mTracker;
    private Tracker appTracker;

   /**
    * Cached in its own field, apart from the GLOBAL_TRACKER entry of getTracker, although both are
    * built from the same config.
    */
   public synchronized Tracker getDefaultTracker(){
       try {
           if(mTracker == null){
               GoogleAnalytics analytics =GoogleAnalytics.getInstance(this);
               mTracker=analytics.newTracker(R.xml.global_tracker);
           }
       }catch (Exception e){
       }
       return mTracker;
   }

    /**
     * Only the ID from the first successful call is used; later calls return that tracker whatever
     * ID they pass.
     */
    public synchronized Tracker getAppTracker(String GA_TRACKING_ID){
        try {
            if(appTracker == null){
                GoogleAnalytics analytics =GoogleAnalytics.getInstance(this);
                appTracker=analytics.newTracker(GA_TRACKING_ID);
            }
        }catch (Exception e){

        }
        return appTracker;
    }

    synchronized public Tracker getTracker(TrackerName tName){

        Tracker t = null;
        try{
            // A failed creation leaves the key absent, so this call returns null and the next call
            // tries again.
            if(!mTrackers.containsKey(tName)){
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                if(tName == TrackerName.APP_TRACKER){
                    t = analytics.newTracker(R.xml.app_tracker);
                }
                else if(tName == TrackerName.GLOBAL_TRACKER){
                    t = analytics.newTracker(R.xml.global_tracker);
                }
                else{
                    // ECOMMERCE_TRACKER and CLIENT_TRACKER both land here and use the ecommerce
                    // config, but each is cached under its own key with its own tracker.
                    t = analytics.newTracker(R.xml.ecommerce_tracker);
                }
                mTrackers.put(tName,t);
            }
        }
        catch (Exception e){

        }
        return mTrackers.get(tName);
    }

    public enum TrackerName{
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
        CLIENT_TRACKER
    }
}
