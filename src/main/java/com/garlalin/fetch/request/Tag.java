/*
 * Holds the substring looked for in a tag to recognise VAST.
 */
package com.garlalin.fetch.request;

enum Tag {

	VAST("fns.vast");

	private final String key;

	Tag(String tagKey) {
		this.key = tagKey;
	}

	public String getKey() {
		return key;
	}
}
