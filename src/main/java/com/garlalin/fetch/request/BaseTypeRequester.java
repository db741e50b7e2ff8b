/*
 * Shared GET logic for ad requesters: sends the URL with the user agent and a cookie, then returns
 * a JSONObject whose Cookie entry holds the request cookie merged with any Set-Cookie headers and
 * whose Response entry holds the body. A null URL yields an empty object, and a status of 300 or
 * above throws.
 */
package com.garlalin.fetch.request;

import com.garlalin.fetch.MyLog;
import com.garlalin.fetch.util.CookieHandler;
import com.garlalin.fetch.util.UserAgent;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

abstract class BaseTypeRequester implements ZAdRequester {
	/**
	 * Read once when the requester object is created, so later user-agent changes do not reach
	 * this instance.
	 */
	String userAgent = UserAgent.getuA();

	@Override
	public JSONObject processRequest(String requestUrl, String cookie) throws Exception {
		JSONObject jsonObject = new JSONObject();
		// With a null URL the empty object makes AdRequester.request() return false.
		if (requestUrl == null) {
			MyLog.i("Fetcher/BaseTypeRequester","requestUrl is: " + requestUrl);
		} else {
			MyLog.d("Fetcher/BaseTypeRequester","User agent is: " + userAgent);
			HttpGet zget = new HttpGet();
			zget.setHeader("User-Agent", userAgent);
			// A null, empty or blank cookie is replaced by a freshly initialized one.
			if(cookie == null || cookie.trim().length() == 0)
			{
				cookie = CookieHandler.initializeCookie();
			}
			MyLog.d("Fetcher/BaseTypeRequester","Cookie is: " + cookie);

			MyLog.d("Fetcher/BaseTypeRequester", "Requestor URL is - " + requestUrl);
			zget.setURI(new URI(requestUrl.trim()));
			zget.setHeader("Cookie", cookie.trim());
			MyLog.d("Fetcher/BaseTypeRequester", "Cookie String = " + cookie);

			DefaultHttpClient zdhc = new DefaultHttpClient();
			HttpResponse zResponse = zdhc.execute(zget);

			if (zResponse != null) {
				MyLog.d("Fetcher/BaseTypeRequester","Response received");
			}

			jsonObject.put("Cookie", CookieHandler.mergeReqRespCookies(zResponse.getHeaders("Set-Cookie"), cookie));

			int zResponseCode = zResponse.getStatusLine().getStatusCode();
			MyLog.d("Fetcher/BaseTypeRequester","Response Received: " + String.valueOf(zResponseCode));
			// Any status of 300 or above counts as failure; the connection manager is shut down
			// before throwing.
			if (zResponseCode >= 300) {
				zdhc.getConnectionManager().shutdown();
				throw new Exception("Error from ZEDO Server. Response Code is :" + zResponseCode);
			}

			HttpEntity Entity = zResponse.getEntity();
			// The body must be read before the connection manager is shut down.
			String response = EntityUtils.toString(Entity);
			zdhc.getConnectionManager().shutdown();
			jsonObject.put("Response", response);
			MyLog.d("Fetcher/BaseTypeRequester","Response is: " + response);
		}

		return jsonObject;
	}
}
