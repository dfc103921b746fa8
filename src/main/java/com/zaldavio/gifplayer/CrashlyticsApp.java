/*
 * Application subclass. At startup it saves the application context and the device memory class in
 * static fields, then starts Crashlytics. When the system asks it to trim memory, it shrinks or
 * empties the shared ImageManager cache.
 */
package com.zaldavio.gifplayer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.android.easytracker.AnalyticsApplication;
import com.crashlytics.android.Crashlytics;
import com.zaldavio.ImageManager;

public class CrashlyticsApp extends AnalyticsApplication {
	private static Context context;
	/**
	 * Returned by getMemoryClass until onCreate replaces it with the ActivityManager value.
	 */
	private static int memoryClass = 0x10;

	public static Context getContext() {
		return context;
	}

	public static int getMemoryClass() {
		return memoryClass;
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Moderate pressure or higher, or any trim call below API 17, empties the whole cache.
		// Background level halves it, for example a size of 40 is trimmed to 20.
		if (level >= TRIM_MEMORY_MODERATE || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			ImageManager.cache.evictAll();
		} else if (level >= TRIM_MEMORY_BACKGROUND) {
			ImageManager.cache.trimToSize(ImageManager.cache.size() / 2);
		}
	    
	}

	@Override
	public void onCreate() {
		CrashlyticsApp.context = getApplicationContext();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// From API 11 the large-heap figure is read; below that, the standard one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			memoryClass = activityManager.getLargeMemoryClass();
		else
			memoryClass = activityManager.getMemoryClass();
		// Both static fields are set before super.onCreate, so the getters already return real
		// values during the superclass startup.
		super.onCreate();
		// The following line triggers the initialization of Crashlytics
		Crashlytics.start(this);
	}

}
