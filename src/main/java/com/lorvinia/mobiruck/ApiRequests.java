/*
 * Builds form parameter lists for several server endpoints and posts each through one shared
 * HttpPoster, returning the parsed JSON reply. Every request carries the package name from the
 * given Context and a device id computed by MobiruckUtils.getDeviceId. The base URL is looked up
 * again on each call. sendEvent and sendInstall post to the same "/dataHandler" path and differ in
 * the event value and extra fields. updateGcm also reads campaign and source from the MobiruckSdk
 * singleton, so that singleton must be ready before it is called.
 */
package com.lorvinia.mobiruck;

import android.content.Context;

import com.lorvinia.mobiruck.b.MobiruckUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ApiRequests {
    /**
     * Created once in the constructor and reused by all four request methods of this instance.
     */
    private HttpPoster httpHelper;
    
    /**
     * Read from a system property on every request, so setting "mobiruck.api.base" before a call
     * changes where that call goes. Endpoint paths begin with "/", so an override should not end
     * with one.
     */
    static String base() {
        return System.getProperty("mobiruck.api.base", "https://www.mobiruck.com/dashboard/apiv1");
    }
    
    public ApiRequests() {
        httpHelper = new HttpPoster();
    }
    
    //event
    public JSONObject sendEvent(
             String appid, String actionToken, Context context,
            String refValue, MobiruckEvent event, String appName, String
            imei, String ip, String brand, String deviceModel,
            String androidId, String os, String country, String state, String
            city, String utmCampaign, String utmContent, String utmMedium,
            String utmSource, String utmTerm, String utmTid, String utmNetwork,
            String gcm_regid, String gaid, String
            appVersion, String key, String s1, String s2, String s3, String
            cc, String touchType) {
        
        // Pairs are added in a fixed order. Apart from the three eventsub fields, each pair is
        // added even when its value is null.
        List<NameValuePair> _nameValuePairs = new ArrayList<NameValuePair>();
        _nameValuePairs.add(new BasicNameValuePair("app_key", appid));
        String uniqueId = MobiruckUtils.getDeviceId(context);
        _nameValuePairs.add(new BasicNameValuePair("uniqueId", uniqueId));
        // The caller's actionToken is sent under the name "index".
        _nameValuePairs.add(new BasicNameValuePair("index", actionToken));
        String packageId = context.getPackageName();
        _nameValuePairs.add(new BasicNameValuePair("package_id", packageId));
        // utmNetwork is sent twice: here as publisher_id and later as utm_network. utmTerm is
        // likewise sent both as cindex and as utm_term.
        _nameValuePairs.add(new BasicNameValuePair("publisher_id", utmNetwork));
        _nameValuePairs.add(new BasicNameValuePair("cindex", utmTerm));
        // event must be non-null, because getEvent() is called on it directly.
        _nameValuePairs.add(new BasicNameValuePair("event", event.getEvent()));
        // The three sub-event fields are left out completely when null, so the server sees them as
        // absent rather than empty.
        if (event.getEventSub1() != null)
            _nameValuePairs.add(new BasicNameValuePair("eventsub1", event.getEventSub1()));
        if (event.getEventSub2() != null)
            _nameValuePairs.add(new BasicNameValuePair("eventsub2", event.getEventSub2()));
        if (event.getEventSub3() != null)
            _nameValuePairs.add(new BasicNameValuePair("eventsub3", event.getEventSub3()));
        _nameValuePairs.add(new BasicNameValuePair("refvalue", refValue));
        _nameValuePairs.add(new BasicNameValuePair("name", appName));
        _nameValuePairs.add(new BasicNameValuePair("imei", imei));
        _nameValuePairs.add(new BasicNameValuePair("ip", ip));
        _nameValuePairs.add(new BasicNameValuePair("gcm", gcm_regid));
        _nameValuePairs.add(new BasicNameValuePair("gaid", gaid));
        _nameValuePairs.add(new BasicNameValuePair("brand", brand));
        _nameValuePairs.add(new BasicNameValuePair("model", deviceModel));
        _nameValuePairs.add(new BasicNameValuePair("app_version", appVersion));
        _nameValuePairs.add(new BasicNameValuePair("androidID", androidId));
        _nameValuePairs.add(new BasicNameValuePair("os", os));
        _nameValuePairs.add(new BasicNameValuePair("country", country));
        _nameValuePairs.add(new BasicNameValuePair("state", state));
        _nameValuePairs.add(new BasicNameValuePair("city", city));
        _nameValuePairs.add(new BasicNameValuePair("utm_campaign", utmCampaign));
        _nameValuePairs.add(new BasicNameValuePair("utm_content", utmContent));
        _nameValuePairs.add(new BasicNameValuePair("utm_medium", utmMedium));
        _nameValuePairs.add(new BasicNameValuePair("utm_source", utmSource));
        _nameValuePairs.add(new BasicNameValuePair("utm_term", utmTerm));
        _nameValuePairs.add(new BasicNameValuePair("utm_tid", utmTid));
        _nameValuePairs.add(new BasicNameValuePair("utm_network", utmNetwork));
        _nameValuePairs.add(new BasicNameValuePair("key", key));
        _nameValuePairs.add(new BasicNameValuePair("s1", s1));
        _nameValuePairs.add(new BasicNameValuePair("s2", s2));
        _nameValuePairs.add(new BasicNameValuePair("s3", s3));
        _nameValuePairs.add(new BasicNameValuePair("cc", cc));
        _nameValuePairs.add(new BasicNameValuePair("tt", touchType));

        // Whatever postForm returns is handed back unchanged to the caller.
        return httpHelper.postForm(base() + "/dataHandler", _nameValuePairs);
    }
    
    /**
     * Sends the same field set as sendEvent, with the event fixed to "install", no eventsub
     * fields, and two extra numeric fields, ct and ibt.
     */
    public JSONObject sendInstall(
            String appid, Context context, String appVersion,
            String refValue, String appName, String imei, String
            ip, String brand, String deviceModel, String androidId, String os,
            String country, String state, String city, String utmCampaign,
            String utmContent, String utmMedium, String utmSource, String
            utmTerm, String utmTid, String utmNetwork, String
            gcm_regid, String gaid, String key, String s1,
            String s2, String s3, String cc, String touchType, long

            ct, long ibt) {
        // The first three parameters are app_key, the derived uniqueId and package_id, in the same
        // order as in sendEvent.
        List<NameValuePair> _nameValuePairs = new ArrayList<NameValuePair>(); _nameValuePairs.add(new BasicNameValuePair("app_key", appid)); String
                uniqueId = MobiruckUtils.getDeviceId(context); _nameValuePairs.add(new BasicNameValuePair("uniqueId", uniqueId)); String
                packageId = context.getPackageName(); _nameValuePairs.add(new BasicNameValuePair("package_id", packageId));
        // ct and ibt are turned into decimal strings. For example, ct = 1500 is sent as "1500" and
        // a negative value keeps its minus sign.
        _nameValuePairs.add(new BasicNameValuePair("publisher_id", utmNetwork)); _nameValuePairs.add(new BasicNameValuePair("cindex", utmTerm)); _nameValuePairs.add(new BasicNameValuePair("event", "install")); _nameValuePairs.add(new BasicNameValuePair("refvalue", refValue)); _nameValuePairs.add(new BasicNameValuePair("name", appName)); _nameValuePairs.add(new BasicNameValuePair("imei", imei)); _nameValuePairs.add(new BasicNameValuePair("ip", ip)); _nameValuePairs.add(new BasicNameValuePair("gcm", gcm_regid)); _nameValuePairs.add(new BasicNameValuePair("gaid", gaid)); _nameValuePairs.add(new BasicNameValuePair("brand", brand)); _nameValuePairs.add(new BasicNameValuePair("model", deviceModel)); _nameValuePairs.add(new BasicNameValuePair("app_version", appVersion)); _nameValuePairs.add(new BasicNameValuePair("androidID", androidId)); _nameValuePairs.add(new BasicNameValuePair("os", os)); _nameValuePairs.add(new BasicNameValuePair("country", country)); _nameValuePairs.add(new BasicNameValuePair("state", state)); _nameValuePairs.add(new BasicNameValuePair("city", city)); _nameValuePairs.add(new BasicNameValuePair("utm_campaign", utmCampaign)); _nameValuePairs.add(new BasicNameValuePair("utm_content", utmContent)); _nameValuePairs.add(new BasicNameValuePair("utm_medium", utmMedium)); _nameValuePairs.add(new BasicNameValuePair("utm_source", utmSource)); _nameValuePairs.add(new BasicNameValuePair("utm_term", utmTerm)); _nameValuePairs.add(new BasicNameValuePair("utm_tid", utmTid)); _nameValuePairs.add(new BasicNameValuePair("utm_network", utmNetwork)); _nameValuePairs.add(new BasicNameValuePair("key", key)); _nameValuePairs.add(new BasicNameValuePair("s1", s1)); _nameValuePairs.add(new BasicNameValuePair("s2", s2)); _nameValuePairs.add(new BasicNameValuePair("s3", s3)); _nameValuePairs.add(new BasicNameValuePair("cc", cc)); _nameValuePairs.add(new BasicNameValuePair("tt", touchType)); _nameValuePairs.add(new BasicNameValuePair("ct", String.valueOf(ct))); _nameValuePairs.add(new BasicNameValuePair("ibt", String.valueOf(ibt)));

        return httpHelper.postForm(base() + "/dataHandler", _nameValuePairs);
    }
    
    /**
     * Sends only three fields. The package name goes under "app_id" here, not "package_id", and no
     * app_key is included.
     */
    public JSONObject fetchActiveUsers(String imei, Context context){
        
        List<NameValuePair> _nameValuePairs = new ArrayList<NameValuePair>();
        String uniqueId = MobiruckUtils.getDeviceId(context);
        _nameValuePairs.add(new BasicNameValuePair("uniqueId", uniqueId));
        _nameValuePairs.add(new BasicNameValuePair("app_id", context.getPackageName()));
        _nameValuePairs.add(new BasicNameValuePair("imei", imei));

        return httpHelper.postForm(base() + "/appActiveUsers", _nameValuePairs);
    }
    
    /**
     * Posts a push registration token for this device and package to "/dataHandler/updateGcm".
     */
    public JSONObject updateGcm(String gcm, Context context) {
        List<NameValuePair> _nameValuePairs = new ArrayList<NameValuePair>();
        String uniqueId = MobiruckUtils.getDeviceId(context);
        _nameValuePairs.add(new BasicNameValuePair("uniqueId", uniqueId));
        _nameValuePairs.add(new BasicNameValuePair("app_id", context.getPackageName()));
        _nameValuePairs.add(new BasicNameValuePair("gcm", gcm));
        // Campaign and source come from the MobiruckSdk singleton at call time, not from
        // parameters, so they reflect whatever that singleton holds at that moment.
        _nameValuePairs.add(new BasicNameValuePair("utm_campaign",
                MobiruckSdk.getInstance().getCampaign()));
        _nameValuePairs.add(new BasicNameValuePair("utm_source",
                MobiruckSdk.getInstance().getSource()));

        return httpHelper.postForm(base() + "/dataHandler/updateGcm", _nameValuePairs);
    }
}
