/*
 * Static helper that sends Google Analytics hits, but only when the package holds the INTERNET
 * permission. The lifecycle calls setContext and trackActivityStart check that permission once and
 * remember the latest context in a weak reference. trackEvent, setCustomDimension and trackView
 * then read the cached permission state and context and send through getTracker. Until one of the
 * checking calls has run, the state stays unchecked and those senders drop their hits.
 */
package com.android.easytracker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.Map;

public class Analytics {
    /**
     * Held weakly so a finished activity can still be garbage collected; once it is, get() returns
     * null and the hit methods skip sending.
     */
    private static WeakReference<Context> contextRef = new WeakReference<Context>(null);
    // 1 means the INTERNET permission has not been checked yet
    private static int internetPermissionState = 1;

    public static void setContext(Context context) {
        if (hasInternetPermission(context)) {
            contextRef = new WeakReference<Context>(context);
            GoogleAnalytics.getInstance(context);
        }
    }

    public static void trackActivityRetainNonConfigurationInstance() {
        if (internetPermissionState == PackageManager.PERMISSION_GRANTED) {
        }
    }

    public static void trackActivityStart(Activity activity) {
        if (hasInternetPermission(activity)) {
            contextRef = new WeakReference<Context>(activity);
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        }
    }

    public static void trackActivityStop(Activity activity) {
        if (hasInternetPermission(activity)) {
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        }
    }

    public static void trackEvent(String category, String action, String label,
            int value) {
        // Reads the cached state without checking it, so the event is dropped if neither
        // setContext nor trackActivityStart has run yet.
        if (internetPermissionState == PackageManager.PERMISSION_GRANTED) {
            Context context = contextRef.get();
            if (context != null) {
                Map<String, String> event = new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build();
                Analytics.getTracker(context).send(event);
            }
        }
    }

    public static void setCustomDimension(int index, String value) {
        if (internetPermissionState == PackageManager.PERMISSION_GRANTED) {
            Context context = contextRef.get();
            if (context != null) {
                Analytics.getTracker(context).send(new HitBuilders.AppViewBuilder()
                        .setCustomDimension(index, value)
                        .build());
            }
        }
    }

    /**
     * This method takes a screenName, which you'd like to track.
     * @param name the screen name to track
     */
    public static void trackView(String name) {
        if (internetPermissionState == PackageManager.PERMISSION_GRANTED) {
            Context context = contextRef.get();
            if (context != null) {
                Tracker t = Analytics.getTracker(context);
                t.setScreenName(name);
                t.send(new HitBuilders.AppViewBuilder().build());
            }
        }
    }
    
    public static Tracker getTracker(Context context) {
        // The cast requires the application context to be an AnalyticsApplication; any other
        // Application class throws ClassCastException here.
        AnalyticsApplication application = (AnalyticsApplication) context.getApplicationContext();
        return application.getTracker();
    }
    
    private static boolean hasInternetPermission(Context context) {
        // Example: the first call sees 1, asks the PackageManager and stores 0 on grant, so later
        // calls return true without another lookup.
        if (Analytics.internetPermissionState == 1) {
            Analytics.internetPermissionState = context.getPackageManager().checkPermission(
                        "android.permission.INTERNET", context.getApplicationInfo().packageName);
        }
        return Analytics.internetPermissionState == PackageManager.PERMISSION_GRANTED;
    }
}
