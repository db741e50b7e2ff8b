package com.appnext.base.utils;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own
 */
public class ContextHolder {

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
