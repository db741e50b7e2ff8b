/*
 * Chooses a parser by searching the whole response for a known marker; only the VAST marker is
 * recognised.
 */
package com.garlalin.fetch.parse;

import android.content.Context;

public final class ParserFactory {

	public static ZParser getParser(Context cycleContext, String response) {
		ZParser parser = null;
		// Unmatched responses map to the empty string, hit no case and yield null.
		switch (getKeyword(response)) {
		case "<VAST":
			parser = new Vast(cycleContext, response);
			break;
		}
		return parser;
	}
	
	private static String getKeyword(String response) {
		return response.indexOf(Node.VAST.getKey()) != -1 ? Node.VAST.getKey() : "";
	}	
}
