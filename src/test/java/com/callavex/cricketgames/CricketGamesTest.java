/*
 * Drives the app end to end under Robolectric against a LocalServer. Each test starts from a fresh
 * process state, points the Mobiruck API base at the server through a system property, and saves
 * the asset ad config with its https URLs rewritten to the server's /zedo.json. Tests launch
 * HomeActivity, click its buttons and check the started activities, services, dialogs and server
 * requests. Started services come from the application shadow's queue, which nextStarted consumes
 * as it searches.
 */
package com.callavex.cricketgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.androidsx.rateme.RateMeDialog;
import com.garlalin.watchandengagesdk.DefaultManager;
import com.garlalin.watchandengagesdk.WEService;
import com.lorvinia.mobiruck.MobiruckEvent;
import com.lorvinia.mobiruck.service.MobiruckUpdateServices;
import com.prilanor.RBAdsFactory;
import com.prilanor.RbAdsType;
import com.prilanor.RubickoAds;
import com.prilanor.utils.RbPreferences;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The app as Android runs it: its Application, then HomeActivity and WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class CricketGamesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Called in both setUp and tearDown, so a test neither sees nor leaves behind what it
        // resets.
        TestHost.freshProcess();
        server = new LocalServer(); // Zedo's publisher JSON answers 404 here: Zedo fails like the other networks
        System.setProperty("mobiruck.api.base", server.url("/apiv1"));
    }

    @After
    public void tearDown() {
        server.close();
        TestHost.freshProcess();
    }

    @Test
    public void launchShowsTheButtonsAndLoadsTheAds() throws Exception {
        HomeActivity home = launchHome();

        for (int id : new int[] {R.id.buttonPlay, R.id.buttonMore, R.id.buttonLike, R.id.buttonShare}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertEquals("Play", ((Button) home.findViewById(R.id.buttonPlay)).getText().toString());
        LinearLayout banners = home.findViewById(R.id.banner_container);
        assertTrue(banners.getChildCount() > 0); // the banner walk put its first network's view there
        // The request is waited for rather than checked at once; the count of 1 then shows that
        // the load reached the server a single time.
        TestHost.waitFor(() -> !server.requestsTo("/zedo.json").isEmpty());
        assertEquals(1, server.requestsTo("/zedo.json").size()); // the interstitial load reached Zedo
    }

    @Test
    public void playOpensTheGameWhichLogsGamePlayedAfter40Seconds() throws Exception {
        HomeActivity home = launchHome();
        home.findViewById(R.id.buttonPlay).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), play.getComponent().getClassName());

        WebViewActivity game = Robolectric.buildActivity(WebViewActivity.class, play).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The Cordova web view is reached through the activity's appView field by reflection, so
        // renaming that field breaks this test.
        WebView webView = (WebView) ReflectionHelpers.<CordovaWebView>getField(game, "appView").getView();
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());

        // No event service may start before 40 s have passed; idleFor then advances the main
        // looper's clock to run the delayed work.
        assertNull(nextStarted(MobiruckUpdateServices.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        Intent event = nextStarted(MobiruckUpdateServices.class);
        assertEquals("game_played", ((MobiruckEvent) event.getSerializableExtra("event")).getEvent());
    }

    @Test
    public void moreOpensTheDevelopersStorePage() throws Exception {
        HomeActivity home = launchHome();
        home.findViewById(R.id.buttonMore).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // Only the prefix is checked, so the developer id in the link can change without breaking
        // the test.
        assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
    }

    @Test
    public void likeShowsTheRateDialog() throws Exception {
        HomeActivity home = launchHome();
        home.findViewById(R.id.buttonLike).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getFragmentManager().findFragmentByTag("rate-dialog") instanceof RateMeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareStartsAChooserWithTheMessageAndTheStoreLink() throws Exception {
        HomeActivity home = launchHome();
        home.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(home.getString(R.string.share_msg)));
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=com.callavex.cricketgames"));
    }

    @Test
    public void backWithNoAdReadyLeavesEitherScreen() throws Exception {
        HomeActivity home = launchHome();
        home.onBackPressed();
        // With the normal-order config that launchHome saved, back finishes at once;
        // WebViewActivity, built without an intent, must behave the same.
        assertTrue(home.isFinishing());

        WebViewActivity game = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void backWithAnAdReadyShowsItAndFinishesWhenItIsDismissed() throws Exception {
        // true changes the entry with "order": 3 to order 0, putting the network whose URL is now
        // /zedo.json first.
        saveAdConfig(true);
        for (Class<? extends Activity> screen : java.util.List.of(HomeActivity.class, WebViewActivity.class)) {
            // Cleared before each screen so the RubickoAds instance from the previous pass is not
            // reused.
            ReflectionHelpers.setStaticField(RubickoAds.class, "rubickoAds", null);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create();
            RBAdsFactory factory = ReflectionHelpers.getField(RubickoAds.init(app), "rbAdsFactory");
            factory.onInterstitialAdLoaded(RbAdsType.ZEDO); // as ZedoAds reports a loaded ad
            // Both the factory's loaded callback and this flag are set after create but before
            // start and resume.
            DefaultManager.isAdAvailable = true;
            Activity activity = controller.start().resume().visible().get();
            // Drains the services started so far, so the nextStarted call below can only find the
            // one started by back.
            while (shadowOf(app).getNextStartedService() != null) {
                // the services started so far
            }

            activity.onBackPressed();
            // With an ad ready, back must start WEService with action showAd and keep the activity
            // open until the closed callback finishes it.
            assertFalse(activity.isFinishing());
            assertEquals("showAd", nextStarted(WEService.class).getAction());
            factory.onInterstitialClosed(RbAdsType.ZEDO); // as ZedoAds reports the ad closed
            assertTrue(activity.isFinishing());
        }
    }

    private HomeActivity launchHome() throws Exception {
        saveAdConfig(false);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The ad config of the app's assets with Zedo's publisher JSON on this machine, Zedo first if asked. */
    private void saveAdConfig(boolean zedoFirst) throws Exception {
        String config = new String(app.getAssets().open("rubickoAdConfig.json").readAllBytes(), StandardCharsets.UTF_8)
                .replaceAll("https://[^\"]+", server.url("/zedo.json"));
        RbPreferences.getInstance(app).saveAdConfig(zedoFirst ? config.replace("\"order\": 3", "\"order\": 0") : config);
    }

    private Intent nextStarted(Class<?> service) {
        // Consumes each started service up to and including the match and drops the others; null
        // is returned once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }
}
