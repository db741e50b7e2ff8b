/*
 * Supplies request handlers: every call returns a new VastAdRequester, whatever tag is given.
 */
package com.garlalin.fetch.request;

final class RequesterFactory {
	static ZAdRequester getRequester(String tag) {
		return new VastAdRequester();
	}

	private static String getKeyword(String tag){
		return (tag.indexOf(Tag.VAST.getKey()) != -1 ? Tag.VAST.getKey() : "");
	}
}
