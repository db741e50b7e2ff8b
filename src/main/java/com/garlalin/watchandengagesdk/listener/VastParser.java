/*
 * Adapts the fetch library's VAST delegate to this SDK, sending format checks and ad-opportunity
 * events to ZedoWatchAndEngage's static methods.
 */
package com.garlalin.watchandengagesdk.listener;

import com.garlalin.fetch.parse.listener.VastDelegate;
import com.garlalin.watchandengagesdk.ZedoWatchAndEngage;

public class VastParser extends VastDelegate
{
	@Override
    public boolean isFormatSupported(String mimeType, String subType)
	{
		return ZedoWatchAndEngage.isFormatSupported(mimeType, subType);
	}
	
	@Override
	public void onAdOpportunityExists()
	{
		// The parent's handling runs first, then the SDK is notified.
		super.onAdOpportunityExists();
		ZedoWatchAndEngage.onAdOpportunityExists();
	}
}
