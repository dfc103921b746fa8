/*
 * Preference screen that reports itself to Google Analytics. onCreate registers it with Analytics,
 * onStart and onStop report start and stop, and onRetainNonConfigurationInstance notifies
 * Analytics while returning the superclass's retained object. Unlike the other base activities
 * here, it creates no Handler.
 */
package com.android.easytracker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 
 * @note PERMISSION_GRANTED is required 
 * <uses-permission android:name="android.permission.INTERNET" />
 *
 */
public class AnalyticsTrackedPreferenceActivity extends PreferenceActivity {

    /**
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Object retainedObj = super.onRetainNonConfigurationInstance();
        Analytics.trackActivityRetainNonConfigurationInstance();
        return retainedObj;
    }

    /**
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the one-time permission check and stores this activity as the context used by later
        // trackEvent and trackView calls.
        Analytics.setContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.trackActivityStop(this);
    }
}
