/*
 * Wraps one private SharedPreferences file behind a lazily created, process-wide instance with
 * typed getters and setters. Every write is committed synchronously. It holds the app key, the
 * referrer value, arbitrary string and boolean entries, and a set of recorded event names.
 */
package com.lorvinia.mobiruck.b;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PreferenceStore {
    private SharedPreferences prefs;
    private static PreferenceStore instance;
    
    /**
     * The Context of the first call creates the shared instance; Contexts passed on later calls
     * are ignored.
     */
    public static PreferenceStore getInstance(Context context) {
        if (instance == null)
            instance = new PreferenceStore(context);
        
        return instance;
    }
    
    /**
     * The constructor is public, so separate instances can also be made; they all read and write
     * the same file.
     */
    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("MOBIRUCK_PREFERRENCE",
                Context.MODE_PRIVATE);
    }
    
    public void putString(String key, String value) {
        // commit() blocks until the write finishes. Its success result is ignored here and in the
        // other setters.
        prefs.edit().putString(key, value).commit();
    }
    
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
    
    /**
     * Behaves the same as putString; it uses a separate name only.
     */
    public void putReferrerValue(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
    
    public void setAppKey(String key) {
        prefs.edit().putString("app_key", key).commit();
    }
    
    public void setRefValue(String value) {
        prefs.edit().putString("ref_value", value).commit();
    }
    
    /**
     * Returns an empty string, not null, when no key has been stored.
     */
    public String getAppKey() {
        return prefs.getString("app_key", "");
    }
    
    public String getRefValue() {
        return prefs.getString("ref_value", "");
    }
    
    public String getString(String key, String defVal) {
        return prefs.getString(key, defVal);
    }
    
    public boolean getBoolean(String key, boolean defVal) {
        return prefs.getBoolean(key, defVal);
    }
    
    public void addEvent(String name) {
        Set<String> s = prefs.getStringSet("event_set", null);
        
        // The stored set must not be modified in place, so work on a copy
        if (s == null)
            s = new HashSet<>();
        else
            s = new HashSet<>(s);
        
        // Adding a name that is already present leaves the set unchanged, so each event name is
        // kept only once.
        s.add(name);
        prefs.edit().putStringSet("event_set", s).commit();
    }
    
    /**
     * Returns null until the first addEvent call. Callers should not modify the returned set.
     */
    public Set<String> getEventSet() {
        return prefs.getStringSet("event_set", null);
    }
}
