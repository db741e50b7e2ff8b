/*
 * Tests WatchAndEngageActivity two ways. The first drives the whole path through RubickoAds: an ad
 * config names a zedo interstitial placement whose value is the publisher URL on LocalServer,
 * loading initializes ZedoWatchAndEngage and runs WEService's cycle, showing starts the activity,
 * and the test answers and closes it. The second builds the activity directly over ad rows written
 * with SQLHelper.parserToDB and a preference naming the AdId, with a recording proxy as the SDK's
 * AdBehavior delegate. watch plays the video to its end, answer types and submits, and rewards
 * counts log lines.
 */
package com.garlalin.watchandengagesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.callavex.cricketgames.LocalServer;
import com.callavex.cricketgames.TestHost;
import com.garlalin.fetch.AdLoader;
import com.garlalin.fetch.database.SQLHelper;
import com.garlalin.watchandengagesdk.DefaultManager;
import com.garlalin.watchandengagesdk.R;
import com.garlalin.watchandengagesdk.WEService;
import com.garlalin.watchandengagesdk.ZedoWatchAndEngage;
import com.garlalin.watchandengagesdk.listener.AdBehavior;
import com.prilanor.RbAds;
import com.prilanor.RubickoAds;
import com.prilanor.listener.RubickoInterstitialListener;
import com.prilanor.utils.RbPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Zedo Watch & Engage: WEService "showAd" and the ad screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatchAndEngageActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written from listener callbacks and read inside waitFor, hence thread-safe.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
		// Resets SDK statics before each test; tearDown only closes the server.
		TestHost.freshProcess();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void showAdPlaysTheAdAsksItsQuestionRewardsTheRightAnswerAndIsDismissed() {
		// Flips the fixture's reward flag to false so the reward comes from a right answer rather
		// than the end of the video.
		String publisher = server.fixture("/zedo/publisher.json")
				.replace("Callback\": true", "Callback\": false"); // reward on answer
		server.serve("/publisher.json", publisher)
				.serve("/vast", server.fixture("/zedo/vast_inline.xml")).serve("/media/high.mp4", "HIGH")
				.serve("/track/videocomplete", "");
		// Single quotes keep the JSON readable and are swapped for double quotes; one zedo network
		// at order 1 with placement "interstitial".
		RbPreferences.getInstance(app).saveAdConfig(("[{'type':'zedo','order':1,'placements_interstitials':"
				+ "[{'placement_name':'interstitial','placement_value':'" + server.url("/publisher.json") + "'}]}]")
				.replace('\'', '"'));
		RubickoAds rubickoAds = RubickoAds.init(app);
		rubickoAds.setListener(new RubickoInterstitialListener() {
			public void onInterstitialAdLoaded(RbAds rbAds) {
				events.add("loaded " + rbAds.getAdType());
			}

			public void onInterstitialDismissed(RbAds rbAds) {
				events.add("dismissed " + rbAds.getAdType());
			}

			public void onInterstitialAdLoadError(RbAds rbAds) {
				events.add("error");
			}
		});
		rubickoAds.loadAds("interstitial");
		TestHost.waitFor(ZedoWatchAndEngage::isInitialized);
		// Initialization asks for WEService's cycle, run here once the SDK reports itself
		// initialized.
		runStartedServices(); // ZedoAds' "CycleRequestor"
		TestHost.waitFor(() -> events.contains("loaded ZEDO"));

		rubickoAds.showInterstitialAd();
		// showInterstitialAd asks for WEService "showAd", which starts the activity intent read
		// next.
		runStartedServices(); // "showAd"
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(WatchAndEngageActivity.class.getName(), shown.getComponent().getClassName());
		Activity activity = watch(shown);
		AdLoader adLoader = AdLoader.getInstance(DefaultManager.tagURL, app, null);
		assertEquals(adLoader.getMediaPath(), shadowOf((VideoView) activity.findViewById(R.id.zweVideo)).getVideoPath());
		assertEquals("Which brand makes the bat in this ad?", text(activity, R.id.zweQuestion));
		assertEquals("Answer right and win 10 coins", text(activity, R.id.zwePublisherText));
		// Showing the ad recorded its impression tracker.
		assertEquals(List.of(server.url("/track/imp")), adLoader.fetchImpressionTrackers()); // the ad was seen

		// A wrong answer gives no reward; the fixture's charCountToVerify is 3, and "a kooka bat"
		// holds "koo", three letters of the answer in a row, so the second answer is rewarded.
		answer(activity, "Gray Nicolls");
		assertEquals(0, rewards());
		answer(activity, "a kooka bat");
		assertEquals(1, rewards());
		// Closing dismisses the interstitial through the RubickoAds listener and finishes the
		// activity.
		activity.findViewById(R.id.zweClose).performClick();
		TestHost.waitFor(() -> events.contains("dismissed ZEDO"));
		assertTrue(activity.isFinishing());
		assertEquals(AdLoader.STATUS.AD_DISPLAYED, adLoader.getStatus());
		String base = server.url("/track/");
		// Video start and complete, close and the correct answer come first, then one attempt per
		// submitted answer with its text form-encoded, spaces as "+".
		assertEquals(List.of(base + "start", base + "complete", base + "close", base + "correct",
				base + "attempt;ai=Gray+Nicolls;", base + "attempt;ai=a+kooka+bat;"), adLoader.fetchOccurredEvents());
	}

	@Test
	public void answerRules() {
		List<String> calls = new CopyOnWriteArrayList<>();
		// Installs the recording proxy straight into ZedoWatchAndEngage, so no initialize is
		// needed.
		ReflectionHelpers.setStaticField(ZedoWatchAndEngage.class, "adBehaviorDelegate", Proxy.newProxyInstance(
				AdBehavior.class.getClassLoader(), new Class<?>[] {AdBehavior.class}, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				}));
		SQLHelper db = SQLHelper.getInstance(app);
		// Ad 1 has a typed answer only; ad 2 has two options, the second marked "true".
		db.parserToDB(1, "", "", 0, null, null, "Bat maker?", null, null, null, null, null, null, null, null, null,
				"Kookaburra", 0);
		db.parserToDB(2, "", "", 0, null, null, "Bat maker?", null, "Gray Nicolls", "false", "Kookaburra", "true",
				null, null, null, null, null, 0);
		// Publisher-level settings the activity falls back on.
		DefaultManager.maxAttemptCounter = 2;
		DefaultManager.charCountToVerify = 99; // the whole answer
		DefaultManager.mandatoryRewardCallback = false;

		// typed: the ad's charCountToVerify (4) characters of the answer in a row
		app.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE).edit().putInt("AdId", 1)
				.putInt("charCountToVerify", 4).commit();
		// With the ad's own count of 4, "kooz" shares only "koo" with the answer and fails; "a
		// KOOKa" holds "KOOK" and is rewarded regardless of case.
		Activity activity = watch(null);
		answer(activity, "kooz");
		answer(activity, "a KOOKa");
		answer(activity, "Kookaburra"); // already rewarded: not again
		// The third answer, though right, brings no second onRewarded.
		assertEquals(List.of("onAdOpened", "onVideoStarted", "onVideoComplete", "onRewarded"), calls);

		// without one, the publisher's (99: all); tries stop at maxAttemptCounter
		app.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE).edit().remove("charCountToVerify").commit();
		calls.clear();
		// Without the ad's count the publisher's 99 applies, so only the whole answer is right;
		// "kooka" and "kookaburr" use up the 2 tries of maxAttemptCounter, and the right third
		// answer is refused.
		activity = watch(null);
		answer(activity, "kooka");
		answer(activity, "kookaburr");
		answer(activity, "Kookaburra");
		assertEquals(List.of("onAdOpened", "onVideoStarted", "onVideoComplete"), calls);
		assertEquals("Wrong answer, no tries left", text(activity, R.id.zweMessage));

		// options: a button each; the one marked true is right
		app.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE).edit().putInt("AdId", 2).commit();
		calls.clear();
		activity = watch(null);
		// Each option gets its own button, in stored order.
		assertEquals("Kookaburra", text(activity, R.id.zweOption2));
		activity.findViewById(R.id.zweOption1).performClick();
		// The wrong option adds nothing to the three callbacks from watching.
		assertEquals(3, calls.size());
		activity.findViewById(R.id.zweOption2).performClick();
		assertEquals("onRewarded", calls.get(3));

		// the publisher's mandatoryRewardCallback: rewarded when the video ends
		DefaultManager.mandatoryRewardCallback = true;
		// With mandatoryRewardCallback on, the end of the video alone rewards, with no answer
		// given.
		calls.clear();
		watch(null);
		assertEquals(List.of("onAdOpened", "onVideoStarted", "onVideoComplete", "onRewarded"), calls);

		// destroyed while playing (rotation, the system): its progress check stops
		ActivityController<WatchAndEngageActivity> playing = Robolectric.buildActivity(WatchAndEngageActivity.class).setup();
		// Built without an intent and its video not completed, so the private progress check stays
		// posted on its handler until destroy removes it.
		Handler handler = ReflectionHelpers.getField(playing.get(), "handler");
		Runnable progressCheck = ReflectionHelpers.getField(playing.get(), "progressCheck");
		assertTrue(handler.hasCallbacks(progressCheck));
		playing.destroy();
		assertFalse(handler.hasCallbacks(progressCheck));
	}

	/** The ad screen, its video played to the end. */
	private static Activity watch(Intent intent) {
		// setup takes the activity through create, start and resume; calling the completion
		// listener with a null player stands for the video reaching its end.
		Activity activity = Robolectric.buildActivity(WatchAndEngageActivity.class, intent).setup().get();
		shadowOf((VideoView) activity.findViewById(R.id.zweVideo)).getOnCompletionListener().onCompletion(null);
		return activity;
	}

	private static void answer(Activity activity, String typed) {
		((EditText) activity.findViewById(R.id.zweAnswer)).setText(typed);
		// Submits whatever the answer field holds.
		activity.findViewById(R.id.zweSubmit).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static long rewards() {
		// ShadowLog keeps every log line of the test, so the count is cumulative: 0, then 1 in the
		// first test.
		return ShadowLog.getLogsForTag("ZWE_SDK").stream()
				.filter(log -> log.msg.equals("ZedoWatchAndEngage - onRewarded callback")).count();
	}

	/** Android starts the services asked for: Robolectric does not by itself. */
	private void runStartedServices() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// Robolectric does not start requested services; each is built and run here until none
			// is left.
			Robolectric.buildService(WEService.class, intent).create().startCommand(0, 1);
		}
	}
}
