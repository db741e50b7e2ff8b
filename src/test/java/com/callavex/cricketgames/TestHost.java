package com.callavex.cricketgames;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garlalin.fetch.AdLoader;
import com.garlalin.fetch.database.SQLHelper;
import com.garlalin.fetch.request.AdRequester;
import com.garlalin.watchandengagesdk.DefaultManager;
import com.garlalin.watchandengagesdk.ZedoWatchAndEngage;
import com.lorvinia.mobiruck.b.PreferenceStore;
import com.prilanor.RubickoAds;
import com.prilanor.utils.RbPreferences;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** What the tests need of the process they run in: a fresh one, and waiting for the SDKs' threads. */
public final class TestHost {

    private TestHost() {
    }

    /** The SDKs keep singletons and static state: resets them as a fresh process would have them. */
    public static void freshProcess() {
        // The fields are set by name, so renaming one in an SDK makes this throw at run time.
        for (Class<?> type : new Class<?>[] {AdLoader.class, AdRequester.class, SQLHelper.class,
                PreferenceStore.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(RubickoAds.class, "rubickoAds", null);
        ReflectionHelpers.setStaticField(RbPreferences.class, "rbPreferences", null);
        ReflectionHelpers.setStaticField(ZedoWatchAndEngage.class, "isInitializing", false);
        ReflectionHelpers.setStaticField(ZedoWatchAndEngage.class, "adBehaviorDelegate", null);
        ReflectionHelpers.setStaticField(ZedoWatchAndEngage.class, "jsonRequesterContext", null);
        // These are the values the SDKs start with, including -1 for deviceCap.
        DefaultManager.deviceCap = -1;
        DefaultManager.AdId = DefaultManager.adWatchCounter = 0;
        DefaultManager.urlFireState = true;
        DefaultManager.isInitialized = DefaultManager.isAdAvailable = false;
        DefaultManager.isCycleRequestorRunning = DefaultManager.isTrackerFiring = false;
    }

    /** Runs the main looper until condition holds (the SDKs post from their own threads), at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time. The assertion fails the test once it passes.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each idle runs the callbacks the SDK threads have posted. The 20 ms sleep gives
            // those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work that was posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
