/*
 * Gathers device, app, campaign and location details into fields, reads the Play install referrer,
 * and reports the install to the server once. The flow depends on order. onHandleIntent fills the
 * fields first, then starts the referrer connection; the referrer's worker thread stores the
 * referrer parameters in PreferenceStore, re-reads them, and calls sendInstallData unless
 * "installed" is already set. sendInstallData records the server's status in preferences and may
 * start a background token refresh. With no network at the start nothing is sent in this run.
 */
package com.lorvinia.mobiruck.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lorvinia.mobiruck.ApiRequests;
import com.lorvinia.mobiruck.MobiruckReferrerReceiver;
import com.lorvinia.mobiruck.MobiruckSdk;
import com.lorvinia.mobiruck.ReferrerParams;
import com.lorvinia.mobiruck.a.AttributionTracker;
import com.lorvinia.mobiruck.b.Logger;
import com.lorvinia.mobiruck.b.PreferenceStore;
import com.lorvinia.mobiruck.b.MobiruckUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobiruckInstallServices extends IntentService {

    /**
     * Kept as a field so the worker thread can read the referrer and close the connection after
     * the listener callback returns.
     */
    InstallReferrerClient referrerClient;
    /**
     * Result of the phone-permission check. It gates the IMEI read and is handed to
     * AttributionTracker.
     */
    private boolean proceed = false;

    /**
     * Shared between onHandleIntent, the referrer thread and the token-refresh thread. trafficType
     * starts as "1" until the attribution callback changes it.
     */
    private  String deviceModel,androidId,refValue,appName,deviceBrand,deviceInfo,adId,
            country,state,city,imei,appVersion,ipAddress, trafficType = "1",gcmToken,
            utmCampaign,utmSource,utmMedium,utmTerm,utmContent,utmTid,utmRefer,utmNetwork,
            s1Value,s2Value,s3Value,countryCode;

    private PreferenceStore preferences;
    private MobiruckUtils deviceUtils;
    private ReferrerParams geoInfo;
    public MobiruckInstallServices() {
        super("MobiruckInstallServices");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        deviceUtils = new MobiruckUtils(getApplicationContext());
        proceed  = MobiruckUtils.hasPhonePermission(getApplicationContext());

        preferences = PreferenceStore.getInstance(getApplicationContext());
        // The stored ref value is read once here and sent unchanged with the install request.
        refValue = preferences.getRefValue();

        Logger.debug("MobiruckInstallServices=>onHandleIntent refvalue :" + refValue);

        appName = deviceUtils.getAppName();
        androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if(MobiruckSdk.getInstance().isFireBaseEnabled()) {
            try {
                // A failed token fetch stores "" rather than null, and later fetches only retry on
                // null. After an exception here, no further attempt is made until refreshFcmToken.
                gcmToken = FirebaseInstanceId.getInstance().getToken();
            }catch (Exception e) {
                gcmToken = "";
                Logger.debug("error : " + e.getLocalizedMessage());
            }
        }

        // These are the campaign values stored before this run; they are reloaded after the
        // referrer parameters are saved.
        utmCampaign = preferences.getString("utm_campaign","");
        utmContent = preferences.getString("utm_content","");
        utmMedium = preferences.getString("utm_medium","");
        utmSource = preferences.getString("utm_source","");
        utmTerm = preferences.getString("utm_term","");
        utmTid = preferences.getString("utm_tid","");
        utmRefer = preferences.getString("utm_refer","");
        utmNetwork = preferences.getString("utm_network","");
        s1Value  = preferences.getString("s1","");
        s2Value  = preferences.getString("s2","");
        s3Value  = preferences.getString("s3","");
        countryCode = preferences.getString("cc","");

        Logger.debug("b4 utm_campaign: " +  utmCampaign);
        Logger.debug("utm_content: " +  utmContent);
        Logger.debug("utm_medium: " +  utmMedium);
        Logger.debug("utm_source: " +  utmSource);
        Logger.debug("utm_term: " +  utmTerm);
        Logger.debug("utm_tid: " +  utmTid);
        Logger.debug("utm_network: " +  utmNetwork);
        Logger.debug("utm_refer: " +  utmRefer);
        Logger.debug("s1: " + s1Value);
        Logger.debug("s2: " + s2Value);
        Logger.debug("s3: " + s3Value);
        Logger.debug("cc: " + countryCode);
        Logger.debug("b4 gcm : " +  gcmToken);
        Logger.debug("b4 Unique Id : " + MobiruckUtils.getDeviceId(getApplicationContext()));

        Logger.debug(" --------------------------------- ");


        // Without network the method ends here, with no referrer lookup, no install report, and no
        // retry inside this service.
        if(deviceUtils.isNetworkAvailable()) {

            deviceModel = Build.MODEL;
            deviceBrand = Build.BRAND;
            deviceInfo = deviceUtils.getSystemInfo();
            try {
                // adId stays null if the advertising-id lookup throws.
                adId = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
            } catch (Exception e) {
                Logger.debug("error : " + e.getLocalizedMessage());
            }

            // If this second check fails, geoInfo stays null, and country, state, city and the IP
            // address are sent as null.
            if (deviceUtils.isNetworkAvailable())
                geoInfo = deviceUtils.getGeoDetails();


            if (geoInfo != null) {
                // The ReferrerParams getters are mapped as they stand. city is stored under the
                // key "region".
                ipAddress = geoInfo.getCampaign();
                country = geoInfo.getTerm();
                state = geoInfo.getSource();
                city = geoInfo.getMedium();

                preferences.putString("country", country);
                preferences.putString("state", state);
                preferences.putString("region", city);
                preferences.putString("ip_address", ipAddress);
            }

            if (proceed) {
                try {
                    // getImei exists only from API 26. NoSuchMethodError covers older devices and
                    // SecurityException covers a refused permission; either leaves imei null.
                    imei = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getImei();
                } catch (SecurityException | NoSuchMethodError e) {
                    Logger.debug("error : " + e.getLocalizedMessage());
                }
            }

            Logger.debug("proceed: " + proceed);
            Logger.debug("refvalue: " + refValue);
            Logger.debug("country: " + country);
            Logger.debug("state: " + state);
            Logger.debug("city: " + city);
            Logger.debug("imei: " + imei);
            Logger.debug("android: " + androidId);
            appVersion = MobiruckUtils.getAppVersion(getApplicationContext());

            // Returns as soon as the connection is requested; the referrer read and install report
            // continue asynchronously after onHandleIntent ends.
            fetchInstallReferrer();
        }
    }

    /**
     * Method to fetch install referrer from play store
     */
    private void fetchInstallReferrer() {
        Logger.debug("handleInstallReferrerlClient ");
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only OK leads to an install report. FEATURE_NOT_SUPPORTED, SERVICE_UNAVAILABLE
                // and any other code just end the flow.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                Logger.debug(" " + " Response OK  ");
                                // Sent as -1 when reading the referrer throws before the
                                // timestamps are set.
                                long referrerClickTime = -1;
                                long appInstallTime = -1;

                                try {
                                    // Retries the token only when it is still null; an earlier
                                    // failure that left "" is not retried here.
                                    if(MobiruckSdk.getInstance().isFireBaseEnabled() && gcmToken == null) {
                                        if (MobiruckSdk.getInstance().isFireBaseEnabled()) {
                                            try {
                                                gcmToken = FirebaseInstanceId.getInstance().getToken();
                                            } catch (Exception e) {
                                                gcmToken = "";
                                                Logger.debug("error : " + e.getLocalizedMessage());
                                            }
                                        }
                                    }
                                    ReferrerDetails response = referrerClient.getInstallReferrer();

                                    // Parses the referrer query string and copies each key listed
                                    // in sources into preferences. Keys absent from the referrer
                                    // keep their earlier stored values.
                                    Map<String, String> tags = MobiruckReferrerReceiver.getHashMapFromQuery(response.getInstallReferrer());
                                    if (tags != null) {
                                        for (String key : MobiruckReferrerReceiver.sources) {
                                            String value = tags.get(key);
                                            if (value != null)
                                                preferences.putString(key,value);
                                        }
                                    }

                                    // Both timestamps are in seconds, as the Play referrer API
                                    // reports them.
                                    referrerClickTime = response.getReferrerClickTimestampSeconds();
                                    appInstallTime = response.getInstallBeginTimestampSeconds();

                                    // Reloaded so the values just written from the referrer are
                                    // the ones sent in the install request.
                                    utmCampaign = preferences.getString("utm_campaign","");
                                     utmContent = preferences.getString("utm_content","");
                                     utmMedium = preferences.getString("utm_medium","");
                                     utmSource= preferences.getString("utm_source","");
                                     utmTerm = preferences.getString("utm_term","");
                                     utmTid= preferences.getString("utm_tid","");
                                    utmRefer= preferences.getString("utm_refer","");
                                    utmNetwork = preferences.getString("utm_network","");
                                    s1Value  = preferences.getString("s1","");
                                    s2Value  = preferences.getString("s2","");
                                    s3Value  = preferences.getString("s3","");
                                    countryCode = preferences.getString("cc","");


                                    Logger.debug("utm_campaign: " +  utmCampaign);
                                    Logger.debug("utm_content: " +  utmContent);
                                    Logger.debug("utm_medium: " +  utmMedium);
                                    Logger.debug("utm_source: " +  utmSource);
                                    Logger.debug("utm_term: " +  utmTerm);
                                    Logger.debug("utm_tid: " +  utmTid);
                                    Logger.debug("utm_network: " +  utmNetwork);
                                    Logger.debug("utm_refer: " +  utmRefer);
                                    Logger.debug("s1: " + s1Value);
                                    Logger.debug("s2: " + s2Value);
                                    Logger.debug("s3: " + s3Value);
                                    Logger.debug("cc: " + countryCode);

                                    Logger.debug("gcm : " +  gcmToken);

                                    Logger.debug(" " + " Response OK  exception  install refer : " + response.getInstallReferrer());
                                    Logger.debug(" " + " Response OK  exception  click time : " + referrerClickTime);
                                    Logger.debug(" " + " Response OK  exception  install time : " + appInstallTime);

                                } catch (Exception e) {
                                    Logger.debug(" " + " Response OK  exception : " + e.getLocalizedMessage());

                                }
                                // Reached even after an exception, because the catch above
                                // swallows it, so the connection is always closed.
                                referrerClient.endConnection();

                                // The "installed" flag limits reporting until the server accepts
                                // the install. After a failed referrer read this still sends, with
                                // -1 timestamps.
                                if (!preferences.getBoolean("installed", false))
                                    sendInstallData(referrerClickTime, appInstallTime);
                            }
                        }).start();

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Logger.debug(" " + " FEATURE_NOT_SUPPORTED  ");
                        // API not available on the current Play Store app.

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Logger.debug(" " + " SERVICE_UNAVAILABLE  ");
                        // Connection couldn't be established.
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Method to perform install action
     */
    private void sendInstallData(long referrerClickTime,long appInstallTime) {

        // The "com.bluestacks" package name and the phone-permission result are passed to
        // AttributionTracker before the check runs. The callback maps success to "1" and failure
        // to "0".
        AttributionTracker.create(this)
                .setPhonePermission(proceed)
                .addPackageName("com.bluestacks")
                .setEnabled(true)
                .check(new AttributionTracker.AttributionCallback() {
                    @Override
                    public void onResult(boolean attributionSuccess) {
                        if(attributionSuccess)
                            trafficType = "1";
                        else
                            trafficType = "0";

                    }
                });


        // trafficType is read right after check returns. The request carries whatever the callback
        // has set by then, or the default "1".
        Logger.debug("update trafficType : " + trafficType);
        Logger.debug("update trafficType gcm : " + gcmToken);

        if(MobiruckSdk.getInstance().isFireBaseEnabled()) {
            if (gcmToken == null) {
                try {
                    gcmToken = FirebaseInstanceId.getInstance().getToken();
                } catch (Exception e) {
                    gcmToken = "";
                    Logger.debug("error : " + e.getLocalizedMessage());
                }
            }
            // Records whether a usable token exists, so a missing one can be refreshed after the
            // install response.
            if (gcmToken == null || gcmToken.isEmpty())
                preferences.putBoolean("gcm_empty", true);
            else
                preferences.putBoolean("gcm_empty", false);
        }
            Logger.debug("update trafficType gcm : " + gcmToken);

        // A blocking network call on the referrer worker thread that sends every collected field
        // plus both referrer timestamps. A null result means no response object was obtained.
        JSONObject json = new ApiRequests().sendInstall(preferences.getAppKey(), getApplicationContext(), appVersion, refValue, appName,
                imei, ipAddress, deviceBrand, deviceModel, androidId, deviceInfo,
                country, state, city, utmCampaign, utmContent, utmMedium, utmSource,
                utmTerm,utmTid, utmNetwork, gcmToken, adId, deviceUtils.encryptData("doseraads"),
                s1Value, s2Value, s3Value, countryCode, trafficType,referrerClickTime,appInstallTime);

           if (json != null) {
                try {
                    Logger.debug("install response :: " + json.toString());
                    // Status "1" marks the install and stores the server index. "-1" sets
                    // app_not_active but leaves "installed" false, so a later run sends again. "0"
                    // marks the install without an index, and other values change nothing. A
                    // missing "status" or "index" key throws JSONException and skips the token
                    // refresh below.
                    String status = json.getString("status");
                    if (status.equalsIgnoreCase("1")) {
                        preferences.putBoolean("installed", true);
                        preferences.putString("mobiruck_index", json.getString("index"));
                    } else if (status.equalsIgnoreCase("-1")) {
                        preferences.putBoolean("app_not_active", true);

                    } else if (status.equalsIgnoreCase("0")) {
                        preferences.putBoolean("installed", true);
                    }


                    // Only when the token was missing does a refresh run, and it reports the token
                    // separately once one is available.
                    if (preferences.getBoolean("gcm_empty", false) && MobiruckSdk.getInstance().isFireBaseEnabled()) {
                        refreshFcmToken();
                    }

                } catch (JSONException e) {
                    Logger.debug("update JSON Exception : " + e.getLocalizedMessage());

                }
            } else {
                Logger.debug(" json obj is null");
            }

        // The topic subscription happens whatever the install response was, including a null
        // response.
        if(MobiruckSdk.getInstance().isFireBaseEnabled())
        FirebaseMessaging.getInstance().subscribeToTopic("globals");
    }

    /**
     * Method to refresh FCM Token
     */
    private void refreshFcmToken() {
        // Fetches the token on its own thread. A non-empty token is sent with sendGcmUpdate and
        // followed by the topic subscription; any exception is ignored and nothing is retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    gcmToken = FirebaseInstanceId.getInstance().getToken();

                    Logger.debug("update updateFcmToken gcm : " + gcmToken);


            if(gcmToken!= null && !gcmToken.isEmpty()) {
                MobiruckUtils.sendGcmUpdate(gcmToken,getApplicationContext());
                FirebaseMessaging.getInstance().subscribeToTopic("globals");
            }
                }catch (Exception e){

                }
            }
        }).start();

    }

}
