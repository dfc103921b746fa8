/*
 * Reports a screen view named after the runtime subclass each time the fragment resumes.
 */
package com.zaldavio.gifplayer.fragments;

import android.app.Fragment;

import com.android.easytracker.Analytics;

public class AnalyticsTrackedFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackView(getClass().getSimpleName());
    }
}
