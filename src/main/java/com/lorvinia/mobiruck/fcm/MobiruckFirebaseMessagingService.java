/*
 * Receives Firebase Cloud Messaging messages and turns each one into a tapable system
 * notification. A non-empty data payload is read through MobiruckNotificationData; otherwise the
 * notification payload is read directly. Both paths wrap the message in a MobiruckFcmData, attach
 * it to the app's launch intent, and drop messages that have no title. They then choose an image
 * or a text-only layout and delegate the building and posting to a new NotificationDisplay.
 */
package com.lorvinia.mobiruck.fcm;

import android.content.Context;
import android.content.Intent;

import com.lorvinia.mobiruck.b.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MobiruckFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Replaced by a new NotificationDisplay on every show call, so it only ever refers to the
     * helper for the latest message.
     */
    private NotificationDisplay notificationDisplay;

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug("onMessageReceived : ");
        // The data payload takes precedence: when the data map is non-empty, any notification
        // block in the same message is ignored.
        if(remoteMessage != null) {
            if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty())
                handleDataNotification(remoteMessage.getData());
            else if (remoteMessage.getNotification() != null)
                handleNotification(remoteMessage.getNotification());
        }

    }

    /**
     * Method to handle data payload from firebase
     * @param data
     */
    private void handleDataNotification(Map<String, String> data) {
        if (data != null) {
           MobiruckNotificationData notificaion = new MobiruckNotificationData(data);
            Logger.debug("handleDataNotification sound : " + notificaion.getSound());
            Logger.debug("handleDataNotification title  : " + notificaion.getTitle());
            // A data message without a title is dropped silently, even if it has a body or image.
            if(notificaion.getTitle() != null ) {
                // The wrapped message travels as an extra on the launch intent, so the opened
                // activity can read it under KEY_MOBIRUCK_FCM_DATA.
                MobiruckFcmData fData = new MobiruckFcmData(notificaion);


                Intent resultIntent = NotificationDisplay.getLaunchIntent(getApplicationContext());
                resultIntent.putExtra(MobiruckFcmData.KEY_MOBIRUCK_FCM_DATA, fData);

                if (notificaion != null && notificaion.getImage() != null) {

                    // The empty string lands in NotificationDisplay's timeStamp slot.
                    // parseDateToMillis("") therefore falls back to 0 for the big-picture
                    // notification's time.
                    showNotificationWithBigImage(getApplicationContext(), notificaion.getTitle(), notificaion.getBody(), "", resultIntent, notificaion.getImage(),
                            notificaion.getSound(), notificaion.getVibrate());
                } else {

                    // Sound and vibrate are passed through as strings; only a case-insensitive
                    // "yes" turns either one on downstream.
                    showNotificationMessage(getApplicationContext(), notificaion.getTitle(), notificaion.getBody(), "", resultIntent,notificaion.getSound(),
                            notificaion.getVibrate());
                }

            }

        }

    }

    /**
     * Method to handle notification  from firebase without data payload
     * @param notification
     */
    private void handleNotification(RemoteMessage.Notification notification) {


        // A notification-only message is converted straight from RemoteMessage.Notification,
        // without the data wrapper.
        MobiruckFcmData fData = new MobiruckFcmData(notification);

        if(fData.getTitle() != null) {

            Intent resultIntent = NotificationDisplay.getLaunchIntent(getApplicationContext());
            resultIntent.putExtra(MobiruckFcmData.KEY_MOBIRUCK_FCM_DATA, fData);
            Logger.debug("handleNotification image : " + fData.getImage());
            // The notification's icon field is used as the image URL. Sound and vibration are
            // always forced to "yes" for this kind of message.
            if (notification.getIcon() != null) {
                showNotificationWithBigImage(getApplicationContext(), notification.getTitle(), notification.getBody(), "", resultIntent, notification.getIcon(),
                        "yes", "yes");
            } else {

                showNotificationMessage(getApplicationContext(), notification.getTitle(), notification.getBody(), "", resultIntent,"yes",
                        "yes");
            }

        }

    }

    /**
     * Method to show small notification
     * @param context
     * @param title
     * @param message
     * @param timeStamp
     * @param intent
     * @param sound
     * @param vibrate
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent,String sound,String vibrate) {

        // Built against the context passed in, which the callers always supply as the application
        // context.
        notificationDisplay = new NotificationDisplay(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationDisplay.showNotification(title, message, timeStamp, intent,sound,vibrate);
    }

    /**
     * Method to show notification with big image
     * @param context
     * @param title
     * @param body
     * @param message
     * @param intent
     * @param imageUrl
     * @param sound
     * @param vibrate
     */
    private void showNotificationWithBigImage(Context context, String title, String body, String message, Intent intent, String imageUrl,String sound,String vibrate) {
        // The parameter named message is forwarded as NotificationDisplay's timeStamp argument, so
        // callers pass an empty string here.
        Logger.debug("showNotificationMessageWithBigImage :" + imageUrl);
        notificationDisplay = new NotificationDisplay(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationDisplay.showNotificationMessage(title, body, message, intent, imageUrl,sound,vibrate);

    }



}
