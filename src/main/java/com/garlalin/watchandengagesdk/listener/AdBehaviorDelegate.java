/*
 * Gives each of the twelve AdBehavior callbacks a default body that only writes an info line under
 * the ZWE_SDK log tag, so a subclass overrides just the events it cares about. The class is
 * abstract although it implements every method, so it can only be used through a subclass.
 */
package com.garlalin.watchandengagesdk.listener;

import android.util.Log;

public abstract class AdBehaviorDelegate implements AdBehavior {

	@Override
	public void onAdLoaded() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onAdLoaded callback");
	}

	@Override
	public void onAdOpened() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onAdOpened callback");
	}

	@Override
	public void onVideoStarted() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onVideoStarted callback");
	}

	@Override
	public void onAdClicked() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onAdClicked callback");
	}

	@Override
	public void onAdLeftApplication() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onAdLeftApplication callback");
	}

	/**
	 * The interface passes no amount or type here, so an override has no reward details from this
	 * call.
	 */
	@Override
	public void onRewarded() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onRewarded callback");
	}

	@Override
	public void onAdClosed() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onAdClosed callback");
	}

	@Override
	public void onError() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onError callback");
	}
	@Override
	public void onInitialized() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onInitialized callback");
	}

	@Override
	public void onInitializationFailed() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onInitializationFailed callback");
	}

	@Override
	public void onAdOpportunityExists() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onAdOpportunityExists callback");
	}

	@Override
	public void onVideoComplete() {
		Log.i("ZWE_SDK", "AdBehaviorDelegate - onVideoComplete callback");
	}
}
