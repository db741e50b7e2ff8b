/*
 * Each check asks ConnectivityManager for the active network afresh and keeps nothing between
 * calls. getLinkSpeed builds on isConnectedWifi, and the carrier reads go to TelephonyManager.
 */
package com.garlalin.fetch.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Connection facts: connected or not, by which network, the carrier and the link speed.
 */
public class NetworkUtil {

	/**
	 * Null when no network is active, for example in airplane mode, so every caller tests for null
	 * before reading it.
	 */
	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isConnectedMobile(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** @return "2G", "3G", "4G" or "?" for the mobile network type. */
	public static String getNetworkClass(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// Uses the active network's subtype, so a missing network maps to NETWORK_TYPE_UNKNOWN. An
		// active Wi-Fi network usually reports subtype 0 and so gives "?".
		switch (info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4G";
			// Any type not listed, such as GSM or NR, also gives "?".
			default:
				return "?";
		}
	}

	public static String getNetworkOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty string stands in for a missing telephony service.
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	/** @return the MCC and MNC of the network operator, e.g. "40410". */
	public static String getNetworkOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? "" : tm.getNetworkOperator();
	}

	/** @return the Wi-Fi link speed in kbps (as a VAST bitrate), or -1 when unknown. */
	public static int getLinkSpeed(Context context) {
		// Without Wi-Fi there is no link speed to read, so mobile or no connection gives -1 at
		// once.
		if (!isConnectedWifi(context)) {
			return -1;
		}
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// WifiInfo reports the speed in Mbps, and the -1 covers a missing connection info.
		int mbps = wm.getConnectionInfo() == null ? -1 : wm.getConnectionInfo().getLinkSpeed();
		// Converts to kbps, so 72 Mbps gives 72000. A reading of 0 or less, including the unknown
		// value -1, gives -1.
		return mbps > 0 ? mbps * 1000 : -1;
	}
}
