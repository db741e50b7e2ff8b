/*
 * Static holder for the user agent and an app context. The user agent is only stored and read
 * back, while the context set by setContext feeds the name, version and screen-size reads, so
 * setContext must run first.
 */
package com.garlalin.fetch.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The end user's user agent and the app facts sent with the ad request.
 */
public class UserAgent {

	private static String uA = null;
	private static Context context = null;

	public static void setuA(String userAgent) {
		uA = userAgent;
	}

	public static String getuA() {
		return uA;
	}

	public static void setContext(Context passedContext) {
		context = passedContext;
	}

	public static String getAppName() {
		// Without a context the app name is empty rather than an error.
		if (context == null) {
			return "";
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	public static String getVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static double getScreenSizeInInches() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		double width = metrics.widthPixels / metrics.xdpi;
		double height = metrics.heightPixels / metrics.ydpi;
		// Rounds the diagonal to one decimal. For example, 1080x1920 px at 441 dpi gives 2.449 and
		// 4.354 inches, a diagonal of 4.995, times 10 is 49.95, rounded to 50, which gives 5.0.
		return Math.round(Math.sqrt(width * width + height * height) * 10) / 10.0;
	}
}
