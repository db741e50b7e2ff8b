/*
 * Reads device facts straight from android.os.Build and the screen configuration, with no state of
 * its own.
 */
package com.garlalin.fetch.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Device facts sent with the ad request.
 */
public class DeviceUtils {

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModelName() {
		return Build.MODEL;
	}

	/**
	 * Masks out the size bits and counts large (3) and xlarge (4) as a tablet, while normal (2)
	 * and small (1) are not.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
