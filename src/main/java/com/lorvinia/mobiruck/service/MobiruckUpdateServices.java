/*
 * Runs on the IntentService worker thread once for each queued intent. It reads the MobiruckEvent
 * extra, gathers device data (the IMEI only with phone permission, a Firebase token only when
 * enabled) and the install values PreferenceStore already holds, then posts them through
 * ApiRequests.sendEvent. AttributionTracker sets the traffic type before the request. A JSON reply
 * whose status is "1", in any case, stores true under the event's name in preferences. Any other
 * status, a null reply or malformed JSON is only logged.
 */
package com.lorvinia.mobiruck.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorvinia.mobiruck.ApiRequests;
import com.lorvinia.mobiruck.MobiruckEvent;
import com.lorvinia.mobiruck.MobiruckSdk;
import com.lorvinia.mobiruck.a.AttributionTracker;
import com.lorvinia.mobiruck.b.Logger;
import com.lorvinia.mobiruck.b.MobiruckUtils;
import com.lorvinia.mobiruck.b.PreferenceStore;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an event (extra "event") with the data the install stored; a status "1" answer
 * marks the event posted, so it is sent once.
 */
public class MobiruckUpdateServices extends IntentService {

    /**
     * Starts as "1"; the check below calls back synchronously and overwrites it before each
     * request, with "0" when a listed package is installed.
     */
    private String trafficType = "1";

    public MobiruckUpdateServices() {
        super("MobiruckUpdateServices");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MobiruckEvent event = (MobiruckEvent) intent.getSerializableExtra("event");
        Context context = getApplicationContext();
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        MobiruckUtils deviceUtils = new MobiruckUtils(context);
        boolean proceed = MobiruckUtils.hasPhonePermission(context);

        String imei = null;
        if (proceed) {
            try {
                // getImei exists only from API 26, so NoSuchMethodError is caught alongside
                // SecurityException; either one leaves imei null.
                imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            } catch (SecurityException | NoSuchMethodError e) {
                Logger.debug("error : " + e.getLocalizedMessage());
            }
        }
        String gcmToken = null;
        // Null when Firebase is off and an empty string when fetching the token threw, so
        // sendEvent gets the two cases apart.
        if (MobiruckSdk.getInstance().isFireBaseEnabled()) {
            try {
                gcmToken = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                gcmToken = "";
                Logger.debug("error : " + e.getLocalizedMessage());
            }
        }
        // setPhonePermission has no effect on the tracker's result; only the enabled flag and the
        // package list decide it.
        AttributionTracker.create(this)
                .setPhonePermission(proceed)
                .addPackageName("com.bluestacks")
                .setEnabled(true)
                .check(new AttributionTracker.AttributionCallback() {
                    @Override
                    public void onResult(boolean attributionSuccess) {
                        trafficType = attributionSuccess ? "1" : "0";
                    }
                });

        // Positional arguments whose order must match sendEvent's parameters exactly: most are
        // strings, so a swap still compiles. Missing UTM, s1 to s3 and cc values go as empty
        // strings, and missing index, IP and location values as null.
        JSONObject json = new ApiRequests().sendEvent(preferences.getAppKey(), preferences.getString("mobiruck_index", null),
                context, preferences.getRefValue(), event, deviceUtils.getAppName(), imei,
                preferences.getString("ip_address", null), Build.BRAND, Build.MODEL,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                deviceUtils.getSystemInfo(), preferences.getString("country", null),
                preferences.getString("state", null), preferences.getString("region", null),
                preferences.getString("utm_campaign", ""), preferences.getString("utm_content", ""),
                preferences.getString("utm_medium", ""), preferences.getString("utm_source", ""),
                preferences.getString("utm_term", ""), preferences.getString("utm_tid", ""),
                preferences.getString("utm_network", ""), gcmToken, null, MobiruckUtils.getAppVersion(context),
                deviceUtils.encryptData("doseraads"), preferences.getString("s1", ""), preferences.getString("s2", ""),
                preferences.getString("s3", ""), preferences.getString("cc", ""), trafficType);

        if (json != null) {
            try {
                Logger.debug("event response :: " + json.toString());
                // getString throws JSONException when status is absent; the catch logs it, and
                // nothing is stored.
                if (json.getString("status").equalsIgnoreCase("1")) {
                    preferences.putBoolean(event.getEvent(), true);
                }
            } catch (JSONException e) {
                Logger.debug("event JSON Exception : " + e.getLocalizedMessage());
            }
        } else {
            Logger.debug(" json obj is null");
        }
    }
}
