/*
 * Robolectric tests of how RubickoAds picks among ad networks by their configured order, for
 * interstitials and for banners. Each test saves an ad config to preferences, starts RubickoAds
 * through start(), and reads the string events that its two listeners append to one shared list.
 * Most tests reach the private factory by reflection and fire its SDK callbacks by hand, so the
 * order in which networks report is fixed by the test. Zedo's publisher JSON is served by a
 * LocalServer that setUp makes anew for each test.
 */
package com.prilanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.appnext.banners.BannerView;
import com.callavex.cricketgames.LocalServer;
import com.callavex.cricketgames.TestHost;
import com.facebook.ads.AdView;
import com.garlalin.watchandengagesdk.DefaultManager;
import com.prilanor.listener.RubickoBannerListener;
import com.prilanor.listener.RubickoInterstitialListener;
import com.prilanor.utils.RbPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RubickoAdsTest {

    /**
     * Server path whose URL replaces the 'URL' placeholder of RULES_CONFIG and every https link of
     * the asset config; the first test also counts requests to it.
     */
    private static final String ZEDO_JSON = "/zedo/publisher.json";
    /** zedo best, then fan, then appnext */
    private static final String RULES_CONFIG = ("[{'type':'zedo','order':1,'placements_interstitials':"
            + "[{'placement_name':'interstitial','placement_value':'URL'}]},"
            + "{'type':'fan','order':2,'placements_interstitials':"
            + "[{'placement_name':'interstitial','placement_value':'fan-interstitial'}]},"
            + "{'type':'appnext','order':3,'placements_interstitials':"
            + "[{'placement_name':'interstitial','placement_value':'appnext-interstitial'}]}]").replace('\'', '"');

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener callback appends one string here, and assertions compare whole lists, so both
     * order and repeats matter.
     */
    private final List<String> events = new ArrayList<>();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        server = new LocalServer(); // answers 404 for the Zedo publisher JSON: Zedo's initialization fails
    }

    @After
    public void tearDown() {
        server.close();
        TestHost.freshProcess();
    }

    @Test
    public void loadAdsInitsEachNetworkWithItsPlacementValueAndReportsTheErrorWhenAllFail() throws Exception {
        // The app's own asset config, with its https links redirected to the local server.
        RubickoAds rubickoAds = start(assetConfig());

        rubickoAds.loadAds("interstitial");
        // Loading goes on asynchronously, so this blocks until the first listener event arrives.
        TestHost.waitFor(() -> !events.isEmpty());

        Object factory = ReflectionHelpers.getField(rubickoAds, "rbAdsFactory");
        // Both ids come from the asset config; each adapter must have handed its own interstitial
        // placement to its SDK.
        assertEquals("1873406529817354_1873412863150054", interstitialPlacement(factory, "fbAds"));
        assertEquals("5c1a8e4d-2f7b-4a39-9e06-7d3b1f58c2a4", interstitialPlacement(factory, "appNextAds"));
        // Exactly one request means Zedo's initialization was tried once for this load.
        assertEquals(1, server.requestsTo(ZEDO_JSON).size());
        // Several networks fail, but the listener hears a single error for the whole cycle.
        assertEquals(List.of("error"), events);
        assertFalse(rubickoAds.isAdready());
    }

    @Test
    public void setBannerViewWalksTheNetworksInOrderAndReportsTheErrorWhenAllFail() throws Exception {
        RubickoAds rubickoAds = start(assetConfig());
        rubickoAds.loadAds("interstitial");
        TestHost.waitFor(() -> events.contains("error")); // networks failing their interstitials stay in the banner walk
        LinearLayout container = new LinearLayout(app);

        rubickoAds.setBannerView(RubickoAds.RubickoBannerType.SMALL_BANNER, "banner_home", container);
        // The stub banner views post their no-fill errors to the main looper, and idling it
        // delivers them so the walk goes on to the next network.
        shadowOf(Looper.getMainLooper()).idle();

        // The failed views stay in the container: Facebook's AdView first, then AppNext's
        // BannerView, each with its banner placement.
        assertEquals(2, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals("1873406529817354_1873413926483281", ReflectionHelpers.getField(container.getChildAt(0), "placementId"));
        assertTrue(container.getChildAt(1) instanceof BannerView);
        assertEquals("a94e0b63-81d2-4c5f-b7e8-3f26d90c1a57", ReflectionHelpers.getField(container.getChildAt(1), "placementId"));
        // Both banners fail, but the banner listener reports one error for the walk.
        assertEquals(1, Collections.frequency(events, "banner error"));
    }

    @Test
    public void theLoadedNetworkWithTheBestOrderIsKeptShownAndDismissed() {
        // Orders are zedo 1, fan 2 and appnext 3; a lower order is preferred.
        RubickoAds rubickoAds = start(RULES_CONFIG.replace("URL", server.url(ZEDO_JSON)));
        rubickoAds.loadAds("interstitial");
        // The factory is reached by reflection so the test can fire SDK callbacks in an order it
        // chooses.
        RBAdsFactory factory = ReflectionHelpers.getField(rubickoAds, "rbAdsFactory");
        DefaultManager.isAdAvailable = true; // Zedo holds an ad

        factory.onInterstitialAdLoaded(RbAdsType.FAN); // zedo, the best, has not reported yet
        assertEquals(List.of(), events);
        assertFalse(rubickoAds.isAdready()); // asks FAN's ad
        factory.onInterstitialAdLoaded(RbAdsType.ZEDO);
        factory.onInterstitialAdLoaded(RbAdsType.APPNEXT); // a worse one reporting later does not replace it
        // FAN loaded first but stayed silent while ZEDO, which ranks better, was still pending.
        // ZEDO's load gives the first event, and APPNEXT's later load fires the listener again
        // with ZEDO's ad.
        assertEquals(List.of("loaded ZEDO", "loaded ZEDO"), events);
        assertTrue(rubickoAds.isAdready()); // asks Zedo's ad

        rubickoAds.showInterstitialAd();
        String lastAction = null;
        // Drains every started service, keeping only the last action.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            lastAction = intent.getAction();
        }
        assertEquals("showAd", lastAction); // Zedo's WEService shows its ad

        factory.onInterstitialClosed(RbAdsType.ZEDO);
        // The third event, after the two load events.
        assertEquals("dismissed ZEDO", events.get(2));
    }

    @Test
    public void aLoadErrorFallsBackToTheNextNetworkAndAnUnknownPlacementToTheNetworksFirst() {
        RubickoAds rubickoAds = start(RULES_CONFIG.replace("URL", server.url(ZEDO_JSON)));
        // The config has no such placement, so each adapter must fall back to its network's first
        // interstitial placement.
        rubickoAds.loadAds("no_such_placement");
        RBAdsFactory factory = ReflectionHelpers.getField(rubickoAds, "rbAdsFactory");
        assertEquals("fan-interstitial", interstitialPlacement(factory, "fbAds"));
        assertEquals("appnext-interstitial", interstitialPlacement(factory, "appNextAds"));

        factory.onInterstitialAdLoaded(RbAdsType.APPNEXT); // the worst: waits for zedo and fan
        factory.onInterstitialLoadError(RbAdsType.ZEDO);
        assertEquals(List.of(), events);
        factory.onInterstitialLoadError(RbAdsType.FAN);
        // APPNEXT (order 3) loaded first, then ZEDO failed, and FAN was still pending, so nothing
        // was reported. Once FAN fails, APPNEXT is the best network left.
        assertEquals(List.of("loaded APPNEXT"), events);
    }

    @Test
    public void aNewLoadCycleTakesBackTheNetworksThatFailedTheLastOneInTheirOrder() {
        RubickoAds rubickoAds = start(RULES_CONFIG.replace("URL", server.url(ZEDO_JSON)));
        rubickoAds.loadAds("interstitial");
        RBAdsFactory factory = ReflectionHelpers.getField(rubickoAds, "rbAdsFactory");
        for (RbAdsType type : new RbAdsType[] {RbAdsType.ZEDO, RbAdsType.FAN, RbAdsType.APPNEXT}) {
            factory.onInterstitialLoadError(type);
        }
        rubickoAds.loadAds("interstitial"); // as the app does for its next interstitial
        DefaultManager.isAdAvailable = true; // Zedo holds an ad

        factory.onInterstitialAdLoaded(RbAdsType.ZEDO);
        factory.onInterstitialAdLoaded(RbAdsType.FAN); // a worse one reporting later does not replace it
        // The first cycle ends in one "error"; in the second, ZEDO wins and FAN's later load
        // repeats "loaded ZEDO".
        assertEquals(List.of("error", "loaded ZEDO", "loaded ZEDO"), events);
        assertTrue(rubickoAds.isAdready()); // asks Zedo's ad
    }

    /** RubickoAds as the app starts it, with this config saved and listeners recording events. */
    private RubickoAds start(String config) {
        // The config is written to preferences before RubickoAds.init is called.
        RbPreferences.getInstance(app).saveAdConfig(config);
        RubickoAds rubickoAds = RubickoAds.init(app);
        // Interstitial events carry the ad type, so a test can tell which network was kept; errors
        // carry none.
        rubickoAds.setListener(new RubickoInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded(RbAds rbAds) {
                events.add("loaded " + rbAds.getAdType());
            }

            @Override
            public void onInterstitialDismissed(RbAds rbAds) {
                events.add("dismissed " + rbAds.getAdType());
            }

            @Override
            public void onInterstitialAdLoadError(RbAds rbAds) {
                events.add("error");
            }
        });
        // Banner events go to the same list, so their order relative to interstitial events shows
        // in one sequence.
        rubickoAds.setListener(new RubickoBannerListener() {
            @Override
            public void onBannerLoaded() {
                events.add("banner loaded");
            }

            @Override
            public void onBannerLoadError() {
                events.add("banner error");
            }
        });
        return rubickoAds;
    }

    /** The app's ad config with Zedo's publisher JSON on this machine. */
    private String assetConfig() throws Exception {
        // Reads the whole asset as UTF-8; the regex replaces every https link, up to its closing
        // quote, with the local Zedo URL.
        return new String(app.getAssets().open("rubickoAdConfig.json").readAllBytes(), StandardCharsets.UTF_8)
                .replaceAll("https://[^\"]+", server.url(ZEDO_JSON));
    }

    /** The placement id the network adapter handed to its SDK's interstitial. */
    private static String interstitialPlacement(Object factory, String adapter) {
        // Two reflective reads, the adapter field of the factory and then its interstitialAd;
        // ReflectionHelpers throws if a name does not match, which fails the test.
        Object interstitial = ReflectionHelpers.getField(ReflectionHelpers.getField(factory, adapter), "interstitialAd");
        return ReflectionHelpers.getField(interstitial, "placementId");
    }
}
