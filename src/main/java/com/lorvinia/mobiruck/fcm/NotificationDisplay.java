/*
 * Builds and posts the notifications requested by the messaging service. The public entry point
 * requires a non-empty body, wraps the intent in a PendingIntent, and prepares a grouped summary
 * builder. It then picks one of two layouts: a text layout posted under id 1, or a picture layout
 * posted under id 101 after downloading the image on the calling thread. A failed download falls
 * back to the text layout. In both layouts, a case-insensitive "yes" for sound or vibrate adds the
 * platform default sound or vibration.
 */
package com.lorvinia.mobiruck.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.lorvinia.mobiruck.R;
import com.lorvinia.mobiruck.b.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationDisplay {

    private static String logTag = NotificationDisplay.class.getSimpleName();
    private Context context;

    public NotificationDisplay(Context context) {
        this.context = context;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone; for example "2000-01-01
     * 00:00:00" gives that local midnight in epoch milliseconds.
     */
    public static long parseDateToMillis(String stringDate) {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        // Returned unchanged when parsing fails, so "" or any malformed text yields 0. A null
        // input is not caught, because DateFormat.parse throws NullPointerException for it.
        long timeInMilliseconds = 0;
        try {
            date = dtf.parse(stringDate);
            timeInMilliseconds = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeInMilliseconds;
    }

    /**
     * Showing notification with text only
     */
    public void showNotification(String title, String message, String timeStamp, Intent intent,String sound,String vibrate) {
        // A null imageUrl always routes to the text-only layout.
        showNotificationMessage(title, message, timeStamp, intent, null,sound,vibrate);
    }

    /**
     * Showing notification with text and image
     */
    public void showNotificationMessage(String title, String bodyMessage, String timeStamp, Intent intent, String imageUrl, String sound,String vibrate) {
        Logger.debug(" showNotificationMessage :");
        // With a null or empty body nothing is posted at all, even if a title is present.
        if(!TextUtils.isEmpty(bodyMessage)) {

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that
            // matches this intent. A tap therefore delivers the extras of the latest message.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                    );

            androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(
                    context);


            notificationBuilder.setSmallIcon(R.drawable.ic_notify);

            // Marked as group summary in group "GROUP_1", so both layouts post as summaries of the
            // same group.
            notificationBuilder.setGroupSummary(true);

            notificationBuilder.setGroup("GROUP_1");


            // An android.resource URI pointing at a raw resource named notification in this
            // package. Only the picture layout passes it to setSound.
            Uri defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+ context.getPackageName() + "/raw/notification");

            Logger.debug(" showNotificationMessage  imageUrl :" +imageUrl);
            // The three branches: empty URL gives text, URL longer than 4 characters triggers a
            // download, anything else gives text. For example, "a.pn" (length 4) skips the
            // download.
            if (TextUtils.isEmpty(imageUrl)) {
                Logger.debug(" showSmallNotification  :"+imageUrl);
                showSmallNotification(notificationBuilder, title, bodyMessage, timeStamp, resultPendingIntent, defaultSoundUri,sound,vibrate);

            } else if (imageUrl != null && imageUrl.length() > 4) {

                Logger.debug(" getBitmapFromURL  imageUrl :" +imageUrl);

                // The download runs synchronously on the caller's thread and blocks until it
                // finishes or fails.
                Bitmap bitmapFromUrl = getBitmapFromUrl(imageUrl);

                Logger.debug(" getBitmapFromURL  :" +bitmapFromUrl);

                if (bitmapFromUrl != null) {
                    showBigNotification(bitmapFromUrl, notificationBuilder, title, bodyMessage, timeStamp, resultPendingIntent, defaultSoundUri,sound,vibrate);
                } else {
                    // A null bitmap from a bad URL, an I/O error or undecodable data falls back to
                    // the text layout.
                    showSmallNotification(notificationBuilder, title, bodyMessage, timeStamp, resultPendingIntent, defaultSoundUri,sound,vibrate);

                }
            }else {
                showSmallNotification(notificationBuilder, title, bodyMessage, timeStamp, resultPendingIntent, defaultSoundUri,sound,vibrate);

            }
        }
    }

    /**
     * Method to show small notification
     * @param notificationBuilder
     * @param title
     * @param body
     * @param timeStamp
     * @param resultPendingIntent
     * @param defaultSoundUri
     * @param sound
     * @param vibrate
     */
    private void showSmallNotification(androidx.core.app.NotificationCompat.Builder notificationBuilder, String title, String body, String timeStamp, PendingIntent resultPendingIntent, Uri defaultSoundUri, String sound, String vibrate) {
        Logger.debug(" showSmallNotification :");
        // BigTextStyle lets the expanded notification show the full body under the title.
        androidx.core.app.NotificationCompat.BigTextStyle bigText = new androidx.core.app.NotificationCompat.BigTextStyle();
        bigText.bigText(body);
        bigText.setBigContentTitle(title);

        notificationBuilder.setSmallIcon(R.drawable.ic_notify).setStyle(bigText);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        notification = notificationBuilder.build();
        // The tap target and auto-cancel are set on the built Notification object rather than
        // through the builder.
        notification.contentIntent = resultPendingIntent;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Any value other than a case-insensitive "yes", including null, leaves the notification
        // without the default sound.
        if (sound!=null && sound.equalsIgnoreCase("yes")) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if(vibrate!=null && vibrate.equalsIgnoreCase("yes")) {
            notification.defaults |=Notification.DEFAULT_VIBRATE;
        }

        // The fixed id 1 makes each new text notification replace the previous one. Picture
        // notifications use 101, so one of each can be visible at once.
        mNotificationManager.notify(1, notification);
    }


    /**
     * Method to show notification with big image
     * @param bitmapFromUrl
     * @param notificationBuilder
     * @param title
     * @param body
     * @param timeStamp
     * @param resultPendingIntent
     * @param defaultSoundUri
     * @param sound
     * @param vibrate
     */
    private void showBigNotification(Bitmap bitmapFromUrl, androidx.core.app.NotificationCompat.Builder notificationBuilder, String title, String body, String timeStamp, PendingIntent resultPendingIntent, Uri defaultSoundUri,
                                     String sound, String vibrate) {
        Logger.debug(" showBigNotification :");
        androidx.core.app.NotificationCompat.BigPictureStyle bigPictureStyle = new androidx.core.app.NotificationCompat.BigPictureStyle();

        bigPictureStyle.setBigContentTitle(title);

        bigPictureStyle.setSummaryText(body);

        bigPictureStyle.bigPicture(bitmapFromUrl);


        // setWhen(0) is overridden by the later setWhen(parseDateToMillis(timeStamp)). With the
        // empty timestamps the service passes, the time stays 0.
        Notification notification = notificationBuilder.setSmallIcon(R.drawable.ic_notify)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(sound != null && sound.equalsIgnoreCase("yes") ? defaultSoundUri : null)
                .setStyle(bigPictureStyle)
                .setWhen(parseDateToMillis(timeStamp))
                .setContentText(body)
                .build();
        if (sound!=null && sound.equalsIgnoreCase("yes")) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if(vibrate!=null && vibrate.equalsIgnoreCase("yes")) {
            notification.defaults |=Notification.DEFAULT_VIBRATE;
        }



        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 101 makes each new picture notification replace the previous one.
        notificationManager.notify(101, notification);
    }



    /**
     * Downloading push notification image before displaying it in
     * the notification tray
     */
    public Bitmap getBitmapFromUrl(String imageUrl) {
        // Returns null when the URL is malformed (MalformedURLException is an IOException), when
        // the connection fails, or when BitmapFactory cannot decode the stream.
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        try {
            Logger.debug("getBitmapFromURL " + imageUrl);
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            Logger.debug("getBitmapFromURL myBitmap : " + myBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("getBitmapFromURL exception  " + e.getLocalizedMessage());
        } finally {
            // Disconnecting in finally releases the connection on both the success and failure
            // paths.
            if (connection != null)
                connection.disconnect();
        }

        return myBitmap;
    }

    /**
     * Method to get launch intent of the app
     * @param context
     * @return Intent - intent to launch app
     */
    public static Intent getLaunchIntent(Context context) {

        // Resolves the launcher activity of the app's own package through PackageManager.
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getLaunchIntentForPackage(context.getPackageName());

    }
}
