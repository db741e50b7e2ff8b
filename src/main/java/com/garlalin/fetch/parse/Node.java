/*
 * Holds the marker text whose presence in a raw response selects the parser.
 */
package com.garlalin.fetch.parse;

enum Node {
	VAST("<VAST");
	
	private final String key;

	Node(String nodeElementKey) {
		this.key = nodeElementKey;
	}

	public String getKey() {
		return key;
	}	
}
