/*
 * Moves remote configuration into the app. setPreferences copies values from a parsed JSON object
 * into static DefaultManager fields, persists them in two preference files ("ZWE" and the
 * publisher file) and then starts asset downloads. initPreferences reads the same keys back into
 * DefaultManager, using each field's current value as the fallback. Both methods gate their work
 * on isSDKCompatible. Each key must keep the same file and the same stored type on both sides: for
 * example, deviceCap is an int in the publisher file in both methods, and isWEEnabled is a string
 * in "ZWE".
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceLoader {

    /**
     * Returns false only when a JSONException is thrown. Neither editor is applied in that case,
     * so no key from this call is saved and no download starts, but DefaultManager fields assigned
     * before the exception keep their new values. JSONUpdatedDate is stored exactly as given.
     */
    public static boolean setPreferences(JSONObject jsonObject, Context context, String JSONUpdatedDate) {
        try {
            // This is the same file JSONParser writes ModifiedDate and isDateEqual into; this
            // method does not touch those two keys.
            SharedPreferences pref = context.getSharedPreferences("ZWE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // Local SharedPreferences used for Publisher's demand
            SharedPreferences localStorePubPref = context.getSharedPreferences("com.garlalin.preference.publisher", Context.MODE_PRIVATE);
            SharedPreferences.Editor localStoreUpdaterPubPref = localStorePubPref.edit();

            // Current SDK version
            String sdkVersionCurrent = "3.8.1";
            // Remote JSON sdkVersion parameter
            String sdkVersionRemote = jsonObject.optString("sdkVersion", "1.0");
            // Local Prefernece's stored sdkVersion Value
            String sdkVersionLocal = pref.getString("sdkVersion", String.valueOf(DefaultManager.sdkVersion));

            // Checks the SDK version, skips the update when mismatch
            if (!isSDKCompatible(sdkVersionCurrent, sdkVersionLocal, sdkVersionRemote)) {
                // When this branch is taken, the editors below are still applied with no changes,
                // and downloadAssets still runs with the DefaultManager values already in place.
                Log.i("ZWE_SDK","SDK not compatible with JSON URL");
            } else {

                // Persisting the Remote JSON's load time to Local Preference value. This determines what the last updated json version.
                editor.putString("JSONUpdatedDate",JSONUpdatedDate);

                // Properties from main or master JSON
                DefaultManager.sdkVersion = sdkVersionRemote;
                // sdkVersion is kept as a string; a JSON object without sdkVersion stores "1.0",
                // the optString fallback.
                editor.putString("sdkVersion", String.valueOf(DefaultManager.sdkVersion));

                DefaultManager.isWEEnabled = jsonObject.optBoolean("isWEEnabled", false);
                // isWEEnabled is saved as the text "true" or "false" rather than as a boolean, and
                // initPreferences turns it back with Boolean.parseBoolean. A missing or
                // non-boolean value gives false.
                editor.putString("isWEEnabled", String.valueOf(DefaultManager.isWEEnabled));

                // ad parameters from JSON
                JSONObject adParams = jsonObject.optJSONObject("adParams");

                // The JSON key is tagUrl but the stored key is tagURL. A missing value stores an
                // empty string instead of removing the key.
                DefaultManager.tagURL = adParams.optString("tagUrl", "");
                editor.putString("tagURL", DefaultManager.tagURL);

                // isNull is true both for a missing key and for a JSON null, and either case
                // removes the stored key, so initPreferences then keeps the field's current value.
                // getString turns a JSON number into text, so 30 and "30" both become 30.
                if (!adParams.isNull("startTime")) {
                    DefaultManager.startTime = Integer.parseInt(adParams.getString("startTime"));
                    editor.putInt("startTime", DefaultManager.startTime);
                } else
                    editor.remove("startTime");

                if (!adParams.isNull("endTime")) {
                    DefaultManager.endTime = Integer.parseInt(adParams.getString("endTime"));
                    editor.putInt("endTime", DefaultManager.endTime);
                } else
                    editor.remove("endTime");

                if (!adParams.isNull("DeviceCap")) {
                    DefaultManager.deviceCap = Integer.parseInt(adParams.getString("DeviceCap"));
                    // deviceCap, onVideoCompleteTracker, isDemo and the appNext placement id go to
                    // the publisher file rather than "ZWE", and initPreferences reads them from
                    // there.
                    localStoreUpdaterPubPref.putInt("deviceCap", DefaultManager.deviceCap);
                } else
                    localStoreUpdaterPubPref.remove("deviceCap");

                if (!adParams.isNull("onVideoCompleteTracker")) {
                    DefaultManager.onVideoCompleteTracker = adParams.getString("onVideoCompleteTracker");
                    localStoreUpdaterPubPref.putString("onVideoCompleteTracker", DefaultManager.onVideoCompleteTracker);
                } else
                    localStoreUpdaterPubPref.remove("onVideoCompleteTracker");

                if (!adParams.isNull("isDemo")) {
                    DefaultManager.isDemo = adParams.getBoolean("isDemo");
                    localStoreUpdaterPubPref.putBoolean("isDemo", DefaultManager.isDemo);
                } else
                    localStoreUpdaterPubPref.remove("isDemo");

                // WE page parameter
                JSONObject wePageParams = jsonObject.optJSONObject("wePageParams");
                // When wePageParams is absent, none of its keys change, and the values stored
                // earlier stay in place.
                if (wePageParams != null) {
                    if (!wePageParams.isNull("publisherText")) {
                        DefaultManager.publisherText = wePageParams.getString("publisherText");
                        editor.putString("publisherText", DefaultManager.publisherText);
                    } else
                        editor.remove("publisherText");

                    if (!wePageParams.isNull("MessageTimer")) {
                        DefaultManager.messageTimer = wePageParams.getInt("MessageTimer");
                        // The JSON key MessageTimer is stored under the lower-case key
                        // messageTimer, which is the name initPreferences reads.
                        editor.putInt("messageTimer", DefaultManager.messageTimer);
                    } else
                        editor.remove("messageTimer");

                    // Unlike the other wePageParams keys, the four asset links and three colours
                    // have no else branch. A missing or null value keeps both the stored string
                    // and the DefaultManager field from before.
                    if (!wePageParams.isNull("fontFileLink")) {
                        DefaultManager.fontFileLink = wePageParams.getString("fontFileLink");
                        editor.putString("fontFileLink", DefaultManager.fontFileLink);
                    }

                    if (!wePageParams.isNull("replayIcon")) {
                        DefaultManager.replayIcon = wePageParams.getString("replayIcon");
                        editor.putString("replayIcon", DefaultManager.replayIcon);
                    }

                    if (!wePageParams.isNull("closeIcon")) {
                        DefaultManager.closeIcon = wePageParams.getString("closeIcon");
                        editor.putString("closeIcon", DefaultManager.closeIcon);
                    }

                    if (!wePageParams.isNull("submitIcon")) {
                        DefaultManager.submitIcon = wePageParams.getString("submitIcon");
                        editor.putString("submitIcon", DefaultManager.submitIcon);
                    }

                    if (!wePageParams.isNull("layoutBackgroundColor")) {
                        DefaultManager.layoutBackgroundColor = wePageParams.getString("layoutBackgroundColor");
                        editor.putString("layoutBackgroundColor", DefaultManager.layoutBackgroundColor);
                    }

                    if (!wePageParams.isNull("qTextColor")) {
                        DefaultManager.qTextColor = wePageParams.getString("qTextColor");
                        editor.putString("qTextColor", DefaultManager.qTextColor);
                    }

                    if (!wePageParams.isNull("aTextColor")) {
                        DefaultManager.aTextColor = wePageParams.getString("aTextColor");
                        editor.putString("aTextColor", DefaultManager.aTextColor);
                    }

                    if (!wePageParams.isNull("maxAttemptCounter")) {
                        DefaultManager.maxAttemptCounter = wePageParams.getInt("maxAttemptCounter");
                        editor.putInt("maxAttemptCounter", DefaultManager.maxAttemptCounter);
                    } else
                        editor.remove("maxAttemptCounter");

                    if (!wePageParams.isNull("charCountToVerify")) {
                        DefaultManager.charCountToVerify = wePageParams.getInt("charCountToVerify");
                        // Adding the check for the min and max value :
                        if (!(DefaultManager.charCountToVerify >= 0 && DefaultManager.charCountToVerify <= 5)) {
                            // A value inside 0 to 5 is kept. Outside that range, 99 is also kept
                            // and any other value becomes 3: for example, 5 stays 5, 99 stays 99,
                            // and 6 or -1 are stored as 3.
                            if(DefaultManager.charCountToVerify != 99)
                                DefaultManager.charCountToVerify = 3;
                        }

                        editor.putInt("charCountToVerify", DefaultManager.charCountToVerify);
                    } else
                        editor.remove("charCountToVerify");

                    if (!wePageParams.isNull("acceptedCharSet")) {
                        DefaultManager.acceptedCharSet = wePageParams.getString("acceptedCharSet");
                        editor.putString("acceptedCharSet", DefaultManager.acceptedCharSet);
                    } else
                        editor.remove("acceptedCharSet");

                    if (!wePageParams.isNull("endCardOrientation")) {
                        DefaultManager.endCardOrientation = wePageParams.getString("endCardOrientation");
                        editor.putString("endCardOrientation", DefaultManager.endCardOrientation);
                    } else
                        editor.remove("endCardOrientation");

                    if (!wePageParams.isNull("disableKeyboard")) {
                        DefaultManager.disableKeyboard = wePageParams.getBoolean("disableKeyboard");
                        editor.putBoolean("disableKeyboard", DefaultManager.disableKeyboard);
                    } else
                        editor.remove("disableKeyboard");

                    if (!wePageParams.isNull("mandatoryRewardCallback")) {
                        DefaultManager.mandatoryRewardCallback = wePageParams.getBoolean("mandatoryRewardCallback");
                        editor.putBoolean("mandatoryRewardCallback", DefaultManager.mandatoryRewardCallback);
                    } else
                        editor.remove("mandatoryRewardCallback");
                }

                // Filler Params
                JSONObject fillerParams = jsonObject.optJSONObject("fillerParams");
                // A missing fillerParams removes the stored placement id. A fillerParams without
                // an appNext object leaves the stored id unchanged.
                if (fillerParams != null) {
                    JSONObject appNextParams = fillerParams.optJSONObject("appNext");
                    if (appNextParams != null) {
                        if (!appNextParams.isNull("placementId")) {
                            DefaultManager.appNextPlacementId = appNextParams.getString("placementId");
                            localStoreUpdaterPubPref.putString("appNextPlacementId", DefaultManager.appNextPlacementId);
                        } else
                            localStoreUpdaterPubPref.remove("appNextPlacementId");
                    }
                } else
                    localStoreUpdaterPubPref.remove("appNextPlacementId");
            }

            // Call apply to save the changes
            editor.apply();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background. downloadAssets has to run after the assignments above because it reads
            // the asset links from DefaultManager.
            localStoreUpdaterPubPref.apply();

            // Download assets
            downloadAssets(context);

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true in every case and sets DefaultManager.isInitialized even when the compatibility
     * check fails. With no JSON at hand, the remote version passed in is the current
     * DefaultManager.sdkVersion. Each read uses the field's current value as its default, so a key
     * absent from storage leaves that field unchanged.
     */
    public static boolean initPreferences(Context context) {

        SharedPreferences pref = context.getSharedPreferences("ZWE", Context.MODE_PRIVATE);
        SharedPreferences localStorePubPref = context.getSharedPreferences("com.garlalin.preference.publisher", Context.MODE_PRIVATE);

        // Current SDK version
        String sdkVersionCurrent = "3.8.1";
        // Remote JSON sdkVersion parameter
        String sdkVersionRemote = String.valueOf(DefaultManager.sdkVersion);
        // Local Prefernece's stored sdkVersion Value
        String sdkVersionLocal = pref.getString("sdkVersion", String.valueOf(DefaultManager.sdkVersion));

        // Checks the SDK version, skips loading the stored values when mismatch
        if (!isSDKCompatible(sdkVersionCurrent, sdkVersionLocal, sdkVersionRemote)) {
            Log.i("ZWE_SDK","SDK not compatible with JSON URL");
        } else {

            // Properties from main or master JSON
            DefaultManager.sdkVersion = pref.getString("sdkVersion", String.valueOf(DefaultManager.sdkVersion));
            // Reverses the string storage used by setPreferences. A missing key falls back to the
            // current field through its string form, so the field keeps its value.
            DefaultManager.isWEEnabled = Boolean.parseBoolean(pref.getString("isWEEnabled", String.valueOf(DefaultManager.isWEEnabled)));

            // ad parameters from JSON
            DefaultManager.tagURL = pref.getString("tagURL", DefaultManager.tagURL);
            DefaultManager.startTime = pref.getInt("startTime", DefaultManager.startTime);
            DefaultManager.endTime = pref.getInt("endTime", DefaultManager.endTime);
            DefaultManager.deviceCap = localStorePubPref.getInt("deviceCap", DefaultManager.deviceCap);
            DefaultManager.onVideoCompleteTracker = localStorePubPref.getString("onVideoCompleteTracker", DefaultManager.onVideoCompleteTracker);
            DefaultManager.isDemo = localStorePubPref.getBoolean("isDemo", DefaultManager.isDemo);

            // WE page properties from JSON
            DefaultManager.publisherText = pref.getString("publisherText", DefaultManager.publisherText);
            DefaultManager.messageTimer = pref.getInt("messageTimer", DefaultManager.messageTimer);
            DefaultManager.replayIcon = pref.getString("replayIcon", DefaultManager.replayIcon);
            // The *Path keys are not set by setPreferences. Their names match the third argument
            // given to each downloader in downloadAssets.
            DefaultManager.replayIconPath = pref.getString("replayIconPath", DefaultManager.replayIconPath);
            DefaultManager.closeIcon = pref.getString("closeIcon", DefaultManager.closeIcon);
            DefaultManager.closeIconPath = pref.getString("closeIconPath", DefaultManager.closeIconPath);
            DefaultManager.submitIcon = pref.getString("submitIcon", DefaultManager.submitIcon);
            DefaultManager.submitIconPath = pref.getString("submitIconPath", DefaultManager.submitIconPath);
            DefaultManager.fontFileLink = pref.getString("fontFileLink", DefaultManager.fontFileLink);
            DefaultManager.fontFilePath = pref.getString("fontFilePath", DefaultManager.fontFilePath);
            DefaultManager.layoutBackgroundColor = pref.getString("layoutBackgroundColor", DefaultManager.layoutBackgroundColor);
            DefaultManager.qTextColor = pref.getString("qTextColor", DefaultManager.qTextColor);
            DefaultManager.aTextColor = pref.getString("aTextColor", DefaultManager.aTextColor);

            DefaultManager.maxAttemptCounter = pref.getInt("maxAttemptCounter", DefaultManager.maxAttemptCounter);
            DefaultManager.charCountToVerify = pref.getInt("charCountToVerify", DefaultManager.charCountToVerify);
            DefaultManager.acceptedCharSet = pref.getString("acceptedCharSet", DefaultManager.acceptedCharSet);
            DefaultManager.endCardOrientation = pref.getString("endCardOrientation", DefaultManager.endCardOrientation);
            DefaultManager.disableKeyboard = pref.getBoolean("disableKeyboard", DefaultManager.disableKeyboard);
            DefaultManager.mandatoryRewardCallback = pref.getBoolean("mandatoryRewardCallback", DefaultManager.mandatoryRewardCallback);

            // Geo location values
            DefaultManager.longitude = pref.getString("key_longitude", DefaultManager.longitude);
            DefaultManager.latitude = pref.getString("key_latitude", DefaultManager.latitude);
            DefaultManager.locationTime = pref.getString("key_loc_time", DefaultManager.locationTime);

            // VAST retry counter
            DefaultManager.VASTEntryCounter = Integer.parseInt(pref.getString("VASTEntryCounter", String.valueOf(DefaultManager.VASTEntryCounter)));

            // Cookie handler
            DefaultManager.cookieValue = pref.getString("Cookie", DefaultManager.cookieValue);

            // Publisher's demands
            DefaultManager.appNextPlacementId = localStorePubPref.getString("appNextPlacementId", DefaultManager.appNextPlacementId);
        }

        // Mark the preferences as initialized
        DefaultManager.isInitialized = true;

        // Returning true from Preferences init process
        return true;
    }

    // Download all the assets from the preference URL
    private static void downloadAssets(Context context) {

        // From Honeycomb on, plain execute runs AsyncTasks one after another, so executeOnExecutor
        // with the thread pool lets the four downloads run at the same time. Each downloader
        // receives the link held in DefaultManager at the moment it is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The key names passed here (fontFilePath, replayIconPath, closeIconPath and
            // submitIconPath) are the ones initPreferences reads back.
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.fontFileLink, "fontFilePath");
            mediaDownloadRequester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.fontFileLink, "fontFilePath");
            mediaDownloadRequester.execute();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.replayIcon, "replayIconPath");
            mediaDownloadRequester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.replayIcon, "replayIconPath");
            mediaDownloadRequester.execute();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.closeIcon, "closeIconPath");
            mediaDownloadRequester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.closeIcon, "closeIconPath");
            mediaDownloadRequester.execute();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.submitIcon, "submitIconPath");
            mediaDownloadRequester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.submitIcon, "submitIconPath");
            mediaDownloadRequester.execute();
        }
    }

    // Every version combination is accepted
    public static boolean isSDKCompatible(String sdkVersionCurrent, String sdkVersionLocal, String sdkVersionRemote) {
        // The three arguments are ignored, so setPreferences and initPreferences both always take
        // their update branch.
        return true;
    }
}
