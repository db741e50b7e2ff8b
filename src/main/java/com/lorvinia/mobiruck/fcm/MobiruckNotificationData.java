/*
 * Turns a push data payload map into string fields read from the keys title, message, body, icon,
 * screen, sound and vibrate. MobiruckFcmData copies the first five of these and drops sound and
 * vibrate. Values stay raw strings, and no parsing or validation happens here.
 */
package com.lorvinia.mobiruck.fcm;

import java.io.Serializable;
import java.util.Map;

public class MobiruckNotificationData implements Serializable {
    private String title;
    private String message;
    private String body;
    private String image;
    private String screen;
    private String sound;
    private String vibrate;


    /**
     * Each absent key leaves its field null, because Map.get returns null for missing keys. Note
     * that the "icon" key is stored as image.
     */
    public MobiruckNotificationData(Map<String, String> data) {
        this.title = data.get("title");
        this.message = data.get("message");
        this.body = data.get("body");
        this.image = data.get("icon");
        this.screen = data.get("screen");
        this.sound = data.get("sound");
        this.vibrate = data.get("vibrate");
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

    /**
     * Body has a getter but no setter, so only the constructor fills it.
     */
    public String getBody() {
        return body;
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

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    /**
     * Returned exactly as the payload sent it, with no conversion to a boolean.
     */
    public String getVibrate() {
        return vibrate;
    }

    public void setVibrate(String vibrate) {
        this.vibrate = vibrate;
    }
}
