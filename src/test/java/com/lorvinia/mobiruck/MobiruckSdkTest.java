/*
 * Runs MobiruckSdk from the app's start with its API base, the system property mobiruck.api.base,
 * pointed at a LocalServer. installWithReferrer fakes the store's install-referrer service so the
 * app's delayed start asks for the install service, which it then runs. logEvent runs the update
 * service that each event starts until it stops itself. Tests check the form bodies the server
 * received and the flags and values left in PreferenceStore, across install, active-user reports,
 * events, referrer broadcasts, push notifications and token refresh.
 */
package com.lorvinia.mobiruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.callavex.cricketgames.HomeActivity;
import com.callavex.cricketgames.LocalServer;
import com.callavex.cricketgames.TestHost;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvinia.mobiruck.b.PreferenceStore;
import com.lorvinia.mobiruck.fcm.MobiruckFirebaseInstanceIDService;
import com.lorvinia.mobiruck.fcm.MobiruckFirebaseMessagingService;
import com.lorvinia.mobiruck.service.MobiruckInstallServices;
import com.lorvinia.mobiruck.service.MobiruckUpdateServices;

import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mobiruck from the app's start, its API served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MobiruckSdkTest {
    /**
     * The store's package name, used both as an installed package and as the owner of the referrer
     * service.
     */
    private static final String PLAY_STORE = "com.android.vending";
    /**
     * Bytes served at /icon.png for the notification with a picture.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Set before the SDK is reset and cleared in tearDown, so the address does not carry over
        // into other tests.
        System.setProperty("mobiruck.api.base", server.url(""));
        TestHost.freshProcess();
        // Taken after the reset, so it is the new PreferenceStore instance.
        prefs = PreferenceStore.getInstance(app);
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("mobiruck.api.base");
        TestHost.freshProcess();
    }

    @Test
    public void firstStartPostsTheInstall() throws Exception {
        // Status "1" with an index makes the install count and the index stored.
        server.serve("/dataHandler", "{\"status\":\"1\",\"index\":\"42\"}");
        installWithReferrer("utm_source=google&utm_campaign=spring");

        TestHost.waitFor(() -> prefs.getBoolean("installed", false) && prefs.getString("mobiruck_index", null) != null);
        String form = server.requestsTo("/dataHandler").get(0).body;
        assertTrue(form, form.contains("event=install") && form.contains("app_key=cricketgames"));
        assertTrue(form, form.contains("utm_source=google") && form.contains("utm_campaign=spring"));
        // The regex asks for a non-empty key field with other fields after it; tt=1 contrasts with
        // tt=0 in statusAnswersAndAttributionCheck.
        assertTrue(form, form.contains("tt=1") && form.matches(".*&key=[^&]+&.*"));
        assertEquals("42", prefs.getString("mobiruck_index", null));
    }

    @Test
    public void laterStartReportsTheActiveUser() throws Exception {
        server.serve("/appActiveUsers", "{\"status\":\"1\"}");
        // Already installed, so the start reports an active user instead of an install.
        prefs.putBoolean("installed", true);
        app.onCreate();

        TestHost.waitFor(() -> server.requestsTo("/appActiveUsers").size() == 1);
        assertTrue(server.requestsTo("/appActiveUsers").get(0).body.contains("app_id=com.callavex.cricketgames"));
    }

    @Test
    public void logEventPostsEachEventOnce() throws Exception {
        server.serve("/dataHandler", "{\"status\":\"1\"}");
        // A stored index is sent with each event, here as index=42.
        prefs.putString("mobiruck_index", "42");
        logEvent("game_played");

        assertTrue(prefs.getBoolean("game_played", false));
        String form = server.requestsTo("/dataHandler").get(0).body;
        assertTrue(form, form.contains("event=game_played") && form.contains("index=42"));
        // The flag set by the first post keeps a second log of the same event from starting any
        // service.
        MobiruckSdk.getInstance().logEvent(new MobiruckEvent().setEvent("game_played"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void referrerBroadcastStoresTheUtmValues() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=google&utm_campaign=spring&utm_medium=cpc"));
        // Delivers the broadcast to the SDK's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("google", MobiruckSdk.getInstance().getSource());
        assertEquals("spring", MobiruckSdk.getInstance().getCampaign());
        // Source and campaign come back through the SDK; the medium is read from preferences.
        assertEquals("cpc", prefs.getString("utm_medium", null));
    }

    @Test
    public void pushMessageShowsTheNotification() throws Exception {
        server.serve("/icon.png", PNG);
        MobiruckFirebaseMessagingService service = Robolectric.buildService(MobiruckFirebaseMessagingService.class)
                .create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without an icon the notification uses id 1 and the big-text fields, and opens
        // HomeActivity.
        service.onMessageReceived(message("title", "Match day", "body", "Play now"));
        Notification small = shadowOf(manager).getNotification(1);
        assertEquals("Match day", small.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("Play now", small.extras.getString(Notification.EXTRA_BIG_TEXT));
        Intent opens = shadowOf(small.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());

        // With an icon the SDK fetches it from the server and posts id 101 with a picture.
        service.onMessageReceived(message("title", "Match day", "body", "Play now", "icon", server.url("/icon.png")));
        Notification big = shadowOf(manager).getNotification(101);
        assertEquals("Match day", big.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(big.extras.containsKey(Notification.EXTRA_PICTURE));

        manager.cancelAll();
        // A title without a body posts nothing.
        service.onMessageReceived(message("title", "Match day"));
        assertEquals(0, shadowOf(manager).size());

        // a notification message: no data payload
        service.onMessageReceived(message("gcm.notification.title", "Match day", "gcm.notification.body", "Play now"));
        // Keys under gcm.notification, a notification message with no data payload, are shown like
        // the data form.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Match day", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE_BIG));
    }

    @Test
    public void tokenRefreshSendsTheToken() throws Exception {
        server.serve("/dataHandler/updateGcm", "{\"status\":\"1\"}");
        prefs.putBoolean("installed", true);
        // gcm_empty marks a token not yet sent; its clearing is what the wait checks.
        prefs.putBoolean("gcm_empty", true);
        Robolectric.buildService(MobiruckFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        TestHost.waitFor(() -> !prefs.getBoolean("gcm_empty", true));
        String form = server.requestsTo("/dataHandler/updateGcm").get(0).body;
        // The form carries the token FirebaseInstanceId reports.
        assertTrue(form, form.contains("gcm=" + FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void statusAnswersAndAttributionCheck() throws Exception {
        // an emulator's package fails the attribution check; "-1": the app is not active
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.bluestacks"));
        // With the extra package installed above, the form carries tt=0; status "-1" marks the app
        // not active and leaves it not installed.
        server.serve("/dataHandler", "{\"status\":\"-1\"}");
        Intent install = installWithReferrer("utm_source=google");
        TestHost.waitFor(() -> prefs.getBoolean("app_not_active", false));
        assertTrue(server.requestsTo("/dataHandler").get(0).body.contains("tt=0"));
        assertFalse(prefs.getBoolean("installed", false));

        // "0": installed, no index
        server.serve("/dataHandler", "{\"status\":\"0\"}");
        // Reruns the same install intent; status "0" marks installed without storing an index.
        runService(MobiruckInstallServices.class, install);
        TestHost.waitFor(() -> prefs.getBoolean("installed", false));
        assertNull(prefs.getString("mobiruck_index", null));

        // an event is marked posted only on "1": not on "0", nor when the server does not answer after a "1"
        logEvent("game_played");
        // An event under status "0" is not marked as posted.
        assertFalse(prefs.getBoolean("game_played", false));
        server.serve("/dataHandler", "{\"status\":\"1\"}");
        logEvent("level_up");
        assertTrue(prefs.getBoolean("level_up", false));
        // Port 1 on loopback, where no test server listens, so the post gets no answer.
        System.setProperty("mobiruck.api.base", "http://127.0.0.1:1");
        logEvent("game_played");
        assertFalse(prefs.getBoolean("game_played", false));
    }

    @Test
    public void refusedHardwareIdStillSendsInstallEventAndActiveUser() throws Exception {
        // Android 10+: the phone permission is granted, yet the hardware id call throws a SecurityException
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted but the telephony shadow refuses the read, so the hardware id
        // call throws SecurityException; install, event and active user must still be sent.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        server.serve("/dataHandler", "{\"status\":\"1\",\"index\":\"42\"}");
        server.serve("/appActiveUsers", "{\"status\":\"1\"}");
        installWithReferrer("utm_source=google");
        TestHost.waitFor(() -> prefs.getBoolean("installed", false));

        logEvent("game_played");
        assertTrue(prefs.getBoolean("game_played", false));

        // A second onCreate, now installed, reports the active user.
        app.onCreate();
        TestHost.waitFor(() -> server.requestsTo("/appActiveUsers").size() == 1);
    }

    @Test
    public void referrerParsing() {
        // %20 becomes a space; "noValue" has no "="; "%zz" is no valid escape, so utm_medium is
        // not stored; "other" is no utm key and is not stored; in "a%2Bb+c" "+" becomes a space
        // and %2B a literal "+", giving "a+b c". The raw string is kept as sent.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=big%20cricket&noValue&utm_medium=%zz&other=1&utm_campaign=a%2Bb+c"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("big cricket", MobiruckSdk.getInstance().getSource());
        assertEquals("a+b c", MobiruckSdk.getInstance().getCampaign());
        assertNull(prefs.getString("utm_medium", null));
        assertNull(prefs.getString("other", null));
        assertEquals("utm_source=big%20cricket&noValue&utm_medium=%zz&other=1&utm_campaign=a%2Bb+c", prefs.getRefValue());
    }

    /** Lets the app's delayed start run and starts the install service it asks for, with a Play Store referrer. */
    private Intent installWithReferrer(String referrer) throws Exception {
        // The store package is installed, the referrer service is registered with the bind action,
        // and a bound stub answers with the given referrer.
        shadowOf(app.getPackageManager()).installPackage(packageInfo(PLAY_STORE));
        ComponentName referrerService = new ComponentName(PLAY_STORE,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(referrerService);
        shadowOf(app.getPackageManager()).addIntentFilterForService(referrerService,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        final Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        // Its one method returns the prepared Bundle for any request.
        IGetInstallReferrerService.Stub binder = new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                return details;
            }
        };
        // attachInterface lets queryLocalInterface return the stub itself, so the client gets this
        // object rather than an IPC proxy.
        binder.attachInterface(binder, IGetInstallReferrerService.class.getName());
        // Hands this binder to any bindService for the referrer component.
        shadowOf(app).setComponentNameAndServiceForBindService(referrerService, binder);

        // Advances the main looper three seconds so the app's delayed start runs and asks for the
        // install service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent install = shadowOf(app).getNextStartedService();
        runService(MobiruckInstallServices.class, install);
        return install;
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 80837300;
        return info;
    }

    /** logEvent, then runs the event service it starts to its end. */
    private void logEvent(String name) {
        // The install's bindService is listed among started services; clearing makes the next one
        // the event service.
        shadowOf(app).clearStartedServices(); // the install's bindService is listed too
        MobiruckSdk.getInstance().logEvent(new MobiruckEvent().setEvent(name));
        Service service = runService(MobiruckUpdateServices.class, shadowOf(app).getNextStartedService());
        // Waits until the service calls stopSelf, the end of its work.
        TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private static <T extends Service> T runService(Class<T> type, Intent intent) {
        // Creates the service, delivers one start command with flags 0 and start id 1, and returns
        // it.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        // Reads alternating keys and values into the Bundle that RemoteMessage wraps.
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }
}
