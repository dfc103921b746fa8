package com.android.easytracker;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zaldavio.gifplayer.R;

/**
 * Holds the one Tracker that Analytics sends its hits through; it is made on first use.
 */
public class AnalyticsApplication extends Application {
    private Tracker tracker;

    /**
     * Synchronized so that two threads asking at once still share one Tracker and don't each make
     * their own.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return tracker;
    }
}
