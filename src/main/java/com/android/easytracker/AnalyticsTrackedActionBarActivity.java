/*
 * Base activity that wires Google Analytics into its lifecycle. onCreate hands itself to
 * Analytics, which runs the one-time permission check, and onStart and onStop report the
 * activity's start and stop. It also creates a Handler for subclasses to fetch.
 */
package com.android.easytracker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class AnalyticsTrackedActionBarActivity extends Activity {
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
        // Bound to the looper of the thread running onCreate; getHandler returns null before this
        // line runs.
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
