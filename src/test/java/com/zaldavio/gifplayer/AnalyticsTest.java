/*
 * Checks that each tracked activity type reports start and stop to GoogleAnalytics, and that the
 * Analytics helpers turn screen views, events and custom dimensions into tracker hits. It also
 * checks that trimming memory halves or empties the shared image cache.
 */
package com.zaldavio.gifplayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.android.easytracker.Analytics;
import com.android.easytracker.AnalyticsApplication;
import com.android.easytracker.AnalyticsTrackedActionBarActivity;
import com.android.easytracker.AnalyticsTrackedActivity;
import com.android.easytracker.AnalyticsTrackedFragmentActivity;
import com.android.easytracker.AnalyticsTrackedPreferenceActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.zaldavio.ImageManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AnalyticsTest extends AppTestCase {

    @Test
    public void trackedActivitiesReportStartAndStopAndSendHits() {
        List<String> reports = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).reports;
        for (Class<? extends Activity> tracked : List.of(GifListActivity_.class, AnalyticsTrackedActivity.class,
                AnalyticsTrackedActionBarActivity.class, AnalyticsTrackedFragmentActivity.class,
                AnalyticsTrackedPreferenceActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(tracked).setup();
            // reports grows in order, so its last entry is the latest lifecycle report: setup has
            // started the activity, and stop must append the stop report.
            assertEquals("start " + tracked.getSimpleName(), reports.get(reports.size() - 1));
            controller.stop();
            assertEquals("stop " + tracked.getSimpleName(), reports.get(reports.size() - 1));
        }

        List<Map<String, String>> hits = ((AnalyticsApplication) RuntimeEnvironment.getApplication()).getTracker().hits;
        Analytics.trackView("Grid");
        // The screen name set by trackView is carried by later hits, as the following event's
        // screenName shows.
        assertEquals(Map.of("type", "screenview", "screenName", "Grid"), hits.get(hits.size() - 1));
        // The numeric value 3 is recorded as the string "3".
        Analytics.trackEvent("ActionBar", "click", "Share app", 3);
        assertEquals(Map.of("type", "event", "category", "ActionBar", "action", "click", "label", "Share app",
                "value", "3", "screenName", "Grid"), hits.get(hits.size() - 1));
        Analytics.setCustomDimension(1, "v2");
        // Custom dimension index 1 appears under the key dimension1 on the latest hit.
        assertEquals("v2", hits.get(hits.size() - 1).get("dimension1"));
    }

    @Test
    public void trimmingMemoryEmptiesOrHalvesTheImageCache() {
        for (int i = 0; i < 4; i++) {
            // Four 10x10 bitmaps go in; full is however many the cache keeps, which is 4 if none
            // were evicted.
            ImageManager.cache.put("key" + i, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }
        int full = ImageManager.cache.size();
        CrashlyticsApp app = (CrashlyticsApp) RuntimeEnvironment.getApplication();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        // A background trim halves the cache by count: 4 entries leave 4 / 2 = 2.
        assertEquals(full / 2, ImageManager.cache.size());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        // A moderate trim empties the cache completely.
        assertEquals(0, ImageManager.cache.size());
    }
}
