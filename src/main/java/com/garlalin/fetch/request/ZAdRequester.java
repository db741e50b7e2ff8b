/*
 * Contract taking a request URL and cookie and returning a JSONObject.
 */
package com.garlalin.fetch.request;

import org.json.JSONObject;

public interface ZAdRequester {
	JSONObject processRequest(String requestUrl, String cookie)
			throws Exception;
}
