/*
 * Sends a GET to a given URL after giving its z= segment a fresh random value, using the cookie
 * stored by AdRequester or a new one, then saves the merged cookie back to the same preferences. A
 * status below 400 leads to SQLHelper.isTracked with the unmodified URL; every failure is logged
 * and swallowed, so callers never see an exception.
 */
package com.garlalin.fetch.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garlalin.fetch.MyLog;
import com.garlalin.fetch.database.SQLHelper;
import com.garlalin.fetch.util.CookieHandler;
import com.garlalin.fetch.util.UserAgent;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TrackerRequester {

	public static void requester(Context context, String tagURL) {

		SharedPreferences localStore = context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
		SharedPreferences.Editor localStoreUpdater = localStore.edit();

		String useragent = UserAgent.getuA();
		MyLog.d("Fetcher/TrackerRequester","User agent is: " + useragent);

		HttpGet zget = new HttpGet();
		zget.setHeader("User-Agent", useragent);

		String zCkValue;
		// Falls back to a new cookie only when none is stored; unlike BaseTypeRequester, a stored
		// empty string is sent as is.
		if (localStore.contains("Cookie")) {
			zCkValue = localStore.getString("Cookie", "");
		} else {
			zCkValue = CookieHandler.initializeCookie();
		}
		String zCkName = "Cookie";

		MyLog.d("Fetcher/TrackerRequester", "Cookie is: " + zCkValue);
		SQLHelper sqlHelper = SQLHelper.getInstance(context);

		try {
			// Only the sent URL gets the new cache value; tagURL itself stays unchanged for the
			// log and isTracked.
			zget.setURI(new URI(applyCacheBuster(tagURL.trim())));
			zget.setHeader(zCkName.trim(), zCkValue.trim());
			MyLog.d("Fetcher/TrackerRequester","Cookie String = " + zCkValue );
			DefaultHttpClient zdhc = new DefaultHttpClient();
			HttpResponse zResponse = zdhc.execute(zget);
			// Shut down right after execute; only headers and status are read afterwards, never
			// the body.
			zdhc.getConnectionManager().shutdown();

			if (zResponse != null) {
				MyLog.d("Fetcher/TrackerRequester","Response received");
			}

			Header[] headers = zResponse.getHeaders("Set-Cookie");

			//update preferences with new cookie value
			if (localStore.contains("Cookie")) {
				zCkValue = localStore.getString("Cookie", "");
			}

			// Saved even for error statuses, since this runs before the status check.
			localStoreUpdater.putString("Cookie", CookieHandler.mergeReqRespCookies(headers, zCkValue));
			localStoreUpdater.apply();

			int zResponseCode = zResponse.getStatusLine().getStatusCode();
			MyLog.d("Fetcher/TrackerRequester","Response Received: " + String.valueOf(zResponseCode));
			// Unlike BaseTypeRequester, a 3xx status counts as success here; only 400 and above
			// throw.
			if (zResponseCode >= 400) {
				throw new Exception("Error from ZEDO Server (Tracker). Response Code is :" + zResponseCode);
			}

			MyLog.i("Fetcher/TrackerRequester","Url fired:" + tagURL);
			sqlHelper.isTracked(tagURL);
		} catch (Exception ex) {
			MyLog.e("Fetcher/TrackerRequester", "Exception for tagURL = "+tagURL);
			ex.printStackTrace();
		}
	}

	/**
	 * Splits on ';' and gives the first segment starting with z= a new random value: a;z=123;b
	 * becomes a;z=0.815;b. A URL without such a segment comes back unchanged, and null returns
	 * null.
	 */
	public static String applyCacheBuster(String tagURL)
	{
		String modifiedTagURL = null;
		if(tagURL != null) {
			String[] params = tagURL.split(";");
			boolean randomParamUpdated = false;
			for(int i=0;i<params.length;i++){
				if(params[i] != null && params[i].startsWith("z=")){
					MyLog.d("Fetcher/TrackerRequester", "Random param in TagURL is "+params[i]);
					params[i] = "z="+Math.random();
					randomParamUpdated = true;
					break;
				}
			}
			if(randomParamUpdated)
				modifiedTagURL = TextUtils.join(";", params);
			else
				modifiedTagURL = tagURL;
		}
		return modifiedTagURL;
	}
}
