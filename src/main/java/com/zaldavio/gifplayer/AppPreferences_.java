package com.zaldavio.gifplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class AppPreferences_
    extends SharedPreferencesHelper
{

    public AppPreferences_(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public AppPreferences_.AppPreferencesEditor_ edit() {
        return new AppPreferences_.AppPreferencesEditor_(getSharedPreferences());
    }

    public BooleanPrefField showAds() {
        return booleanField("showAds", true);
    }

    public static final class AppPreferencesEditor_
        extends EditorHelper<AppPreferences_.AppPreferencesEditor_>
    {

        AppPreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<AppPreferences_.AppPreferencesEditor_> showAds() {
            return booleanField("showAds");
        }
    }

}
