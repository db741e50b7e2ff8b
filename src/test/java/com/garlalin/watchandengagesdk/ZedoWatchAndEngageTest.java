/*
 * Exercises the ZedoWatchAndEngage SDK end to end against a LocalServer that serves a publisher
 * JSON fixture, VAST XML fixtures and three media bodies. Each test first calls initialize, which
 * waits for onInitialized, then load, which calls loadAd, runs the WEService instances the app
 * asked to start and idles the main looper until a named AdBehavior callback arrives. A dynamic
 * proxy records callbacks into calls. Results are read from shared preferences, row counts in the
 * SQLHelper database, downloaded files and the server's request log. TestHost.freshProcess runs
 * around each test so SDK statics do not carry over.
 */
package com.garlalin.watchandengagesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.callavex.cricketgames.LocalServer;
import com.callavex.cricketgames.TestHost;
import com.garlalin.fetch.AdLoader;
import com.garlalin.fetch.database.FormatAttribute;
import com.garlalin.fetch.database.SQLHelper;
import com.garlalin.fetch.database.Tracker;
import com.garlalin.watchandengagesdk.listener.AdBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** Zedo Watch & Engage: initialize, load (WEService "CycleRequestor") and trackers (WEService "FireUrl"). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZedoWatchAndEngageTest {

	/**
	 * Thread-safe, since callbacks may be added while the test thread polls it in
	 * TestHost.waitFor.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * Implements every AdBehavior method by recording its name, so a test can assert the exact
	 * order of callbacks.
	 */
	private final AdBehavior listener = (AdBehavior) Proxy.newProxyInstance(AdBehavior.class.getClassLoader(),
			new Class<?>[] {AdBehavior.class}, (proxy, method, args) -> {
				calls.add(method.getName());
				return null;
			});
	private Application app;
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new LocalServer();
		// Resets SDK statics after the server exists and before anything calls the SDK; tearDown
		// resets them again.
		TestHost.freshProcess();
		// The media paths answer "LOW", "MID" and "HIGH", so a downloaded file's content shows
		// which bitrate was chosen.
		server.serve("/publisher.json", server.fixture("/zedo/publisher.json"))
				.serve("/media/low.mp4", "LOW").serve("/media/mid.mp4", "MID").serve("/media/high.mp4", "HIGH");
	}

	@After
	public void tearDown() {
		server.close();
		TestHost.freshProcess();
	}

	@Test
	public void initializeStoresPublisherSettingsAndStartsService() throws Exception {
		// a broken and an unreachable publisher JSON: failed, and it may be tried again
		LocalServer gone = new LocalServer();
		// A closed server gives an address that refuses connections, the unreachable case;
		// broken.json below is the unparsable one.
		gone.close();
		server.serve("/broken.json", "{\"adParams\": ");
		for (String url : new String[] {server.url("/broken.json"), gone.url("/publisher.json")}) {
			calls.clear();
			ZedoWatchAndEngage.initialize(url, listener, app);
			// Waits for any callback, then requires it to be only onInitializationFailed; the
			// second pass shows a failed initialize can be called again.
			TestHost.waitFor(() -> !calls.isEmpty());
			assertEquals(Collections.singletonList("onInitializationFailed"), calls);
			assertFalse(ZedoWatchAndEngage.isInitialized());
		}
		// A failed initialize starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		// makeHttpRequest gives null for POST even though the path serves content to GET.
		assertNull(new JSONParser().makeHttpRequest(server.url("/publisher.json"), "POST", app)); // GET only

		// Served only now, so the close icon downloads on the successful initialize while the
		// replay icon, left unregistered, gets a 404.
		server.serve("/img/close.png", "PNG");
		ZedoWatchAndEngage.initialize(server.url("/publisher.json"), listener, app);
		// Waits for the stored icon path as well as the callback, so the file checks below do not
		// run before the icon is saved.
		TestHost.waitFor(() -> calls.contains("onInitialized") && prefs("ZWE").contains("closeIconPath"));

		assertTrue(ZedoWatchAndEngage.isInitialized());
		// The fixture's ${BASE} has become this server's address.
		assertEquals(server.url("/vast?z="), prefs("ZWE").getString("tagURL", null));
		assertEquals(5, prefs("com.garlalin.preference.publisher").getInt("deviceCap", 0));
		assertEquals("Answer right and win 10 coins", prefs("ZWE").getString("publisherText", null));
		assertEquals(2, prefs("ZWE").getInt("maxAttemptCounter", 0));
		assertEquals("PNG", read(new File(prefs("ZWE").getString("closeIconPath", ""))));
		assertFalse(prefs("ZWE").contains("replayIconPath")); // 404: not stored
		// Only the successful initialize starts WEService.
		assertEquals(WEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void cycleRequestorLoadsInlineAndWrapperAdsAndEndsInErrorWithoutAd() {
		// Location permission and a last-known GPS fix make the SDK add coordinates to the VAST
		// request and store them.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(19.07);
		location.setLongitude(72.87);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		initialize();
		// The cookie set here is sent back later by the wrapper load.
		server.serve("/vast", server.fixture("/zedo/vast_inline.xml"), "Set-Cookie", "zid=abc; Path=/");
		// Opened by the test and kept open across the load; the assertion after it shows the SDK's
		// work leaves this handle open.
		SQLiteDatabase held = SQLHelper.getInstance(app).getReadableDatabase(); // in use elsewhere meanwhile
		AdLoader adLoader = load("onAdLoaded");
		assertTrue(held.isOpen());

		String query = server.requestsTo("/vast").get(0).query;
		// %3A and %5E are the URL encodings of ":" and "^", so the location part reads
		// lat:19.07^long:72.87.
		assertTrue(query, query.contains("tmy=1") && query.contains("&mp=an-7,") && query.contains("osn%3AAndroid")
				&& query.contains("lat%3A19.07%5Elong%3A72.87"));
		assertEquals("19.07", prefs("ZWE").getString("key_latitude", null));
		assertEquals(AdLoader.STATUS.AD_LOADED, adLoader.getStatus());
		assertEquals(101, DefaultManager.AdId);
		// No active network is set, so the link speed is unknown and the highest-bitrate file is
		// taken.
		assertEquals("HIGH", read(new File(adLoader.getMediaPath()))); // link speed unknown: highest bitrate
		assertEquals("Which brand makes the bat in this ad?", adLoader.getFormatPropValue(FormatAttribute.QUESTION));
		assertEquals("Kookaburra", adLoader.getFormatPropValue(FormatAttribute.ANSWER));
		assertEquals(3, adLoader.getCharCountToVerify());
		assertEquals(8, count("event_tracker", "ad_id = 101"));
		// The hit counter equals 5, the publisher's deviceCap checked in the first test.
		assertEquals(1, count("ad_data", "ad_id = 101 AND hit_counter = 5")); // fcv 0: the publisher's DeviceCap

		// a wrapper: its question, the second VAST's trackers, media and answer (its AdTitle, the answerNode)
		server.serve("/vast", server.fixture("/zedo/vast_wrapper.xml"))
				.serve("/vast/inline", server.fixture("/zedo/vast_inline.xml"));
		// The wrapper at /vast points to /vast/inline; /vast now sends no Set-Cookie, so the zid
		// cookie checked next was kept from the first load.
		load("onAdLoaded");
		assertEquals(202, DefaultManager.AdId);
		assertEquals("zid=abc", server.requestsTo("/vast/inline").get(0).header("Cookie"));
		assertEquals("Which bat maker sponsors this video?", adLoader.getFormatPropValue(FormatAttribute.QUESTION));
		assertEquals("Kookaburra", adLoader.getFormatPropValue(FormatAttribute.ANSWER));
		assertEquals("HIGH", read(new File(adLoader.getMediaPath())));
		// One wrapper tracker at depth 0 and the inline ad's eight at depth 1, the same eight
		// counted for ad 101.
		assertEquals(1, count("event_tracker", "ad_id = 202 AND depth = 0"));
		assertEquals(8, count("event_tracker", "ad_id = 202 AND depth = 1"));

		// A VAST with no ad ends in onError and leaves no ad available.
		server.serve("/vast", "<VAST version=\"2.0\"></VAST>");
		load("onError");
		assertEquals(AdLoader.STATUS.NO_AD, adLoader.getStatus());
		assertFalse(ZedoWatchAndEngage.isAdAvailable());
	}

	@Test
	public void fireUrlFiresImpressionsFirstThenOccurredEventsWithMergedCookie() {
		initialize();
		// Each response sets a cookie: /vast zid=abc, the inline VAST geo=in, and the wrapper
		// impression zid=xyz, which replaces zid for later tracker requests.
		server.serve("/vast", server.fixture("/zedo/vast_wrapper.xml"), "Set-Cookie", "zid=abc; Path=/")
				.serve("/vast/inline", server.fixture("/zedo/vast_inline.xml"), "Set-Cookie", "geo=in")
				.serve("/track/wrapper-imp", "", "Set-Cookie", "zid=xyz")
				.serve("/track/imp", "").serve("/track/start", "");
		AdLoader adLoader = load("onAdLoaded");
		// the ad is shown: its impression and start have occurred
		adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.IMPRESSION_URL);
		// Marks the impression and start trackers as occurred, as showing the ad would.
		adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.START);

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm is WEService's "FireUrl" one; firing it asks for the service,
		// which runStartedServices then runs.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm()); // WEService's "FireUrl" alarm
		runStartedServices();
		TestHost.waitFor(() -> adLoader.fetchImpressionTrackers().isEmpty());
		// The first round sends only the depth-0 impression, with cookies from both VAST responses
		// merged.
		assertEquals("zid=abc; geo=in", server.requestsTo("/track/wrapper-imp").get(0).header("Cookie"));
		assertTrue(server.requestsTo("/track/start").isEmpty()); // the second VAST's impression waits too (depth 1)
		assertTrue(server.requestsTo("/track/imp").isEmpty());

		// A second alarm round sends the occurred events and the deferred depth-1 impression.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		runStartedServices();
		// urlFireState back at true shows the round has finished.
		TestHost.waitFor(() -> adLoader.fetchOccurredEvents().isEmpty() && DefaultManager.urlFireState);
		// zid now has the value set by the wrapper impression's response, merged with geo from the
		// inline VAST.
		assertEquals("zid=xyz; geo=in", server.requestsTo("/track/start").get(0).header("Cookie"));
		assertEquals(1, server.requestsTo("/track/imp").size());
		assertEquals(1, server.requestsTo("/track/wrapper-imp").size());
		// Fired trackers are deleted from event_tracker.
		assertEquals(0, count("event_tracker", "event_url LIKE '%/track/start' OR event_url LIKE '%imp'"));
	}

	@Test
	public void deviceCapDateChangeAndMediaBitrate() {
		initialize();
		server.serve("/vast", server.fixture("/zedo/vast_inline.xml"));
		// Same yyyy-MM-dd form as the stored date, so the stored value counts as today.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
		// A watch counter of 5, equal to the publisher's cap of 5 on today's date, makes loadAd
		// fail without a request and reset VASTEntryCounter to "0".
		prefs("ZWE").edit().putBoolean("complete", true).putString("date", today).putInt("adWatchCounter", 5)
				.putString("VASTEntryCounter", "4").commit();
		AdLoader adLoader = load("onError"); // cap 5 reached today: no request
		assertEquals(AdLoader.STATUS.NO_AD, adLoader.getStatus());
		assertTrue(server.requestsTo("/vast").isEmpty());
		assertEquals("0", prefs("ZWE").getString("VASTEntryCounter", null));

		// the next day the watch counter starts again; Wi-Fi at 1 Mbps: the highest bitrate below it (800)
		prefs("ZWE").edit().putString("date", "2000-01-01").commit();
		// The old date set above resets adWatchCounter to 0 and stores today; a connected Wi-Fi
		// link of 1 Mbps makes the SDK pick the highest bitrate below it, the fixture's 800,
		// served as "MID".
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setLinkSpeed(1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		load("onAdLoaded");
		assertEquals(0, prefs("ZWE").getInt("adWatchCounter", -1));
		assertEquals(today, prefs("ZWE").getString("date", null));
		assertEquals("MID", read(new File(adLoader.getMediaPath())));

		// no bitrate below the link speed: the first (lowest) one
		server.serve("/vast", server.fixture("/zedo/vast_inline.xml").replace("bitrate=\"", "bitrate=\"9"));
		// The changed fixture prefixes each bitrate with 9, e.g. 800 becomes 9800, so none is
		// below the link speed and the first listed file, "LOW", is used.
		load("onAdLoaded");
		assertEquals("LOW", read(new File(adLoader.getMediaPath())));
	}

	private void initialize() {
		ZedoWatchAndEngage.initialize(server.url("/publisher.json"), listener, app);
		TestHost.waitFor(() -> calls.contains("onInitialized"));
		// Cleared so tests see only callbacks that follow initialization.
		calls.clear();
	}

	/** ZedoWatchAndEngage.loadAd, then WEService runs until the given callback. */
	private AdLoader load(String callback) {
		// Cleared first so the wait below cannot be met by an earlier load's callback.
		calls.clear();
		ZedoWatchAndEngage.loadAd(app);
		// loadAd only asks for WEService; Robolectric does not start services, so they are run
		// here.
		runStartedServices();
		TestHost.waitFor(() -> calls.contains(callback));
		// The opposite outcome must not have been reported as well.
		assertFalse(calls.contains(callback.equals("onError") ? "onAdLoaded" : "onError"));
		// The loader for the stored tag URL, where the tests read status, media path and trackers.
		return AdLoader.getInstance(DefaultManager.tagURL, app, null);
	}

	/** Android starts the services that were asked for: Robolectric does not by itself. */
	private void runStartedServices() {
		Intent intent;
		// Re-polls after each run, so a service asked for by another service's startCommand also
		// runs.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each intent gets a new WEService taken through onCreate and onStartCommand with
			// flags 0 and start id 1.
			Robolectric.buildService(WEService.class, intent).create().startCommand(0, 1);
		}
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private long count(String table, String where) {
		// Counts rows matching the where clause through the SDK's own database helper.
		return DatabaseUtils.queryNumEntries(SQLHelper.getInstance(app).getReadableDatabase(), table, where);
	}

	private static String read(File file) {
		try {
			return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Turns read failures into test failures.
			throw new AssertionError(e);
		}
	}
}
