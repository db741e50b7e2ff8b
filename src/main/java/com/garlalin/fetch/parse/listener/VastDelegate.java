/*
 * Default listener that ignores the opportunity callback and accepts every format whatever
 * arguments are passed.
 */
package com.garlalin.fetch.parse.listener;

public class VastDelegate implements AdTag
{
	@Override
	public void onAdOpportunityExists(){}

	@Override
	public boolean isFormatSupported(String parameter, String serverResponseClassification) {
		return true;
	}
}
