/*
 * Keeps one Activity instance in a static field and uses it as the context for every banner
 * AdView. startAdMobActivity launches it from the application context. The constructor stores the
 * instance, and onCreate finishes it at once, but the reference is kept. getAd builds a banner and
 * starts loading it only once that field is set, and addAd puts the result at the top of a
 * container. Before the activity is constructed, both return null.
 */
package com.zaldavio.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zaldavio.gifplayer.R;

public final class AdMobActivity extends Activity {
	
	/**
	 * Set once by the constructor and never cleared in this class. It is volatile so that every
	 * thread sees the stored instance.
	 */
	public static volatile AdMobActivity AdMobMemoryLeakWorkAroundActivity;
	
	public AdMobActivity() {
		super();
		// A second construction throws, so the stored reference is never replaced.
		if (AdMobMemoryLeakWorkAroundActivity != null)
			throw new IllegalStateException("This activity should be created only once during the entire application life");
		AdMobMemoryLeakWorkAroundActivity = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing at once leaves nothing on screen; only the constructed instance is used.
		finish();
	}

	public static final void startAdMobActivity(Context context) {
		if (AdMobMemoryLeakWorkAroundActivity == null) {
			Intent i = new Intent(context.getApplicationContext(), AdMobActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
	
	public static final AdView getAd() {
		AdView adView = null;
		if (AdMobMemoryLeakWorkAroundActivity != null) {
			// The banner's context is the stored activity, not the caller's.
			adView = new AdView(AdMobMemoryLeakWorkAroundActivity);
			
			adView.setAdUnitId("ba869c8f909a46e9");
	  		adView.setAdSize(AdSize.BANNER);
	        // Create an ad request. Check logcat output for the hashed device ID to
	        // get test ads on a physical device.
	        AdRequest adRequest = new AdRequest.Builder()
	            .addTestDevice(AdMobMemoryLeakWorkAroundActivity.getString(R.string.test_device_ids))
	            .build();

	    	
	        // Loading has only started here, so the returned view may still be empty when it is
	        // attached.
	        adView.loadAd(adRequest);
		}
        return adView;
	}
	
	public static AdView addAd (ViewGroup container) {
		AdView adView = AdMobActivity.getAd();
		if (adView != null) {
			// Index 0 puts the banner before any existing children. The container is made visible
			// only when a banner was created.
			container.addView(adView, 0);
			container.setVisibility(View.VISIBLE);
		}
		return adView;
	}
}
