/*
 * Wraps android.util.Log debug, info and error calls behind the public static BNDebug switch,
 * which starts true; setting it false silences all three methods.
 */
package com.garlalin.fetch;

import android.util.Log;

public class MyLog {

	public static boolean BNDebug = true;

	public static void d(String Tag, String Message) {
		if (BNDebug) {
			Log.d(Tag, Message);
		}
	}

	public static void i(String Tag, String Message) {
		if (BNDebug) {
			Log.i(Tag, Message);
		}
	}

	public static void e(String Tag, String Message) {
		if (BNDebug) {
			Log.e(Tag, Message);
		}
	}
}
