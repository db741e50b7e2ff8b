/*
 * Sends debug and warning messages to Android's log, tagged "Mobiruck", unless the shared static
 * flag is off.
 */
package com.lorvinia.mobiruck.b;

import android.util.Log;

public class Logger {
    public static boolean enabled = true;
    
    public static void debug(String msg) {
        if (enabled)
            Log.d("Mobiruck", msg);
    }
    
    public static void warn(String msg) {
        if (enabled)
            Log.w("Mobiruck", msg);
    }
}
