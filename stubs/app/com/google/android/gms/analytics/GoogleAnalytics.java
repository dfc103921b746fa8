package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics service, which can't be had here: it logs what it is told and
 * keeps the activity reports in order.
 */
public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    /** "start Name" and "stop Name" for each reported activity, in the order reported. */
    public final List<String> reports = new ArrayList<String>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void reportActivityStart(Activity activity) {
        report("start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        report("stop " + activity.getClass().getSimpleName());
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    private synchronized void report(String report) {
        Log.i(TAG, report);
        reports.add(report);
    }
}
