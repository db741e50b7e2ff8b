/*
 * Thin wrappers over Android Log that prefix every tag with "devon-" and drop the message while
 * isLogEnabled is false.
 */
package com.prilanor.utils;

import android.util.Log;

public class RbLogger {

    /**
     * Public and static, so any code can turn all four log levels off at once; starts as true.
     */
    public static boolean isLogEnabled= true;

    public static void logVerbose(String tag,String messsage) {
        if (isLogEnabled) {
            Log.v("devon-"+tag, messsage);
        }
    }

    public static void logDebug(String tag,String messsage) {
        if (isLogEnabled) {
            Log.d("devon-"+tag, messsage);
        }
    }

    public static void logWarn(String tag,String messsage) {
        if (isLogEnabled) {
            Log.w("devon-"+tag, messsage);
        }
    }

    public static void logInfo(String tag,String messsage) {
        if (isLogEnabled) {
            Log.i("devon-"+tag, messsage);
        }
    }
}
