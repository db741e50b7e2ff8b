/*
 * Keeps one ad-config string in the "rubicko_preferences" SharedPreferences, reached through a
 * lazily made shared instance.
 */
package com.prilanor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class RbPreferences {

    private static final String PREFERENCE_NAME = "rubicko_preferences";
    private static final String KEY_AD_CONFIG = "ad_config";
    private static RbPreferences rbPreferences;
    private SharedPreferences sharedPreferences;

    private RbPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static RbPreferences getInstance(Context context) {
        if (rbPreferences == null) {
            // Built on the application context so the static instance never holds an Activity.
            rbPreferences = new RbPreferences(context.getApplicationContext());
        }
        return rbPreferences;
    }

    public String getAdConfig() {
        // Gives null until saveAdConfig has stored a value.
        return sharedPreferences.getString(KEY_AD_CONFIG, null);
    }

    public void saveAdConfig(String adConfig) {
        // apply() writes to disk in the background, but getAdConfig sees the new value at once
        // because SharedPreferences updates its in-memory copy immediately.
        sharedPreferences.edit().putString(KEY_AD_CONFIG, adConfig).apply();
    }
}
