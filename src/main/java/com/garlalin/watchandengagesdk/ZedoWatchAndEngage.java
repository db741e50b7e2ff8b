/*
 * Static entry point of an ad SDK. initialize records the WebView user agent and a native flag in
 * the publisher preferences, then downloads the publisher JSON on a background jsonRequester task.
 * When that task succeeds it may store new preferences through PreferenceLoader, starts WEService,
 * sets DefaultManager.isInitialized and fires onInitialized; when it fails it fires
 * onInitializationFailed. loadAd and showAd send action intents to WEService. The on* methods pass
 * events to one static AdBehavior listener, posting to the UI thread when an Activity was given
 * and calling directly otherwise, so initialize must run first for any callback to reach a
 * listener.
 */
package com.garlalin.watchandengagesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.garlalin.fetch.AdLoader;
import com.garlalin.watchandengagesdk.listener.AdBehavior;

import org.json.JSONObject;

public final class ZedoWatchAndEngage {

	/**
	 * Set only when the context given to initialize is an Activity; while non-null, every callback
	 * is posted to that Activity's UI thread instead of running on the caller's thread.
	 */
	private static Activity jsonRequesterActivity;
	/**
	 * Set at the start of initialize and cleared only when the URL is empty or the download task
	 * fails, so after a successful start every later initialize call only logs.
	 */
	private static boolean isInitializing = false;
	private static Context jsonRequesterContext;
	private static Toast toast;
	/**
	 * Loaded from the "isDemo" publisher preference after a successful initialization; showToast
	 * is its only reader.
	 */
	private static boolean isDemo = false;	
	/**
	 * The single listener for every callback; it is replaced only when initialize gets a non-null
	 * listener, so passing null keeps any earlier one.
	 */
	private static AdBehavior adBehaviorDelegate;


	/**
	 * Main initialize method
	 */
	public static void initialize(String urlString, AdBehavior passedListener, Context passedContext) {
		
		// Delegates with isNative true, so the default path always records the user agent and the
		// native flag.
		initialize(urlString, passedListener, passedContext, true);
	}

	/**
	 * Secondary initialize method
	 */
	public static void initialize(String urlString, AdBehavior passedListener, Context passedContext, boolean isNative) {
		
		Log.i("ZWE_SDK", "Zedo SDK Version - 3.8.1");

		if (!isInitializing) {

			isInitializing = true;

			if (isNative) {

				// These preference writes happen before the URL is checked, so they are saved even
				// when initialization stops for an empty URL.
				SharedPreferences localStorePubPref = passedContext.getSharedPreferences("com.garlalin.preference.publisher", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = localStorePubPref.edit();
				String uaWebView;
				try {
					// If creating the WebView or reading its settings throws, the JVM "http.agent"
					// system property is used as the user agent instead.
					uaWebView = new WebView(passedContext).getSettings()
							.getUserAgentString();
				} catch (Exception e) {
					Log.i("ZWE_SDK", "Not able to get User Agent from WebView");
					uaWebView = System.getProperty("http.agent");
				}
				Log.d("ZWE_SDK", "userAgentFromContext > " + uaWebView);
				Log.d("ZWE_SDK", "userAgentFromSystem > "+  System.getProperty("http.agent"));				

				editor.putString("userAgentFromContext", uaWebView);

				if (localStorePubPref.contains("isNative")) {
					editor.remove("isNative");
				}
				editor.putBoolean("isNative", isNative);
				// apply commits the edits to memory at once and writes them to disk in the
				// background.
				editor.apply();
			}

			// A null or empty URL clears the guard so a later call can retry, and no failure
			// callback fires in this case.
			if (urlString == null || urlString.length() <= 0) {
				Log.i("ZWE_SDK", "Please provide valid JSON URL");
				isInitializing = false;
			} else {

				if (passedListener != null) {
					adBehaviorDelegate = passedListener;
				}

				// A non-Activity context leaves any Activity stored by an earlier call in place,
				// and callbacks keep posting to it.
				if (passedContext instanceof Activity) {
					jsonRequesterActivity = (Activity) passedContext;
				}

				// Kept for onVideoComplete, which needs a context for the preferences and the
				// tracker task.
				jsonRequesterContext = passedContext;

				// Initiating fetching of Publisher JSON
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the
					// thread pool executor lets this download run alongside other tasks.
					new jsonRequester(passedContext).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, urlString);
				} else {
					new jsonRequester(passedContext).execute(urlString);
				}
			}

		} else {
			Log.d("ZWE_SDK", "Zedo has already been initialized or being initialized");
		}
	}


	

	/**
	 * Method to check if the SDK has been initialized
	 * @return boolean
	 */
	public static boolean isInitialized() {
		// Set true by the download task on success and false on any failure.
		return DefaultManager.isInitialized;
	}
	
	/**
	 * Method to check if Ad at initialization was available
	 * @return boolean
	 */
	public static boolean isAdAvailable() {
		// This class only reads the flag; it never writes it.
		return DefaultManager.isAdAvailable;
	}

	/**
	 * Task used to trigger Tracker
	 */
	private static class EventTrigger extends AsyncTask<String, Void, Void> {

		/**
		 * Passed on to AdLoader.fireTracker together with the URL.
		 */
		Context triggerContext;

		private EventTrigger(Context passedContext) {
			triggerContext = passedContext;
		}

		@Override
		protected Void doInBackground(String... args) {

			// Names the worker thread so the tracker request can be told apart in thread dumps and
			// logs.
			Thread.currentThread().setName("Event Trigger");
			// Only the first argument is read; any others are ignored.
			String trackingURL = args[0];

			// Fire tracker
			AdLoader.fireTracker(triggerContext, trackingURL);

			return null;

		}

	}

	/**
	 * Method to show a toast; currently does nothing
	 * @param messageString
	 */
	private static void showToast(String messageString) {
		if (isDemo) {
			if (jsonRequesterContext != null) {
			}
		}
	}

	/**
	 * Method to load AD
	 */
	public static void loadAd(Context passedContext) {
		showToast("Loading Ad");
		// Returns as soon as the intent is sent; WEService handles the "CycleRequestor" action,
		// and nothing here checks that initialization has finished.
		Intent startServiceIntent = new Intent(passedContext,WEService.class);
		startServiceIntent.setAction("CycleRequestor");
		passedContext.startService(startServiceIntent);
	}

	/**
	 * Method to show AD
	 */
	public static void showAd(Context passedContext) {
		showToast("Showing Ad");
		Intent startServiceIntent = new Intent(passedContext,WEService.class);
		// Same pattern as loadAd, with the "showAd" action.
		startServiceIntent.setAction("showAd");
		passedContext.startService(startServiceIntent);
	}
	
	/**
	 * Method to fire onAdLoaded callback
	 */
	public static void onAdLoaded() {
		
		showToast("Ad Loaded");

		// With an Activity, the listener is read when the Runnable runs on the UI thread, not when
		// this method is called; without one, the listener runs synchronously on the calling
		// thread.
		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onAdLoaded callback");
						adBehaviorDelegate.onAdLoaded();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onAdLoaded callback");
				adBehaviorDelegate.onAdLoaded();
			}
		}
	}

	/**
	 * Method to fire onAdOpened callback
	 */
	public static void onAdOpened() {
		
		showToast("Ad Opened");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onAdOpened callback");
						adBehaviorDelegate.onAdOpened();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onAdOpened callback");
				adBehaviorDelegate.onAdOpened();
			}
		}
	}

	/**
	 * Method to fire onVideoStarted callback
	 */
	public static void onVideoStarted() {
		
		showToast("Video Started");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onVideoStarted callback");
						adBehaviorDelegate.onVideoStarted();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onVideoStarted callback");
				adBehaviorDelegate.onVideoStarted();
			}
		}
	}

	
	/**
	 * Method to check if Ad format supports all the characters
	 */
	public static boolean isFormatSupported(String passedQuestionText, String passedAnswerText){		
		showToast("Format Support check");
		// The result starts as true and can only become false while DefaultManager.disableKeyboard
		// is set.
		boolean formatSupported = true;
		
		if(DefaultManager.disableKeyboard){
			//Check for Question text
			if(passedQuestionText == null || passedQuestionText.length() == 0){
				formatSupported = true;
			}
			else{
				//Check for Answer text
				if(passedAnswerText == null || passedAnswerText.length() == 0){
					// A question with no answer fails the check.
					formatSupported = false;
				}
				else{
					//Check answer length without whitespace against supported character count
					if(passedAnswerText != null && passedAnswerText.replaceAll("\\s+", "").length() > DefaultManager.maxPictoCharSupport){
						formatSupported = false;
					}				
				}
			}
		}		
		
		return formatSupported;
	}

	/**
	 * Fires the onVideoComplete callback the same way as the other events, then fires the stored
	 * video-complete tracker URL.
	 */
	public static void onVideoComplete() {
		
		showToast("Video Complete");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onVideoComplete callback");
						adBehaviorDelegate.onVideoComplete();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onVideoComplete callback");
				adBehaviorDelegate.onVideoComplete();
			}
		}

		// The preferences come from the stored Activity when there is one, else from the stored
		// context; if initialize never ran, both are null and no tracker fires.
		SharedPreferences localStorePubPref = null;

		if (jsonRequesterActivity != null) {

			localStorePubPref = jsonRequesterActivity.getSharedPreferences(
					"com.garlalin.preference.publisher", Context.MODE_PRIVATE);

		} else if (jsonRequesterContext != null) {

			localStorePubPref = jsonRequesterContext.getSharedPreferences(
					"com.garlalin.preference.publisher", Context.MODE_PRIVATE);
		}

		if (localStorePubPref != null) {

			// The stored "onVideoCompleteTracker" value wins;
			// DefaultManager.onVideoCompleteTracker is used only when the key is absent.
			String trackerString = localStorePubPref.getString(
					"onVideoCompleteTracker",
					DefaultManager.onVideoCompleteTracker);

			Log.i("ZWE_SDK",
					"ZedoWatchAndEngage - onVideoComplete - onVideoCompleteTracker = "
							+ trackerString);

			// An empty tracker string skips the request and its log line.
			if (trackerString.length() > 0) {
				// Trigger onVideoCompleteTracker here
				if (jsonRequesterActivity != null) {
					// The tracker request runs on a background task, so the following log line
					// records that it was scheduled, not that it finished.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new EventTrigger(jsonRequesterActivity)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										trackerString);
					} else {
						new EventTrigger(jsonRequesterActivity)
								.execute(trackerString);
					}
					Log.i("ZWE_SDK",
							"ZedoWatchAndEngage - onVideoCompleteTracker tracked - "
									+ trackerString);
				} else if (jsonRequesterContext != null) {
					// Reached only when no Activity was stored; it does the same work with the
					// plain context.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new EventTrigger(jsonRequesterContext)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										trackerString);
					} else {
						new EventTrigger(jsonRequesterContext)
								.execute(trackerString);
					}
					Log.i("ZWE_SDK",
							"ZedoWatchAndEngage - onVideoCompleteTracker tracked - "
									+ trackerString);
				}
			}
		}

	}

	
	/**
	 * Method to fire onAdClicked callback
	 */
	public static void onAdClicked() {
		
		showToast("Ad Clicked");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onAdClicked callback");
						adBehaviorDelegate.onAdClicked();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onAdClicked callback");
				adBehaviorDelegate.onAdClicked();
			}
		}
	}
	
	/**
	 * Method to fire onAdLeftApplication callback
	 */
	public static void onAdLeftApplication() {
		
		showToast("Ad left Application");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onAdLeftApplication callback");
						adBehaviorDelegate.onAdLeftApplication();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onAdLeftApplication callback");
				adBehaviorDelegate.onAdLeftApplication();
			}
		}
	}
	
	/**
	 * Method to fire AdRewarded callback
	 */
	public static void onRewarded() {
		
		showToast("Ad Rewarded");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onRewarded callback");
						adBehaviorDelegate.onRewarded();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onRewarded callback");
				adBehaviorDelegate.onRewarded();
			}
		}
	}
	
	/**
	 * Method to fire AdClosed callback
	 */
	public static void onAdClosed() {
		
		showToast("Ad Closed");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onAdClosed callback");
						adBehaviorDelegate.onAdClosed();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onAdClosed callback");
				adBehaviorDelegate.onAdClosed();
			}
		}
	}
	
	/**
	 * Method to fire onError callback
	 */
	public static void onError() {
		
		showToast("On Error fired");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onError callback");
						adBehaviorDelegate.onError();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onError callback");
				adBehaviorDelegate.onError();
			}
		}
	}
	
	/**
	 * Method to fire onInitialized callback
	 */
	public static void onInitialized() {
		
		showToast("Zedo SDK initialized");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onInitialized callback");
						adBehaviorDelegate.onInitialized();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onInitialized callback");
				adBehaviorDelegate.onInitialized();
			}
		}
	}
	
	/**
	 * Method to fire onInitializationFailed callback
	 */
	public static void onInitializationFailed() {
		
		showToast("Zedo SDK initialization failed");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onInitializationFailed callback");
						adBehaviorDelegate.onInitializationFailed();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onInitializationFailed callback");
				adBehaviorDelegate.onInitializationFailed();
			}
		}
	}
	
	/**
	 * Method to fire onAdOpportunityExists callback
	 */
	public static void onAdOpportunityExists() {
		
		showToast("Ad Opportunity exists");

		if (jsonRequesterActivity != null) {
			jsonRequesterActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adBehaviorDelegate != null) {
						Log.i("ZWE_SDK",
								"ZedoWatchAndEngage - onAdOpportunityExists callback");
						adBehaviorDelegate.onAdOpportunityExists();
					}
				}
			});
		} 
		else {
			if (adBehaviorDelegate != null) {
				Log.i("ZWE_SDK",
						"ZedoWatchAndEngage - onAdOpportunityExists callback");
				adBehaviorDelegate.onAdOpportunityExists();
			}
		}
		
	}

	/**
	 * Task that downloads the Publisher JSON and completes initialization
	 */
	private static class jsonRequester extends AsyncTask<String, Void, Void> {

		/**
		 * Holds the download result; it stays null when the request throws, which onPostExecute
		 * treats as a failed initialization.
		 */
		JSONObject jsonObject;
		/**
		 * Hides the outer static field of the same name, so inside this task the name always means
		 * the context given to the constructor.
		 */
		Context jsonRequesterContext;

		private jsonRequester(Context passedContext) {
			jsonRequesterContext = passedContext;
		}

		@Override
		protected Void doInBackground(String... args) {

			// Cleared first so a failed request can never leave an earlier result behind.
			jsonObject = null;
			try {
				String jsonURL = args[0];
				Log.i("ZWE_SDK", "JSON Url is " + jsonURL);
				JSONParser jsonParser = new JSONParser();
				// The HTTP GET runs here on the worker thread; only its result is handed to
				// onPostExecute.
				jsonObject = jsonParser.makeHttpRequest(jsonURL, "GET", jsonRequesterContext);
			} catch (Exception e) {
				// Only the flag is cleared here; the failure callback and the guard reset happen
				// in onPostExecute on the main thread.
				DefaultManager.isInitialized = false;
				Log.e("ZWE_SDK", "Exception in jsonRequester - " + e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			boolean initializedState = false;

			if (jsonObject != null) {

				SharedPreferences preferenceFile = jsonRequesterContext.getSharedPreferences("ZWE", Context.MODE_PRIVATE);
				// Both dates are read from the "ZWE" file; equal values, including both keys being
				// absent since both default to the same value, mean the stored preferences are
				// reused without parsing the new JSON.
				String lastModifiedRemoteJSON = preferenceFile.getString("ModifiedDate", "");
				String lastModifiedLocalStore = preferenceFile.getString("JSONUpdatedDate", "");
				Log.d("ZWE_SDK", "lastModifiedRemoteJSON = " + lastModifiedRemoteJSON);
				Log.d("ZWE_SDK", "lastModifiedLocalStore = " + lastModifiedLocalStore);

				// Only re-store preferences when the remote JSON has changed
				if (lastModifiedRemoteJSON.equals(lastModifiedLocalStore)) {
					Log.i("ZWE_SDK", "JSON File unaltered");
					initializedState = true;
				} else {
					Log.i("ZWE_SDK", "JSON File altered");
					// The remote date is passed along so it can be stored with the new values;
					// initialization counts as successful only if setPreferences returns true.
					if (PreferenceLoader.setPreferences(jsonObject, jsonRequesterContext, lastModifiedRemoteJSON)) {
						initializedState = true;
					}
				}
			} else {
				Log.i("ZWE_SDK", "JSON File not downloaded - abandoning request");
			}

			if (initializedState) {

				// WEService is started with no action, and isInitializing stays true, so any later
				// initialize call is ignored after this point.
				Intent startServiceIntent = new Intent(jsonRequesterContext, WEService.class);
				jsonRequesterContext.startService(startServiceIntent);
				DefaultManager.isInitialized = true;

				SharedPreferences localStorePubPref = jsonRequesterContext.getSharedPreferences(
						"com.garlalin.preference.publisher", Context.MODE_PRIVATE);
				// Read after the preferences may have been rewritten above, so a changed JSON
				// takes effect within the same initialization.
				ZedoWatchAndEngage.isDemo = localStorePubPref.getBoolean("isDemo", DefaultManager.isDemo);
				Log.i("ZWE_SDK", "Demo App status - " + ZedoWatchAndEngage.isDemo);

				ZedoWatchAndEngage.onInitialized();
				Log.i("ZWE_SDK", "Initialization successful");
			} else {
				// Both flags are cleared so the app can call initialize again, and the failure
				// callback fires after that, so a listener may retry from inside it.
				DefaultManager.isInitialized = false;
				ZedoWatchAndEngage.isInitializing = false;
				ZedoWatchAndEngage.onInitializationFailed();
				Log.i("ZWE_SDK", "Initialization failed");
			}
		}
	}
	
}
