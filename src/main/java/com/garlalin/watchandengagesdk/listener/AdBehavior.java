/*
 * Declares the callbacks an ad listener receives across SDK initialization, ad loading, video
 * playback, clicks, rewards, closing and errors.
 */
package com.garlalin.watchandengagesdk.listener;

/**
 * Interface definition for ad lifecycle callbacks.
 */
public interface AdBehavior {

	void onAdLoaded();

	void onAdOpened();
	
	void onVideoStarted();

	void onAdClicked();

	void onAdLeftApplication();

	void onRewarded();

	void onAdClosed();

	void onError();

	void onInitialized();

	void onInitializationFailed();

	void onAdOpportunityExists();

	void onVideoComplete();
}
