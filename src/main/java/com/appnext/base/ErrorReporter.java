package com.appnext.base;

import android.util.Log;

/**
 * Reports the errors of the AppNext base code
 */
public class ErrorReporter {

    private static final String TAG = "AppnextBase";

    public static void report(Throwable throwable) {
        Log.e(TAG, "error", throwable);
    }
}
