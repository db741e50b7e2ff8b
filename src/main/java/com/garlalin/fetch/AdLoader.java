/*
 * Keeps one process-wide loader that ties an app Context to a SQLHelper, an AdRequester and the
 * shared user agent, and answers questions about the current ad from stored state. fetchAd marks a
 * load as started in the "com.garlalin.fetch" preferences. It then drops ad records older than
 * three days, with their media files and trackers, and asks the requester for an ad. The media
 * path, click URL, format properties and played state are all looked up by the "AdId" integer kept
 * in those same preferences, so they follow whatever id was last stored there. The user agent is
 * re-read from the publisher preferences before requests and on show.
 */
package com.garlalin.fetch;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.SparseArray;

import com.garlalin.fetch.database.FormatAttribute;
import com.garlalin.fetch.database.SQLHelper;
import com.garlalin.fetch.database.Tracker;
import com.garlalin.fetch.parse.listener.AdTag;
import com.garlalin.fetch.request.AdRequester;
import com.garlalin.fetch.request.TrackerRequester;
import com.garlalin.fetch.util.MyLocation;
import com.garlalin.fetch.util.UserAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class loads an ad, from a specified ad tag (url) and exposes methods
 * which counts impressions and clicks from the ad .
 */
public class AdLoader {
	/**
	 * Created lazily in getInstance under a class lock; the first Context and listener given are
	 * kept for the life of the process.
	 */
	private static AdLoader instance = null;
	/**
	 * Latest tag URL passed to getInstance; setTag also pushes it to the requester.
	 */
	private String tag = null;
	private Context context = null;
	private SQLHelper sqlHelper = null;
	private AdRequester adRequester = null;

	/**
	 * Set only to INITIALIZED here and through setStatus; nothing in this class moves it through
	 * the other states.
	 */
	private STATUS status = null;

	/**
	 * Location lookup starts before anything else so a fix can be persisted when it arrives; the
	 * user agent falls back to the http.agent system property when the publisher preferences hold
	 * none.
	 */
	private AdLoader(final Context cntxt, AdTag adTagParserListener) {
		context = cntxt;
		initializeLocation(context);
		sqlHelper = SQLHelper.getInstance(context);
		adRequester = AdRequester.getInstance(cntxt, adTagParserListener, true);
		status = STATUS.INITIALIZED;
		SharedPreferences localStorePubPref = context.getSharedPreferences(
				"com.garlalin.preference.publisher", Context.MODE_PRIVATE);
		String endUserUserAgent = localStorePubPref.getString(
				"userAgentFromContext", System.getProperty("http.agent"));
		// UserAgent is static, so this value is shared across the process until the next setuA
		// call.
		UserAgent.setuA(endUserUserAgent);
		UserAgent.setContext(context);
	}

	/**
	 * Double-checked locking: the outer null test skips the lock once the loader exists, and the
	 * inner one stops two threads from both constructing it. Later calls ignore cntxt and
	 * adTagParserListener.
	 */
	public static AdLoader getInstance(String tagURL, Context cntxt,
			AdTag adTagParserListener) {
		if (instance == null) {
			synchronized (AdLoader.class) {
				if (instance == null) {
					instance = new AdLoader(cntxt, adTagParserListener);
				}
			}
		}
		// Runs on every call, not only on creation, so callers sharing the instance overwrite each
		// other's tag and the loader always targets the latest tagURL.
		instance.setTag(tagURL);
		return instance;
	}

	public void fetchAd() {
		SharedPreferences localStore = context.getSharedPreferences(
				"com.garlalin.fetch", Context.MODE_PRIVATE);
		// Resets the per-ad state before requesting: loading becomes true and availability false.
		// The previous AdId and charCountToVerify are removed, so the getters fall back to their
		// defaults (0 and -1) until a new ad is stored; apply updates the in-memory preferences at
		// once and writes to disk later.
		SharedPreferences.Editor localStoreUpdater = localStore.edit();
		localStoreUpdater.putBoolean("isAdLoading", true);
		localStoreUpdater.putBoolean("isAdAvailable", false);
		localStoreUpdater.remove("AdId");
		localStoreUpdater.remove("charCountToVerify");
		localStoreUpdater.apply();
		SharedPreferences localStorePubPref = context.getSharedPreferences(
				"com.garlalin.preference.publisher", Context.MODE_PRIVATE);
		String endUserUserAgent = localStorePubPref.getString(
				"userAgentFromContext", System.getProperty("http.agent"));
		UserAgent.setuA(endUserUserAgent);
		// 259200000 ms is 3 × 24 × 60 × 60 × 1000, and expiry runs before the new request is made.
		clearExpiredAds(259200000);// Clear ads that are 3 days old
		sqlHelper.clearEventTrackers();
		adRequester.request();
	}

	/**
	 * Reads the flag fetchAd sets to true; returns false when it was never written.
	 */
	public boolean isAdLoading() {
		SharedPreferences localStore = context.getSharedPreferences(
				"com.garlalin.fetch", Context.MODE_PRIVATE);
		return localStore.getBoolean("isAdLoading", false);
	}

	/**
	 * False by default and reset to false by each fetchAd; this class never sets it true.
	 */
	public boolean isAdAvailable() {
		SharedPreferences localStore = context.getSharedPreferences(
				"com.garlalin.fetch", Context.MODE_PRIVATE);
		return localStore.getBoolean("isAdAvailable", false);
	}

	/**
	 * To initialize the location parameter if the permission is granted
	 * 
	 * @param context
	 */
	private void initializeLocation(final Context context) {
		// Either coarse or fine permission is enough; it returns without a lookup only when both
		// are missing. Any exception is caught and printed, so construction does not fail here.
		try {

			// check whether fetch has permission for location services
			if (!isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
					&& !isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
				MyLog.d("Fetcher/AdLoader", "No permission to access location apis");
				return;
			}

			// The callback persists a fix when one arrives; a null location is ignored, leaving
			// any previously stored coordinates in place.
			MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
				@Override
				public void gotLocation(Location location) {
					if (location != null) {
						MyLog.d("Fetcher/AdLoader", "LAT: " + location.getLatitude() + ", LON: "
								+ location.getLongitude());
						MyLog.d("Fetcher/AdLoader", "Location time: " + location.getTime());
						persistLocation(context, location);
					}
				}
			};

			MyLocation myLocation = new MyLocation();
			myLocation.getLocation(context, locationResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * checkCallingOrSelfPermission passes if either this process or the IPC caller holds the
	 * permission; the first assignment is overwritten at once.
	 */
	private boolean isPermissionGranted(Context context, String androidPermission){
		int permissionGrantedAsInt = PackageManager.PERMISSION_GRANTED;
		permissionGrantedAsInt = context.checkCallingOrSelfPermission(androidPermission);
		if(permissionGrantedAsInt!=PackageManager.PERMISSION_GRANTED) return false;
		return true;
	}
	
	/**
	 * Stores latitude, longitude and fix time (milliseconds since the epoch, as Location.getTime
	 * returns) as strings in the same preferences file that holds the ad flags.
	 */
	private static void persistLocation(Context context, Location location) {
		SharedPreferences localStore = context.getSharedPreferences(
				"com.garlalin.fetch", Context.MODE_PRIVATE);
		SharedPreferences.Editor localStoreUpdater = localStore.edit();
		localStoreUpdater.putString("latitude",
				String.valueOf(location.getLatitude()));
		localStoreUpdater.putString("longitude",
				String.valueOf(location.getLongitude()));
		localStoreUpdater.putString("loc_time",
				String.valueOf(location.getTime()));
		localStoreUpdater.apply();
	}

	/**
	 * Records the event by its key string, e.g. Tracker.START is stored as "start".
	 */
	public void trackerHasOccurred(int adId, Tracker tracker) {
		sqlHelper.hasOccurred(adId, tracker.getKey());
	}

	/**
	 * Same as the two-argument form but also passes answerLog to SQLHelper.
	 */
	public void trackerHasOccurred(int adId, Tracker tracker, String answerLog) {
		sqlHelper.hasOccurred(adId, tracker.getKey(), answerLog);
	}

	/**
	 * Static, so it needs only a Context; it refreshes the shared user agent before
	 * TrackerRequester sends the event URL.
	 */
	public static void fireTracker(Context context, String eventUrl) {
		SharedPreferences localStorePubPref = context.getSharedPreferences(
				"com.garlalin.preference.publisher", Context.MODE_PRIVATE);
		String endUserUserAgent = localStorePubPref.getString(
				"userAgentFromContext", System.getProperty("http.agent"));
		UserAgent.setuA(endUserUserAgent);
		TrackerRequester.requester(context, eventUrl);
	}

	/**
	 * Looks up the media path of the ad stored under AdId; with no stored id it queries id 0.
	 */
	public String getMediaPath() {
		SharedPreferences localStore = context.getSharedPreferences(
				"com.garlalin.fetch", Context.MODE_PRIVATE);
		return sqlHelper.getMediaPath(localStore.getInt("AdId", 0));
	}

	/**
	 * Returns false whatever the stored ad state.
	 */
	public boolean isFilled() {
		return false;
	}

	/**
	 * Only refreshes the shared user agent from the publisher preferences; it displays nothing
	 * itself.
	 */
	public void show() {
		SharedPreferences localStorePubPref = context.getSharedPreferences("com.garlalin.preference.publisher", Context.MODE_PRIVATE);
		String endUserUserAgent = localStorePubPref.getString("userAgentFromContext", System.getProperty("http.agent"));
		UserAgent.setuA(endUserUserAgent);
	}

	/**
	 * Like getMediaPath, keyed by the stored AdId with 0 as the fallback.
	 */
	public String getClickUrl() {
		SharedPreferences localStore = context.getSharedPreferences(
				"com.garlalin.fetch", Context.MODE_PRIVATE);
		return sqlHelper.getClickURL(localStore.getInt("AdId", 0));
	}

	/**
	 * Returns -1 when no value is stored, as is the case right after fetchAd removes the key.
	 */
	public int getCharCountToVerify() {
		SharedPreferences localStore = context.getSharedPreferences(
				"com.garlalin.fetch", Context.MODE_PRIVATE);
		MyLog.d("Fetcher/AdLoader",
				"charCountToVerify = "
						+ localStore.getInt("charCountToVerify", -1));
		return localStore.getInt("charCountToVerify", -1);
	}

	/**
	 * Passes the attribute's string, e.g. FormatAttribute.QUESTION becomes "question", together
	 * with the stored AdId.
	 */
	public String getFormatPropValue(FormatAttribute attrib) {
		SharedPreferences localStore = context.getSharedPreferences(
				"com.garlalin.fetch", Context.MODE_PRIVATE);
		return sqlHelper.getFormatPropValue(localStore.getInt("AdId", 0),
				attrib.getAttribute());
	}

	/**
	 * Both fetch methods take no ad id, unlike the getters above, and return what SQLHelper
	 * returns.
	 */
	public ArrayList<String> fetchImpressionTrackers() {
		return sqlHelper.fetchImpressionTrackers();
	}

	public ArrayList<String> fetchOccurredEvents() {
		return sqlHelper.fetchOccurredEvents();
	}

	/**
	 * Marks the ad under the stored AdId as played, or id 0 when none is stored.
	 */
	public void played() {
		SharedPreferences localStore = context.getSharedPreferences(
				"com.garlalin.fetch", Context.MODE_PRIVATE);
		sqlHelper.played(localStore.getInt("AdId", 0));
	}

	/**
	 * SQLHelper returns a SparseArray keyed by ad id with each ad's media path as the value. Every
	 * expired id is collected even when its path is null, and the result of the file deletion is
	 * not checked.
	 */
	public void clearExpiredAds(long expiryDuration) {
		@SuppressWarnings("unchecked")
		SparseArray<String> expiredAds = sqlHelper
				.getExpiredAds(expiryDuration);
		MyLog.d("Fetcher/AdLoader", "expiredAds.size() = " + expiredAds.size());
		List<String> adIdList = new ArrayList<String>();
		try {
			// For example, entries {7: "/a.mp4", 9: null} delete /a.mp4 and skip any file for 9,
			// but still pass ["7", "9"] to both cleanup calls.
			for (int i = 0; i < expiredAds.size(); i++) {
				int adid = expiredAds.keyAt(i);
				String mediaFilePath = expiredAds.get(adid);
				adIdList.add(String.valueOf(adid));
				MyLog.d("Fetcher/AdLoader", "Deleting media file - "
						+ mediaFilePath);
				if (mediaFilePath != null) {
					File delFile = new File(mediaFilePath);
					delFile.delete();
					MyLog.d("Fetcher/AdLoader", "Media file deleted - "
							+ mediaFilePath);
				}
			}
			// The same ids first remove event trackers and then VAST records; no database call is
			// made when nothing has expired.
			if (adIdList.size() > 0) {
				sqlHelper.clearEventTrackers(adIdList
						.toArray(new String[adIdList.size()]));
				MyLog.d("Fetcher/AdLoader", "DAO.clearEventTrackers = "
						+ adIdList.size());

				sqlHelper.clearVASTRecords(adIdList
						.toArray(new String[adIdList.size()]));
				MyLog.d("Fetcher/AdLoader", "DAO.clearVASTRecords = "
						+ adIdList.size());
			}
		} catch (Exception e) {
			// The database calls come after the loop, so an exception mid-loop leaves already
			// deleted files with their rows still in place; the error is only printed.
			e.printStackTrace();
		}
	}

	// Setters
	private void setTag(String tag) {
		// Stores the tag and forwards it to the requester that fetchAd triggers.
		this.tag = tag;
		if (adRequester != null) {
			adRequester.setTag(tag);
		}
	}

	public STATUS getStatus() {
		return status;
	}

	/**
	 * Callers drive status; values are neither validated nor checked against the enum's order.
	 */
	public void setStatus(STATUS status) {
		this.status = status;
	}

	public enum STATUS {
		INITIALIZED, AD_LOADING, AD_LOADED, AD_SHOWING, AD_DISPLAYED, NO_AD
	}
}
