/*
 * Keeps the SDK's settings and run-time flags as public static fields that any class reads and
 * writes directly, with no locking. Two methods also copy the location and the VAST entry counter
 * into the "ZWE" SharedPreferences so they outlast the process.
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

/**
 * Shared state of the SDK: the publisher JSON's settings (kept by PreferenceLoader in the "ZWE" and
 * publisher preferences) and the run-time state of WEService.
 */
public class DefaultManager {

	/**
	 * Static, so it should hold the application context and not an Activity, which would otherwise
	 * stay referenced for the life of the process.
	 */
	public static Context applicationContext = null;

	// Publisher JSON: main and ad parameters
	public static String sdkVersion = "1.0";
	public static boolean isWEEnabled = false;
	public static String tagURL = "";
	public static int startTime = 0;
	public static int endTime = 0;
	public static int deviceCap = -1; // -1: no cap
	public static String onVideoCompleteTracker = "";
	public static boolean isDemo = false;
	public static String appNextPlacementId = "";

	// Publisher JSON: WE page parameters
	public static String publisherText = "";
	public static int messageTimer = 3;
	public static String fontFileLink = "";
	public static String fontFilePath = "";
	public static String replayIcon = "";
	public static String replayIconPath = "";
	public static String closeIcon = "";
	public static String closeIconPath = "";
	public static String submitIcon = "";
	public static String submitIconPath = "";
	/**
	 * These defaults hold until the publisher JSON sets them: black for layoutBackgroundColor, and
	 * white for qTextColor and aTextColor.
	 */
	public static String layoutBackgroundColor = "#000000";
	public static String qTextColor = "#FFFFFF";
	public static String aTextColor = "#FFFFFF";
	public static int maxAttemptCounter = 3;
	public static int charCountToVerify = 3;
	public static String acceptedCharSet = "";
	public static String endCardOrientation = "";
	public static boolean disableKeyboard = false;
	public static boolean mandatoryRewardCallback = false;
	public static int maxPictoCharSupport = 12;

	// Geo location
	public static String latitude = "";
	public static String longitude = "";
	public static String locationTime = "";

	public static String cookieValue = "";

	// Run-time state
	public static boolean isInitialized = false;
	public static boolean isAdAvailable = false;
	public static int AdId = 0;
	public static int VASTEntryCounter = 0;
	public static boolean Vast_srv = false;
	public static boolean excptn = false;
	public static boolean isCycleRequestorRunning = false;
	public static boolean isTrackerFiring = false;
	public static boolean urlFireState = true;
	public static boolean pauseMonitor = false;
	public static int adWatchCounter = 0;
	public static String dateToday = "";
	public static long epochTime = 0;
	public static int ConnectionType = 0;
	public static int WifiBuffer = 0;
	public static int DataBuffer = 0;
	public static long adMediaExpiryDuration = 259200000; // 3 days, as AdLoader.fetchAd

	/**
	 * Needs a non-null location. The fields and the preferences keep the same strings: degrees as
	 * String.valueOf gives them, and the fix time as epoch milliseconds.
	 */
	public static void setCurrentLocation(Context context, Location location) {
		latitude = String.valueOf(location.getLatitude());
		longitude = String.valueOf(location.getLongitude());
		locationTime = String.valueOf(location.getTime());
		// apply() writes the preferences in the background, while the static fields above already
		// hold the new values for readers in this process.
		SharedPreferences.Editor editor = context.getSharedPreferences("ZWE", Context.MODE_PRIVATE).edit();
		editor.putString("key_latitude", latitude);
		editor.putString("key_longitude", longitude);
		editor.putString("key_loc_time", locationTime);
		editor.apply();
	}

	/**
	 * Clears the counter and the Vast_srv flag in memory and stores the zeroed counter, so a
	 * restart does not bring back the old count.
	 */
	public static void resetVAST(Context context) {
		Log.d("ZWE_SDK", "DefaultManager - resetVAST");
		VASTEntryCounter = 0;
		Vast_srv = false;
		SharedPreferences.Editor editor = context.getSharedPreferences("ZWE", Context.MODE_PRIVATE).edit();
		// The counter is stored as a string, so code reading "VASTEntryCounter" back has to parse
		// it.
		editor.putString("VASTEntryCounter", String.valueOf(VASTEntryCounter));
		editor.apply();
	}
}
