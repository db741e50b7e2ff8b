/*
 * Provides one shared tracker object that records installs, marks devices active and reports named
 * events, optionally mirroring them as Firebase Cloud Messaging topics. init must be called first,
 * because every other method reads the stored context and firebaseEnabled. startTracking picks one
 * of two paths from the stored installed flag: a delayed start of the install service on first
 * run, or a background active-device report on later runs. logEvent hands each new event name to
 * the update service and moves the topic subscription to that name.
 */
package com.lorvinia.mobiruck;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.lorvinia.mobiruck.b.Logger;
import com.lorvinia.mobiruck.b.MobiruckUtils;
import com.lorvinia.mobiruck.b.PreferenceStore;
import com.lorvinia.mobiruck.service.MobiruckInstallServices;
import com.lorvinia.mobiruck.service.MobiruckUpdateServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Set;

import org.json.JSONObject;

public class MobiruckSdk {

    private static MobiruckSdk instance;
    private Context context;
    private String appKey;
    private boolean firebaseEnabled;

    /**
     * Creates the instance lazily on the first call and returns that same object on later calls.
     */
    public static MobiruckSdk getInstance() {
        if (instance == null) {
            instance = new MobiruckSdk();
        }
        return instance;
    }

    public void init(final Context context, final String appKey, boolean firebaseEnabled) {
        this.context = context;
        this.appKey = appKey;
        this.firebaseEnabled = firebaseEnabled;

        // init firebase
        if (firebaseEnabled) {
            // Firebase is initialized only when enabled; every later Firebase call in this class
            // is guarded by the same flag.
            FirebaseApp.initializeApp(context);
        }
        // The key is kept in PreferenceStore as well as in this object.
        PreferenceStore.getInstance(context).setAppKey(appKey);
    }

    public String getMobiruckUniqueId() {
        return MobiruckUtils.getDeviceId(context);
    }

    public void startTracking() {
        // check whether the install has already been recorded
        boolean installed = PreferenceStore.getInstance(context).getBoolean("installed", false);
        // First run: after a 3000 ms delay the device joins the globals topic and the install
        // service starts with a permission extra set true.
        if (!installed) {
            // initialize and register  the device
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (firebaseEnabled) {
                        FirebaseMessaging.getInstance().subscribeToTopic("globals");
                    }
                    Intent installService = new Intent(context, MobiruckInstallServices.class);
                    installService.putExtra("permission", true);
                    context.startService(installService);
                }
            }, 3000);
        } else {
            // report the device as active
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    updateActiveDevices();
                }
            });
        }


    }

    public void logEvent(MobiruckEvent event) {
        Logger.debug(" logevent  :" + event.getEvent());
        // The event name doubles as a preference key; a stored true there means the event was
        // already posted and the call does nothing.
        boolean eventPosted = PreferenceStore.getInstance(context).getBoolean(event.getEvent(), false);
        if (!eventPosted) {
            Logger.debug(" logevent update it  : " + event.getEvent());
            PreferenceStore.getInstance(context).addEvent(event.getEvent());
            Intent intent = new Intent(context, MobiruckUpdateServices.class);
            intent.putExtra("event", event);
            context.startService(intent);
            // handling firebase topic subscriptions
            if (firebaseEnabled) {
                // Example: with stored events A and B and event C arriving, topics A and B are
                // unsubscribed, then C is subscribed; the subscribe is issued last, so it is not
                // undone when the set already holds C.
                Set<String> events = PreferenceStore.getInstance(context).getEventSet();
                if (events != null) {
                    for (String eve : events) {
                        Logger.debug(" unsubscribeFromTopic :" + eve);
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(eve);
                    }
                }
                Logger.debug(" subscribeToTopic :" + event.getEvent());
                FirebaseMessaging.getInstance().subscribeToTopic(event.getEvent());

            }

        }
    }


    private void updateActiveDevices() {
        String imei = "";
        TelephonyManager mTelephonyMgr = null;
        // The IMEI is read only with phone permission; getImei does not exist before API 26 and
        // can throw SecurityException, and either case leaves imei empty.
        if (MobiruckUtils.hasPhonePermission(context)) {
            mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                imei = mTelephonyMgr.getImei();
            } catch (SecurityException | NoSuchMethodError e) {
                Logger.debug("error : " + e.getLocalizedMessage());
            }
        }

        ApiRequests apiRequests = new ApiRequests();
        // fetchActiveUsers may return null; the result is only logged.
        JSONObject jsonObject = apiRequests.fetchActiveUsers(imei, context);
        if (jsonObject != null) Logger.debug("updateActiveDevices response :: " + jsonObject.toString());
        else Logger.debug("updateActiveDevices response null ");
        // sending the token again if the stored gcm token was empty
        if (firebaseEnabled) {
            // gcm_empty marks an earlier empty token; the token is re-sent only when Firebase now
            // returns a non-empty one.
            boolean fireBaseStatus = PreferenceStore.getInstance(context).getBoolean("gcm_empty", false);
            if (fireBaseStatus) {
                String fcmToken = FirebaseInstanceId.getInstance().getToken();
                if (fcmToken != null && !fcmToken.isEmpty()) {
                    MobiruckUtils.sendGcmUpdate(fcmToken, context);
                }
            }

            // The globals topic is subscribed again on every active-device report.
            FirebaseMessaging.getInstance().subscribeToTopic("globals");
        }
    }

    /**
     * These getters read stored referrer values through MobiruckUtils and need the context set by
     * init.
     */
    public String getUserReference() {
        return MobiruckUtils.getUtmRefer(context);
    }

    public String getSource() {
        return MobiruckUtils.getUtmSource(context);
    }

    public String getCampaign() {
        return MobiruckUtils.getUtmCampaign(context);
    }

    public boolean isFireBaseEnabled() {
        return firebaseEnabled;
    }

    public void enableLog(boolean enabled) {
        // Logger.enabled is static, so this switches every Logger.debug call, not only those made
        // by this instance.
        Logger.enabled = enabled;
    }
}
