/*
 * Listener interface handed to a parser's parse method for its callbacks.
 */
package com.garlalin.fetch.parse.listener;

public interface AdTag {
	void onAdOpportunityExists();
	boolean isFormatSupported(String parameter, String serverResponseClassification);
}
