/*
 * Device, app and network helpers. Instance methods use the Context given to the constructor;
 * static methods take a Context on each call. getGeoDetails looks up the device's public IP
 * location through up to three HTTP services in a nested fallback chain and packs the fields into
 * a ReferrerParams by reusing its setters. getDeviceId derives a repeatable UUID from build
 * properties, the package name and the serial; ApiRequests includes it in every request.
 * sendGcmUpdate posts a token through ApiRequests and clears the "gcm_empty" flag in
 * PreferenceStore when the server replies with status "1".
 */
package com.lorvinia.mobiruck.b;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import androidx.core.content.ContextCompat;

import com.lorvinia.mobiruck.ApiRequests;
import com.lorvinia.mobiruck.ReferrerParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MobiruckUtils {

    private Context context;
    /**
     * One Encryptor per helper instance, used only by encryptData.
     */
    private Encryptor cipher;

    public MobiruckUtils(Context context) {
        this.context = context;
        this.cipher = new Encryptor();
    }

    /**
     * Encrypts with the Encryptor and then applies Encryptor.encode to the result. Any exception
     * from either step is logged, and the method returns null.
     */
    public String encryptData(String data) {
        String encStr, res = null;

        try {
            encStr = cipher.encrypt(data);
            res = Encryptor.encode(encStr);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("MobiruckUtils : encryptData exception :" + e
                    .getLocalizedMessage());
        }
        return res;
    }

    /**
     * A labelRes of 0 means there is no label string resource. In that case the label comes from
     * PackageManager; otherwise the resource string is looked up.
     */
    public String getAppName() {
        int stringId = context.getApplicationInfo().labelRes;
        return stringId == 0 ? context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString() : context.getString(stringId);
    }

    /**
     * For example, SDK_INT 30 with release "11" gives "Android SDK: 30 (11)".
     */
    public String getSystemInfo() {
        String androidVersion = Build.VERSION.RELEASE;
        return "Android SDK: " + Build.VERSION.SDK_INT + " (" +
                androidVersion + ")";
    }

    // Each fallback service is tried after a failure; values read by an
    // earlier, partly failed lookup (lat, lon) are kept.
    public ReferrerParams getGeoDetails(){
        // Stays null if all three lookups fail, so callers must handle a null result.
        ReferrerParams details = null;
        String lon = null;
        String lat = null;
        String regionName = null;
        String jsonString = "";
        try {
            // fetchUrl returns null on an exception and "ERROR" on a non-200 status. Either value
            // makes the JSONObject constructor throw, which moves control to the next service.
            jsonString = fetchUrl("http://ip-api.com/json");
            JSONObject dataObj = new JSONObject(jsonString);
            if (dataObj != null){
                details = new ReferrerParams();
                // getString throws when a key is missing, so one absent field abandons this
                // service.
                String country = dataObj.getString("country");
                String cc = dataObj.getString("countryCode");
                String ip = dataObj.getString("query");
                regionName = dataObj.getString("regionName");
                String city = dataObj.getString("city");
                String org = dataObj.getString("org");
                lat = dataObj.getString("lat");
                lon = dataObj.getString("lon");
                // Geo values are stored in the referrer fields: city as medium, country as term,
                // IP as campaign, region as source, org as content, lat as tid, lon as network,
                // and country code as refer.
                if (city != null)
                    details.setMedium(city);
                if (country != null)
                    details.setTerm(country);
                if (ip != null)
                    details.setCampaign(ip);
                if (regionName != null)
                    details.setSource(regionName);
                if (org != null)
                    details.setContent(org);
                if (lat != null)
                    details.setTid(lat);
                if (lon != null)
                    details.setNetwork(lon);
                if (cc != null)
                    details.setRefer(cc);
            }
        }catch (Exception e){
            Logger.debug("getDetails Exception 1:" + e
                    .getLocalizedMessage());
            try {
                jsonString = fetchUrl("http://ipinfo.io/json");
                JSONObject dataObj = new JSONObject(jsonString);
                if (dataObj != null){
                    // A fresh object replaces any partly filled one from the first service. Only
                    // lat and lon carry over.
                    details = new ReferrerParams();
                    String country = dataObj.getString("country");
                    String ip = dataObj.getString("query");
                    String region = dataObj.getString("region");
                    String city = dataObj.getString("city");
                    String org = dataObj.getString("org");
                    String tempStr = dataObj.getString("loc");
                    if(tempStr != null) {
                        // "loc" is split on commas; for example, "48.85,2.35" gives lat "48.85"
                        // and lon "2.35". With fewer than two parts, lat and lon keep the values
                        // from the earlier attempt.
                        String[] loc = tempStr.split(",");
                        if(loc.length >= 2){
                            lat = loc[0];
                            lon = loc[1];
                        }
                    }
                    if (city != null)
                        details.setMedium(city);
                    if (country != null)
                        details.setTerm(country);
                    if (ip != null)
                        details.setCampaign(ip);
                    if (region != null)
                        details.setSource(region);
                    if (org != null)
                        details.setContent(org);
                    if (lat != null)
                        details.setTid(lat);
                    if (lon != null)
                        details.setNetwork(lon);
                    // This service has no separate country code here, so refer receives the same
                    // country value that is stored in term.
                    if (country != null)
                        details.setRefer(country);
                }
            }catch (Exception e2){
                Logger.debug("getGetDetaisl Exception 2:" + e2
                        .getLocalizedMessage());
                try {
                    jsonString = fetchUrl("http://freegeoip.net/json/");
                    JSONObject dataObj = new JSONObject(jsonString);
                    if (dataObj != null){
                        details = new ReferrerParams();
                        // This service uses different key names and supplies no org, so content is
                        // left unset.
                        String country = dataObj.getString("country_name");
                        String cc = dataObj.getString("country_code");
                        String ip = dataObj.getString("query");
                        String region = dataObj.getString("region_name");
                        String city = dataObj.getString("city");
                        String latitude = dataObj.getString("latitude");
                        String longitude = dataObj.getString("longitude");
                        if (city != null)
                            details.setMedium(city);
                        if (country != null)
                            details.setTerm(country);
                        if (ip != null)
                            details.setCampaign(ip);
                        if (region != null)
                            details.setSource(region);
                        if (latitude != null)
                            details.setTid(latitude);
                        if (longitude != null)
                            details.setNetwork(longitude);
                        if (cc != null)
                            details.setRefer(cc);
                    }
                }catch (Exception e3){
                    Logger.debug("getDetails Exception 3:" + e3
                            .getLocalizedMessage());
                }
            }
        }
        return details;
    }

    /**
     * Returns the response body on HTTP 200, "ERROR" on any other status, and null if any
     * exception is thrown. A new client is built for each call and shut down in finally, whatever
     * the outcome.
     */
    private String fetchUrl(String url){
        String res = null;
        HttpClient client = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            client = new DefaultHttpClient();
            HttpResponse exeecute = client.execute(httpGet);
            if(exeecute.getStatusLine().getStatusCode() == 200){
                res = EntityUtils.toString(exeecute.getEntity());
            }else{
                res = "ERROR";
            }
        } catch (ClientProtocolException e) {
            Logger.debug(" ClientProtocolException :" +e.getLocalizedMessage());
        }catch (IOException e){
            Logger.debug(" IOException :" +e.getLocalizedMessage());
        }catch (Exception e){
            Logger.debug(" Exception :" +e.getLocalizedMessage());
        }finally {
            if (client != null)
                client.getConnectionManager().shutdown();
        }
        return res;
    }

    /**
     * Returns false when no active network exists, and true while one is connected or still
     * connecting. Querying the active network requires the network-state permission.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo
                .isConnectedOrConnecting();
    }

    /**
     * For example, versionName "1.2" with versionCode 5 gives "1.2(5)". Any failure is ignored and
     * returns an empty string.
     */
    public static String getAppVersion(Context context){
        String res = "";
        PackageInfo packageInfo;
        try {
            packageInfo= context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            res = packageInfo.versionName +  "(" + packageInfo.versionCode + ")";
        }catch (Exception e){}
        return res;
    }

    public static String getDeviceId(Context context){
        String textUniqID = "";
        // The string is "35", then seven digits, each the last digit of a build field's length,
        // then the package name. For example, a BOARD of length 12 contributes 2.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI
                .length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL
                .length() % 10) + (Build.PRODUCT.length() % 10)
                + context.getPackageName();

        String serial = null;
        try {
            // SERIAL is read by reflection. If the lookup or toString fails, the catch block
            // substitutes the literal "serial".
            serial = android.os.Build.class.getField("SERIAL").get
                    (null).toString();
            // The high 64 bits come from the int hash of the build string and the low 64 bits from
            // the serial's hash, both sign-extended. The same inputs always give the same id.
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            textUniqID = deviceUuid.toString();
        } catch (Exception e) {
            serial = "serial";
            // On the fallback path, devices whose build lengths and package name match produce the
            // same id.
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            textUniqID = deviceUuid.toString();
        }

        return textUniqID;
    }

    /**
     * Returns true only when READ_PHONE_STATE is granted. The list can hold at most that one
     * entry.
     */
    public static boolean hasPhonePermission(Context context){
        int permissionChecks = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE");
        List<String> permissionsNeeded = new ArrayList<String>();

        if (permissionChecks != PackageManager.PERMISSION_GRANTED) permissionsNeeded.add
                ("android.permission.READ_PHONE_STATE");

        return permissionsNeeded.isEmpty();
    }

    /**
     * Each of these three getters returns the stored value, or null if that key was never written.
     */
    public static String getUtmRefer(Context context) {
        return PreferenceStore.getInstance(context).getString("utm_refer", null);
    }

    public static String getUtmSource(Context context) {
        return PreferenceStore.getInstance(context).getString("utm_source", null);
    }

    public static String getUtmCampaign(Context context) {
        return PreferenceStore.getInstance(context).getString("utm_campaign", null);
    }

    /**
     * Any exception, including a reply with no "status" key, is logged as a warning and swallowed.
     * The flag is set to false only when status equals "1"; otherwise it is left unchanged.
     */
    public static void sendGcmUpdate(String gcm, Context context) {
        try {
            Logger.debug(" updateGcm gcm : " + gcm);
            ApiRequests api = new ApiRequests();
            JSONObject responseJsonObj = api.updateGcm(gcm, context);
            String res = null;

            if (responseJsonObj != null) {
                Logger.debug(" updateGcm gcm resposne : " +
                        responseJsonObj.toString());

                res = responseJsonObj.getString("status");
                if (res.equalsIgnoreCase("1")) {
                    PreferenceStore.getInstance(context).putBoolean
                            ("gcm_empty", false);
                }
            }
        } catch (Exception e) {
            Logger.warn(" updateGcm gcm exception : " +
                    e.getLocalizedMessage());
        }
    }
}
