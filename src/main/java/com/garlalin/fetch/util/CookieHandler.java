package com.garlalin.fetch.util;

import com.garlalin.fetch.MyLog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * Keeps the cookie string sent to the ad server: the request's cookies updated with the response's Set-Cookie values.
 */
public class CookieHandler {

	/** The cookie sent when none is stored yet. */
	public static String initializeCookie() {
		return "";
	}

	/** @return the request cookies with each Set-Cookie name=value added or replaced, as "a=1; b=2". */
	public static String mergeReqRespCookies(Header[] setCookieHeaders, String requestCookie) {
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		if (requestCookie != null) {
			for (String pair : requestCookie.split(";")) {
				put(cookies, pair);
			}
		}
		if (setCookieHeaders != null) {
			for (Header header : setCookieHeaders) {
				put(cookies, header.getValue().split(";")[0]);
			}
		}
		StringBuilder merged = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (merged.length() > 0) {
				merged.append("; ");
			}
			merged.append(cookie.getKey()).append("=").append(cookie.getValue());
		}
		MyLog.d("Fetcher/CookieHandler", "Merged cookie - " + merged);
		return merged.toString();
	}

	private static void put(Map<String, String> cookies, String pair) {
		int eq = pair.indexOf('=');
		if (eq > 0) {
			cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}
}
