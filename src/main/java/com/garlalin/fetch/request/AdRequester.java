/*
 * Builds an ad request URL from the stored tag plus device, network, locale and advertising-ID
 * details, sends it through a requester chosen by RequesterFactory, saves the returned cookie and
 * passes the response body to a parser along with the current depth. One shared instance keeps the
 * state between calls. setTag must run before request() builds a URL. setWrapperTag makes
 * request() send a given URL as is and raises depth, and resetTag undoes that. The preferences
 * file "com.garlalin.fetch" holds the cookie, the location values and the isWrapperRequest flag.
 */
package com.garlalin.fetch.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garlalin.fetch.MyLog;
import com.garlalin.fetch.parse.ParserFactory;
import com.garlalin.fetch.parse.ZParser;
import com.garlalin.fetch.parse.listener.AdTag;
import com.garlalin.fetch.util.DeviceUtils;
import com.garlalin.fetch.util.NetworkUtil;
import com.garlalin.fetch.util.UserAgent;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class AdRequester {

	/**
	 * Created lazily, once; after the first getInstance call, any context, listener or debug flag
	 * passed to later calls is ignored.
	 */
	private static AdRequester instance = null;
	private String tag = null;
	private String wrapperTag = null;
	private Context context = null;
	private boolean flagTMY = false;
	private String cookie = null;
	/**
	 * Count of nested wrapper requests, passed to the parser: setWrapperTag raises it and resetTag
	 * lowers it, never below zero.
	 */
	private int depth = 0;
	/**
	 * When true, request() sends wrapperTag unchanged instead of building a fresh URL from tag.
	 */
	private boolean resetFlag = false;
	
	/**
	 * -1 means no limit; a value such as 3 would stop requests once depth reached 3.
	 */
	private static final int LIMIT_DEPTH_WRAPPER = -1;
	/**
	 * Short keys for the key:value pairs that getCTTag joins with '^'.
	 */
	private static final String CT_CONNECTION_TYPE = "con";
	private static final String CT_MANUFACTURER = "mnf";
	private static final String CT_MODEL_NAME = "mdn";
	private static final String CT_OS_VERSION = "osv";
	private static final String CT_MODEL_NUMBER = "mdu";
	private static final String CT_DEVICE_LENGTH = "dl";
	private static final String CT_DEVICE_TYPE = "typ";
	private static final String CT_LATITUDE = "lat";
	private static final String CT_LONGITUDE = "long";
	private static final String CT_COUNTRY = "cn";
	private static final String CT_REGION = "rgn";
	private static final String CT_CITY = "cty";
	private static final String CT_CARRIER_NAME = "crn";
	private static final String CT_MCC = "mcc";
	private static final String CT_MNC = "mnc";
	private static final String CT_OS_NAME = "osn";
	private static final String CT_VERSION_NAME = "vsn";
	private static final String CT_LANGUAGE = "lng";
	private static final String CT_APP_NAME = "ap";
	private static final String CT_SDK_VERSION = "v";
	private static final String CT_IFA = "ifa";
	/**
	 * Query parameter name for the placement ID, advertising ID and opt-out triple added by
	 * getFillerIfa.
	 */
	private static final String FILLER_IFA = "mp";
	
	
	private AdTag adTagParserListener = null;

	private AdRequester(Context cntxt, AdTag pAdTagParserListener, boolean isDebug) {
		this.context = cntxt;
		this.adTagParserListener = pAdTagParserListener;
		this.flagTMY = isDebug;
		
		// Removes any leftover isWrapperRequest flag, so the stored state starts as a non-wrapper
		// request when the instance is created.
		SharedPreferences localStore = this.context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
		SharedPreferences.Editor localStoreUpdater = localStore.edit();
		localStoreUpdater.remove("isWrapperRequest");
		localStoreUpdater.apply();
	}

	public static AdRequester getInstance(Context cntxt, AdTag pAdTagParserListener, boolean isDebug) {

		// The outer check skips the lock once the instance exists; the inner check stops two
		// threads that both passed the outer check from each creating one.
		if (instance == null) {
			synchronized (AdRequester.class) {
				if (instance == null) {
					instance = new AdRequester(cntxt, pAdTagParserListener, isDebug);
				}
			}
		}
		return instance;
	}

	public boolean request() {
		boolean retValue = false;
		boolean depthAnalyzer = (depth < LIMIT_DEPTH_WRAPPER || LIMIT_DEPTH_WRAPPER == -1);

		if (depthAnalyzer) {

			// The requester is picked by tag, so setTag must have been called first.
			ZAdRequester zAdRequester = RequesterFactory.getRequester(tag);
			try {
				JSONObject jsonObject = zAdRequester.processRequest((resetFlag ? wrapperTag : buildTag()),
						getCookie());
				// A null result or any error while sending or reading leaves retValue false;
				// exceptions are logged, not rethrown.
				if(jsonObject !=null){

					// The merged cookie is stored so the next request and TrackerRequester send
					// it.
					if (!jsonObject.isNull("Cookie")) {
						SharedPreferences localStore = this.context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
						SharedPreferences.Editor localStoreUpdater = localStore.edit();
						localStoreUpdater.putString("Cookie", jsonObject.getString("Cookie"));
						localStoreUpdater.apply();
					}

					if (!jsonObject.isNull("Response")) {
						// The parse result becomes the return value; a parse exception is logged
						// on its own and leaves it false.
						ZParser zParser = ParserFactory.getParser(context, jsonObject.getString("Response"));
						try {
							retValue = zParser.parse(adTagParserListener, depth);
						}
						catch(Exception e){
							Log.e("Fetcher/AdRequester", "Error in parsing response - "+e.getMessage());
						}
					}
				}
			} catch (Exception e) {
				Log.e("Fetcher/AdRequester", "Error in requesting tag url - "+e.getMessage());
			}
		}
		return retValue;
	}
	/**
	 * Returns an empty string when no cookie is stored, and BaseTypeRequester then starts a new
	 * cookie.
	 */
	private String getCookie(){
		String retCookieVal="";
		SharedPreferences localStore = this.context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
		if (localStore.contains("Cookie")) {
			retCookieVal = localStore.getString("Cookie", "");
		}
		return retCookieVal;
	}
	/**
	 * The isWrapperRequest flag written here is not cleared by resetTag, only by the constructor.
	 */
	public void setWrapperTag(String tag) {
		this.wrapperTag = tag;
		resetFlag = true;
		SharedPreferences localStore = this.context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
		SharedPreferences.Editor localStoreUpdater = localStore.edit();
		depth++;
		localStoreUpdater.putBoolean("isWrapperRequest", true);
		localStoreUpdater.apply();
	}
	
	/**
	 * Returns to building URLs from tag; depth stays at 0 if already 0, so an extra call cannot
	 * make it negative.
	 */
	public void resetTag() {
		this.wrapperTag = null;
		resetFlag = false;
		if(depth >0){
			depth--;
		}
	}
	
	/**
	 * The random double, e.g. 0.4371, is appended straight after tag with no separator, followed
	 * by the debug parameter, the mp triple and the encoded ct block.
	 */
	private String buildTag() {
		return this.tag + Math.random() + getTMYTag() + getFillerIfa() + getCTTag();
	}

	/**
	 * Adds &tmy=1 only when the instance was created with isDebug true.
	 */
	private String getTMYTag() {
		return (flagTMY ? "&tmy=1" : "");
	}

	private String getFillerIfa() {
		StringBuilder sb = new StringBuilder();
		// Yields &mp=placement,advertisingId,optOut; with no stored placement and Play services
		// unavailable this is &mp=,,true.
		sb.append("&").append(FILLER_IFA).append("=").append(getFillerPlacementID()).append(",").append(getGoogleAdvId()).append(",").append(getOptOutState());
		return sb.toString();
	}

	/**
	 * Read from a different preferences file than the cookie; a missing key gives an empty string.
	 */
	private String getFillerPlacementID() {
		SharedPreferences localStore = this.context.getSharedPreferences("com.garlalin.preference.publisher", Context.MODE_PRIVATE);
		return localStore.getString("appNextPlacementId", "");
	}

	private String getCTTag(){
		StringBuilder builder = new StringBuilder();
		// Each pair is written as key:value followed by '^', so the block ends with a trailing
		// '^'.
		builder.append(CT_MANUFACTURER).append(":").append(DeviceUtils.getManufacturer()).append("^");
		builder.append(CT_MODEL_NAME).append(":").append(DeviceUtils.getModelName()).append("^");
		builder.append(CT_MODEL_NUMBER).append(":").append(DeviceUtils.getModelName()).append("^");
		String deviceType;
		if(DeviceUtils.isTablet(this.context))
			deviceType = "Tablet";
		else{
			deviceType = "SmartPhone";
		}

		builder.append(CT_DEVICE_TYPE).append(":").append(deviceType).append("^");

		// con is added only for a mobile or Wi-Fi connection, with mobile checked first; with
		// neither, the key is left out.
		if(NetworkUtil.isConnectedMobile(this.context))
			builder.append(CT_CONNECTION_TYPE).append(":").append(NetworkUtil.getNetworkClass(this.context)).append("^");
		else if(NetworkUtil.isConnectedWifi(context)){
			builder.append(CT_CONNECTION_TYPE).append(":").append("wifi").append("^");
		}

		builder.append(CT_OS_NAME).append(":").append("Android").append("^");
		builder.append(CT_VERSION_NAME).append(":").append(DeviceUtils.getAndroidVersion()).append("^");
		builder.append(CT_OS_VERSION).append(":").append(DeviceUtils.getSdkVersion()).append("^");

		SharedPreferences localStore = this.context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
		String lat = localStore.getString("latitude", "");
		String lon = localStore.getString("longitude", "");
		// Location is sent only when both stored values are non-empty; a lone latitude is dropped.
		if((!TextUtils.isEmpty(lat)) && (!TextUtils.isEmpty(lon))){
			builder.append(CT_LATITUDE).append(":").append(lat).append("^");
			builder.append(CT_LONGITUDE).append(":").append(lon).append("^");
		}

		// Country comes from the app's configured locale, while lng below uses the default locale.
		builder.append(CT_COUNTRY).append(":").append(context.getResources().getConfiguration().locale.getCountry()).append("^");

		if(!TextUtils.isEmpty(NetworkUtil.getNetworkOperatorName(this.context))){
			builder.append(CT_CARRIER_NAME).append(":").append(NetworkUtil.getNetworkOperatorName(this.context)).append("^");

			// The operator code is split after its first three digits: 310260 gives mcc 310 and
			// mnc 260.
			String networkOperator= NetworkUtil.getNetworkOperator(this.context);
			if(!TextUtils.isEmpty(networkOperator)){
				builder.append(CT_MCC).append(":").append(networkOperator.substring(0,3)).append("^");
				builder.append(CT_MNC).append(":").append(networkOperator.substring(3)).append("^");
			}

		}

		builder.append(CT_LANGUAGE).append(":").append(Locale.getDefault().getLanguage()).append("^");
		// A second lookup of the advertising ID that is also sent in mp.
		builder.append(CT_IFA).append(":").append(getGoogleAdvId()).append("^");

		// ap is skipped for an empty app name; v is always included.
		if((UserAgent.getAppName()).length() > 0)
			builder.append(CT_APP_NAME).append(":").append(UserAgent.getAppName()).append("^");
		builder.append(CT_SDK_VERSION).append(":").append(UserAgent.getVersionName()).append("^");

		// A failure reading the screen size only drops dl; the rest of the block is still sent.
		try {
			builder.append(CT_DEVICE_LENGTH).append(":").append(UserAgent.getScreenSizeInInches()).append("^");
		} catch (Exception e) {
			e.printStackTrace();
		}
		MyLog.d("CT= ", builder.toString());
		// The whole block is encoded as one value, so ':' and '^' reach the server as %3A and %5E.
		return "&ct="+URLEncoder.encode(builder.toString());
	}

	/**
	 * Blocking lookup through Google Play services; each caught failure, including a missing Play
	 * services class, leaves the empty string.
	 */
	private String getGoogleAdvId(){
		String adId = "";
		try{
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if(adInfo != null)
				adId = adInfo.getId();
			else
				adId="";
		} catch (IOException e) {
			// Unrecoverable error connecting to Google Play services.
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available entirely.
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			// Encountered a recoverable error connecting to Google Play services. 
			e.printStackTrace();
		} catch(NoClassDefFoundError e){
			e.printStackTrace();
		}
		return adId;

	}
	/**
	 * Starts as true, so when the info cannot be read the request reports ad tracking as limited.
	 */
	private boolean getOptOutState(){
		boolean state = true;
		try{
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if(adInfo != null)
				state = adInfo.isLimitAdTrackingEnabled();
			else
				state = true;
		} catch (IOException e) {
			// Unrecoverable error connecting to Google Play services.
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available entirely.
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			// Encountered a recoverable error connecting to Google Play services. 
			e.printStackTrace();
		} catch(NoClassDefFoundError e){
			e.printStackTrace();
		}
		return state;
	}	
	/**
	 * Base URL for built requests, and the key RequesterFactory uses to pick a requester.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
}
