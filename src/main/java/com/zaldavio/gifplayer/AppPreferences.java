/*
 * Declares the application-wide showAds preference, default true; AndroidAnnotations generates
 * AppPreferences_ from it.
 */
package com.zaldavio.gifplayer;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value=SharedPref.Scope.APPLICATION_DEFAULT)
public interface AppPreferences {
	@DefaultBoolean(true)
	boolean showAds();
}
