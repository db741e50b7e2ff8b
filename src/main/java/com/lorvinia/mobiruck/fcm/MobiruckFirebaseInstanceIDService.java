/*
 * Reacts to Firebase token refreshes by reading the current instance token, passing it to
 * sendTokenToServer, and then subscribing to the "globals" topic. The token is forwarded only when
 * the stored "installed" and "gcm_empty" flags are both true. The forwarding call runs on
 * AsyncTask's executor rather than the callback thread.
 */
package com.lorvinia.mobiruck.fcm;

import android.os.AsyncTask;

import com.lorvinia.mobiruck.b.Logger;
import com.lorvinia.mobiruck.b.PreferenceStore;
import com.lorvinia.mobiruck.b.MobiruckUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MobiruckFirebaseInstanceIDService extends FirebaseInstanceIdService {

   private static final String logTag = MobiruckFirebaseInstanceIDService.class.getSimpleName();

    /**
     * Method to be called when ever the token is refreshed
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        sendTokenToServer(token);
        // Runs whenever onTokenRefresh fires, whether or not the upload was queued.
        FirebaseMessaging.getInstance().subscribeToTopic("globals");
    }

    /**
     * Method to send token
     * @param refreshedToken - resent refreshed token to the mobiruck server
     */
    private void sendTokenToServer(final String refreshedToken) {
        Logger.debug("sendRegistrationToServer  updateFcmToken gcm : " + refreshedToken);
        // Both flags default to false when they are absent, so a device with neither stored never
        // queues an upload.
        if(PreferenceStore.getInstance(getApplicationContext()).getBoolean("installed", false)
                && PreferenceStore.getInstance(getApplicationContext()).getBoolean("gcm_empty", false)) {

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    MobiruckUtils.sendGcmUpdate(refreshedToken,getApplicationContext());
                }
            });

        }
    }


}
