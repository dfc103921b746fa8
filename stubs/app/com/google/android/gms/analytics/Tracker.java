package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: it logs each hit and keeps the hits in the order sent.
 */
public class Tracker {
    private final String trackingId;
    private String screenName;

    /** The hits sent, each with the tracker's screen name under "screenName" when one is set. */
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Unlike the real tracker, which uploads hits, this one only logs and keeps them.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        Log.i(GoogleAnalytics.TAG, trackingId + " " + hit);
        hits.add(hit);
    }
}
