/*
 * Holds the fields of one push notification in a Serializable object, filled either from a parsed
 * data payload (MobiruckNotificationData) or from a Firebase RemoteMessage.Notification. The two
 * paths fill different fields: the data path copies both message and body, while the Notification
 * path leaves message null and maps the icon to image and the tag to screen. rowId is never set by
 * a constructor and only changes through set_id.
 */
package com.lorvinia.mobiruck.fcm;

import com.google.firebase.messaging.RemoteMessage;

import java.io.Serializable;

public class MobiruckFcmData implements Serializable {

    public static String KEY_MOBIRUCK_FCM_DATA = "mobiruck_fcm_data";

    /* item title,
     item body (message),
     item description (body) and
     big image (icon),
     screen,
     index */
    private String title;
    private String body;
    private String message;
    private String image;
    private String screen;

    /**
     * Stays 0 until set_id is called, since no constructor assigns it.
     */
    private long rowId;
    public MobiruckFcmData(){

    }

    /**
     * Copies five of the payload's fields; sound and vibrate are not carried over. A null argument
     * throws NullPointerException.
     */
    public MobiruckFcmData(MobiruckNotificationData notificationData){
    this.title = notificationData.getTitle();
    this.screen = notificationData.getScreen();
    this.image = notificationData.getImage();
    this.message = notificationData.getMessage();
    this.body = notificationData.getBody();

}
    /**
     * A Notification has no message field here, so message stays null.
     */
    public MobiruckFcmData(RemoteMessage.Notification notificaion){
        this.title = notificaion.getTitle();
        this.body = notificaion.getBody();
        this.image = notificaion.getIcon();
        this.screen = notificaion.getTag();

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public long get_id() {
        return rowId;
    }

    public void set_id(long _id) {
        this.rowId = _id;
    }
}
