/*
 * Base activity that reports its lifecycle to Google Analytics. onCreate registers it with
 * Analytics, which checks the INTERNET permission once, and onStart and onStop report start and
 * stop. It also creates a Handler for subclasses.
 */
package com.android.easytracker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class AnalyticsTrackedFragmentActivity extends Activity {
    private Handler handler;

    /**
     * @return the handler
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * @param handler the handler to set
     */
    private void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the looper of the thread running onCreate; before this, getHandler returns
        // null.
        setHandler(new Handler());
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
