/*
 * Runs an Android background service that loads an ad, shows it and sends tracking URLs, picked by
 * the intent actions "CycleRequestor", "showAd" and "FireUrl". onCreate sets a repeating alarm
 * that delivers "FireUrl" about once a minute, saves buffer sizes and asks for a location. Each
 * command refreshes the AdLoader, checks and moves its status, and shares static flags in
 * DefaultManager and the "ZWE" preferences (daily counter, its date, "complete") with the
 * background tasks. cycleRequester loads in the background, EventTrigger tasks fire URLs, and
 * EventFireState waits for a batch to finish before the next may start.
 */
package com.garlalin.watchandengagesdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import androidx.annotation.Nullable;
import android.util.Log;

import com.garlalin.fetch.AdLoader;
import com.garlalin.fetch.database.Tracker;
import com.garlalin.watchandengagesdk.activity.WatchAndEngageActivity;
import com.garlalin.watchandengagesdk.listener.VastParser;
import com.garlalin.fetch.util.MyLocation;
import com.garlalin.fetch.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WEService extends Service {
    /**
     * Static, so it outlives a single command; onCreate clears it and the first onStartCommand
     * sets it, so DefaultManager's context and preferences are set up once per service creation.
     */
    static boolean run = false;
    AlarmManager alarmManager;
    private AdLoader adLoader = null;
    /**
     * Null varargs array handed to executeOnExecutor; cycleRequester ignores its parameters, so
     * nothing is passed.
     */
    private static Void[] noParams = null;

    @Override
    public void onCreate() {
        super.onCreate();
        run = false;
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm targets this same service with action "FireUrl", so every tick arrives as
        // another onStartCommand.
        Intent startServiceIntent = new Intent(getApplicationContext(),
                WEService.class);
        startServiceIntent.setAction("FireUrl");
        PendingIntent pendingIntentForTrigger = PendingIntent.getService(
                getApplicationContext(), 0, startServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // First tick about 2000 ms after creation, then every 60 * 1000 ms. RTC, unlike
        // RTC_WAKEUP, does not wake a sleeping device; a due tick waits until it is awake. Because
        // request code 0 and FLAG_UPDATE_CURRENT yield a matching PendingIntent, re-creating the
        // service replaces the alarm instead of adding a second one.
        alarmManager.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + 2000, 60 * 1000,
                pendingIntentForTrigger);

        SharedPreferences localStoreReqPref =
                getApplicationContext().getSharedPreferences("com.garlalin.preference.request", Context.MODE_PRIVATE);
        SharedPreferences.Editor localStoreUpdaterReqPref = localStoreReqPref.edit();

        localStoreUpdaterReqPref.putInt("WifiBuffer", DefaultManager.WifiBuffer);
        localStoreUpdaterReqPref.putInt("DataBuffer", DefaultManager.DataBuffer);
        // commit writes synchronously, so the buffer values are on disk before location work
        // starts.
        localStoreUpdaterReqPref.commit();

        try {
            // Location is requested when at least one of the coarse or fine permissions is
            // granted; only when both are missing is it skipped.
            if (!isPermissionGranted(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION")
                    && !isPermissionGranted(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION")) {
                Log.d("ZWE_SDK", "No permission to access location apis");
            } else {
                MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location location) {
                        if (location != null) {
                            Log.d("ZWE_SDK", "LAT " + location.getLatitude() + ", LON "
                                    + location.getLongitude());
                            Log.d("ZWE_SDK", "Location time " + location.getTime());

                            // Null results are ignored, so a failed lookup leaves any earlier
                            // stored location in place.
                            DefaultManager.setCurrentLocation(getApplicationContext(), location);
                        }
                    }
                };
                MyLocation myLocation = new MyLocation();
                myLocation.getLocation(this, locationResult);
            }
        } catch (Exception e) {
            // Any exception from the location lookup is logged and swallowed so service creation
            // still completes.
            Log.i("ZWE_SDK", "Location Fetching --> Failed: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (run == false) {
                run = true;
                DefaultManager.applicationContext = getApplicationContext();
                PreferenceLoader.initPreferences(getApplicationContext());
                Log.d("ZWE_SDK", "Run WE executed - TRUE");
            }
        } catch (Exception ex) {
            // If setup throws, preferences are loaded again anyway; run may already be true at
            // that point, so this path is not retried later.
            Log.i("ZWE_SDK", "WEService Class: Problem with Context. Fixing it!" + ex.getMessage());
            PreferenceLoader.initPreferences(getApplicationContext());
        }

        Log.i("ZWE_SDK", "For Ad Fetcher : DefaultManager.tagURL - "
                + DefaultManager.tagURL);
        // START_STICKY restarts can deliver a null intent; such a call only does the setup above
        // and returns.
        if ((intent != null) && (intent.getAction() != null)) {
            Log.i("ZWE_SDK", "intent.getAction() = " + intent.getAction());

            // The loader field is reassigned on every command, so the background tasks started
            // below read the loader from the latest command.
            VastParser vastParser = new VastParser();
            adLoader = AdLoader.getInstance(
                    DefaultManager.tagURL, getApplicationContext(), vastParser);

            // The TAG_CALL tracker is recorded before the status check, so it is counted even when
            // the request is then refused.
            if (intent.getAction().equalsIgnoreCase("CycleRequestor")) {
                adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.TAG_CALL);

                // Loading starts only from an idle or finished status; AD_LOADING, AD_SHOWING or
                // any other status goes to the final else, which only reports onError.
                if (adLoader.getStatus().equals(AdLoader.STATUS.INITIALIZED)
                        || adLoader.getStatus().equals(AdLoader.STATUS.NO_AD)
                        || adLoader.getStatus().equals(AdLoader.STATUS.AD_LOADED)
                        || adLoader.getStatus().equals(AdLoader.STATUS.AD_DISPLAYED)) {

                    // set the state of the ad as ad loading now
                    adLoader.setStatus(AdLoader.STATUS.AD_LOADING);

                    // Refreshes DefaultManager.epochTime before every load attempt.
                    calc_epoch();
                    SharedPreferences reseter = getApplicationContext().getSharedPreferences(
                            "ZWE", Context.MODE_PRIVATE);

                    SharedPreferences localStorePubPref = getApplicationContext().getSharedPreferences(
                            "com.garlalin.preference.publisher", Context.MODE_PRIVATE);

                    // "complete" is written true by cycleRequester when it finishes, so it stays
                    // false until the first load has run; it decides whether the daily cap is
                    // checked here.
                    boolean completed = reseter.getBoolean("complete", false);
                    Log.d("ZWE_SDK", "WEService - Before Stats, completed = " + completed);
                    Log.d("ZWE_SDK", "WEService - Current Time "
                            + (System.currentTimeMillis() / 1000) / 60 + " mins");

                    SharedPreferences.Editor edit = reseter.edit();

                    // With no stored date the in-memory DefaultManager.dateToday is used as the
                    // default, so a first run compares against it.
                    String storedDate = reseter.getString("date", DefaultManager.dateToday);
                    // Today's date in the device's default time zone, yyyy-MM-dd, compared as text
                    // with the stored one.
                    @SuppressLint({"NewApi", "LocalSuppress"})
                    String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                            .format(new Date());

                    Log.d("ZWE_SDK", "WEService - storedDate = " + storedDate);
                    Log.d("ZWE_SDK", "WEService - currentDate = " + currentDate);

                    // A changed date zeroes the counter both in preferences and in memory and
                    // stores the new date; on the same day nothing is written here.
                    if (storedDate.equalsIgnoreCase(currentDate)) {
                        Log.d("ZWE_SDK", "WEService - Same date, not resetting " +
                                "adWatchCounter = " + DefaultManager.adWatchCounter);
                    } else {
                        edit.putInt("adWatchCounter", 0);
                        DefaultManager.adWatchCounter = 0;

                        DefaultManager.dateToday = currentDate;

                        edit.putString("date", DefaultManager.dateToday);
                        edit.apply();
                        Log.d("ZWE_SDK", "WEService - Date changed, resetting " +
                                "adWatchCounter = " + DefaultManager.adWatchCounter);
                    }

                    // Counter comes from preferences, with the in-memory counter as fallback; the
                    // cap comes from the publisher preferences, falling back to
                    // DefaultManager.deviceCap.
                    int value = reseter.getInt("adWatchCounter", DefaultManager.adWatchCounter);
                    int deviceCap = localStorePubPref.getInt("deviceCap", DefaultManager.deviceCap);

                    // Three cases: after a first load and with no loader running, the cap is
                    // checked before loading; before any load completes, expired media is cleared
                    // and loading starts with no cap check; with a loader running, the request is
                    // refused with onError.
                    if ((completed) && (!DefaultManager.isCycleRequestorRunning)) {

                        boolean isCapAchieved = false;
                        Log.d("ZWE_SDK", "Total Played = "
                                + value + " : DefaultManager.deviceCap = "
                                + DefaultManager.deviceCap);

                        // A cap of -1 leaves isCapAchieved false. Otherwise the cap counts as
                        // reached when the counter is at or above it: with cap 5, a counter of 4
                        // loads and 5 does not.
                        if (deviceCap != -1) {
                            if (value >= deviceCap) {
                                isCapAchieved = true;
                            } else {
                                isCapAchieved = false;
                            }
                        }

                        if (isCapAchieved) {
                            // On reaching the cap the VAST state is reset, monitoring paused,
                            // status set to NO_AD and onError raised; no load starts.
                            edit.putBoolean("complete", true);
                            edit.apply();
                            DefaultManager.resetVAST(getApplicationContext());
                            DefaultManager.pauseMonitor = true;

                            // call out to the publisher that the ad load failed and set the status
                            // to no ad
                            adLoader.setStatus(AdLoader.STATUS.NO_AD);
                            Log.i("ZWE_SDK", "WEService - onError callback");
                            ZedoWatchAndEngage.onError();

                        } else {
                            Log.d("ZWE_SDK", "Receiver_Class_WEService - c2: totalPlayed < VastEntries ");

                            Log.d("ZWE_SDK", "NetworkUtil.isConnected(getApplicationContext()) = "
                                    + NetworkUtil.isConnected(getApplicationContext()));

                            // ConnectionType is 1 for Wi-Fi and 2 for mobile or any other
                            // connected network type.
                            if (NetworkUtil.isConnected(getApplicationContext()) == true) {
                                if (NetworkUtil.isConnectedWifi(getApplicationContext())) {
                                    DefaultManager.ConnectionType = 1;
                                } else if (NetworkUtil.isConnectedMobile(getApplicationContext())) {
                                    DefaultManager.ConnectionType = 2;
                                } else {
                                    DefaultManager.ConnectionType = 2;
                                }

                                // From Honeycomb on, plain execute() runs tasks one after another
                                // on a single serial executor, so the thread pool is chosen to
                                // keep the load from queuing behind tracker tasks.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new cycleRequester(getApplicationContext()).executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR, noParams);
                                } else {
                                    new cycleRequester(getApplicationContext()).execute();
                                }

                            } else {
                                // Offline, the load is abandoned with status NO_AD, monitoring
                                // paused and onError raised.
                                Log.i("ZWE_SDK", "WEService - Load Ad ignored - No network connection");

                                // call out to the publisher that the ad load failed and set the status
                                // to no ad
                                adLoader.setStatus(AdLoader.STATUS.NO_AD);
                                DefaultManager.pauseMonitor = true;
                                Log.i("ZWE_SDK", "WEService - onError callback");
                                ZedoWatchAndEngage.onError();
                            }
                            Log.d("ZWE_SDK", " returning -- 1");
                        }
                    } else if (!DefaultManager.isCycleRequestorRunning) {
                        Log.d("ZWE_SDK", "(!DefaultManager.monitorRunning)");

                        // clear expired ad media stored in cache
                        adLoader.clearExpiredAds(DefaultManager.adMediaExpiryDuration);

                        Log.d("ZWE_SDK", "NetworkUtil.isConnected(getApplicationContext()) = "
                                + NetworkUtil.isConnected(getApplicationContext()));

                        // Same connection-type and task-start logic as the capped path, but
                        // without a cap check; when offline, monitoring is not paused here.
                        if (NetworkUtil.isConnected(getApplicationContext()) == true) {
                            if (NetworkUtil.isConnectedWifi(getApplicationContext())) {
                                DefaultManager.ConnectionType = 1;
                            } else if (NetworkUtil.isConnectedMobile(getApplicationContext())) {
                                DefaultManager.ConnectionType = 2;
                            } else {
                                DefaultManager.ConnectionType = 2;
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new cycleRequester(getApplicationContext()).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR, noParams);
                            } else {
                                new cycleRequester(getApplicationContext()).execute();
                            }
                        } else {
                            Log.i("ZWE_SDK", "WEService - Load Ad ignored - No network connection");

                            // call out to the publisher that the ad load failed and set the status to no ad
                            adLoader.setStatus(AdLoader.STATUS.NO_AD);
                            Log.i("ZWE_SDK", "WEService - onError callback");
                            ZedoWatchAndEngage.onError();
                        }
                    } else {
                        // A load already in progress makes this request end at once with status
                        // NO_AD and onError.
                        Log.d("ZWE_SDK", "WEService - Cycle Requester already running");

                        // call out to the publisher that the ad load failed and set the status to no ad
                        adLoader.setStatus(AdLoader.STATUS.NO_AD);
                        Log.i("ZWE_SDK", "WEService - onError callback");
                        ZedoWatchAndEngage.onError();
                    }
                } else {
                    // Status is left unchanged; only the failure callback is raised.
                    Log.i("ZWE_SDK", "WEService - Load Ad ignored - " + adLoader.getStatus());

                    // call out to the publisher that the ad load failed
                    Log.i("ZWE_SDK", "WEService - onError callback");
                    ZedoWatchAndEngage.onError();
                }
            }
            // A separate if, but the three actions are distinct strings, so one intent runs at
            // most one branch. The AD_OPPORTUNITY tracker is recorded before any check.
            if (intent.getAction().equalsIgnoreCase("showAd")) {

                adLoader.trackerHasOccurred(DefaultManager.AdId,
                        Tracker.AD_OPPORTUNITY);

                // Only AD_LOADED can be shown; the alarm manager is fetched again but not used
                // further in this branch.
                if (adLoader.getStatus().equals(AdLoader.STATUS.AD_LOADED)) {

                    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    if (adLoader.isAdAvailable()) {

                        // set the status to show ad
                        adLoader.setStatus(AdLoader.STATUS.AD_SHOWING);

                        Log.d("ZWE_SDK", "WEService - showAd");
                        SharedPreferences preferenceFile = getApplicationContext().getSharedPreferences(
                                "ZWE", Context.MODE_PRIVATE);

                        SharedPreferences localStorePubPref = getApplicationContext().getSharedPreferences(
                                "com.garlalin.preference.publisher", Context.MODE_PRIVATE);

                        SharedPreferences.Editor edit = preferenceFile.edit();

                        // The counter is raised before the cap check, which is why this check uses
                        // > rather than >=: with cap 3 and counter 2 it becomes 3, 3 > 3 is false
                        // and the ad shows; the next show makes 4 and is refused.
                        edit.putInt("adWatchCounter", ++DefaultManager.adWatchCounter);

                        edit.apply();

                        Log.d("ZWE_SDK", "WEService - showAd - adWatchCounter = "
                                + DefaultManager.adWatchCounter);

                        // apply updates the in-memory preferences at once, so this read returns
                        // the just-incremented counter.
                        int value = preferenceFile.getInt("adWatchCounter", DefaultManager.adWatchCounter);
                        int deviceCap = localStorePubPref.getInt("deviceCap", DefaultManager.deviceCap);

                        boolean isCapAchieved = false;
                        Log.d("ZWE_SDK", "Total Played = "
                                + value + " : DefaultManager.deviceCap = "
                                + DefaultManager.deviceCap);

                        if (deviceCap != -1) {
                            if (value > deviceCap) {
                                isCapAchieved = true;
                            } else {
                                isCapAchieved = false;
                            }
                        }

                        if (!isCapAchieved) {
                            // show() runs before the activity launches. FLAG_ACTIVITY_NEW_TASK is
                            // required when starting an activity from the application context, and
                            // EXCLUDE_FROM_RECENTS keeps the ad out of the recent-apps list.
                            adLoader.show();

                            Intent start_bn = new Intent();
                            start_bn.setClass(getApplicationContext(), WatchAndEngageActivity.class);
                            start_bn.setAction(WatchAndEngageActivity.class.getName());
                            start_bn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            getApplicationContext().startActivity(start_bn);
                        } else {
                            Log.i("ZWE_SDK", "Not showing ad as Device Cap achieved for the day " +
                                    "- adWatchCounter = "
                                    + DefaultManager.adWatchCounter +
                                    " - deviceCap = " + deviceCap);

                            // call out to the publisher that the ad load failed and set the status to no ad
                            adLoader.setStatus(AdLoader.STATUS.NO_AD);
                            Log.i("ZWE_SDK", "WEService - onError callback");
                            ZedoWatchAndEngage.onError();
                        }
                    } else {
                        Log.i("ZWE_SDK", "WEService - showAd returning as ad not loaded");

                        // call out to the publisher that the ad load failed
                        Log.i("ZWE_SDK", "WEService - onError callback");
                        ZedoWatchAndEngage.onError();
                    }
                } else {
                    // From DISPLAYED, NO_AD or INITIALIZED the service sends itself a
                    // "CycleRequestor" intent to reload; from AD_LOADING or AD_SHOWING it only
                    // reports. Both cases then raise onError.
                    if (adLoader.getStatus().equals(AdLoader.STATUS.AD_DISPLAYED)
                            || adLoader.getStatus().equals(AdLoader.STATUS.NO_AD)
                            || adLoader.getStatus().equals(AdLoader.STATUS.INITIALIZED)) {
                        Log.i("ZWE_SDK", "WEService (Show Ad ignored) - showAd returning and reloading ad - "
                                + adLoader.getStatus());

                        Intent startServiceIntentCC = new Intent(getApplicationContext(),
                                WEService.class);
                        startServiceIntentCC.setAction("CycleRequestor");
                        getApplicationContext().startService(startServiceIntentCC);
                    } else {
                        Log.i("ZWE_SDK", "WEService (Show Ad ignored) - showAd returning as ad not loaded - "
                                + adLoader.getStatus());
                    }
                    // call out to the publisher that the ad could not be shown
                    Log.i("ZWE_SDK", "WEService - onError callback");
                    ZedoWatchAndEngage.onError();
                }
            }

            // Delivered by the repeating alarm, so this block runs about once a minute.
            if (intent.getAction().equalsIgnoreCase("FireUrl")) {
                // Guards against a second FireUrl overlapping; fireTrackers only starts async
                // tasks, so the flag is cleared again before this call returns.
                if (DefaultManager.isTrackerFiring == false) {
                    DefaultManager.isTrackerFiring = true;
                    boolean isImpTrackerAvailable = false;

                    // Impression trackers take priority: if any exist they are fired without
                    // completion tracking and other events wait for a later tick.
                    ArrayList<String> mArrayList = adLoader.fetchImpressionTrackers();
                    int listSize = mArrayList.size();
                    if (listSize == 0) {
                        Log.i("ZWE_SDK", "WEService - Fire URL - No Impression Tracker URLs to fire");
                    } else {
                        Log.i("ZWE_SDK", "WEService - Fire URL - Count of Impression Tracker URLs to fire - "
                                + listSize);
                        isImpTrackerAvailable = true;
                        fireTrackers(mArrayList, true);
                    }

                    if (!isImpTrackerAvailable) {
                        mArrayList = adLoader.fetchOccurredEvents();
                        listSize = mArrayList.size();
                        if (listSize == 0) {
                            Log.i("ZWE_SDK", "WEService - Fire URL - No URLs to fire");
                        } else {
                            Log.i("ZWE_SDK", "WEService - Fire URL - Count of URLs to fire - "
                                    + listSize);
                            Log.d("ZWE_SDK", "WEService - DefaultManager.urlFireState = "
                                    + DefaultManager.urlFireState + " : DefaultManager.isCycleRequestorRunning = "
                                    + DefaultManager.isCycleRequestorRunning);

                            // Event URLs fire only when the previous batch has finished and no
                            // load is running; urlFireState goes false here and EventFireState
                            // sets it true once every task in this batch has finished.
                            if (DefaultManager.urlFireState == true
                                    && DefaultManager.isCycleRequestorRunning == false) {
                                DefaultManager.urlFireState = false;
                                fireTrackers(mArrayList, false);
                            }
                        }
                    } else {
                        Log.i("ZWE_SDK", "WEService - Fire URL - Other Trackers to be picked in next iteration " +
                                "as only Impression Tracker URLs to be fired in this iteration");
                    }
                    DefaultManager.isTrackerFiring = false;
                } else {
                    Log.i("ZWE_SDK", "WEService - Fire URL - Previous instance of Fire URL still running " +
                            "- ignoring this iteration");
                }
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * Starts one EventTrigger per URL, checking connectivity before each; URLs met while offline
     * are skipped, not queued. For event batches each task is mapped by URL and a single
     * EventFireState then waits on the map. A duplicate URL keeps only its last task in the map.
     * If every URL was skipped, the empty map lets EventFireState set urlFireState true at once.
     */
    private void fireTrackers(ArrayList<String> mArrayList, boolean isImpressionCall) {
        if (!mArrayList.isEmpty()) {

            Map<String, EventTrigger> trackersMap = new HashMap<String, EventTrigger>();
            for (int i = 0; i < mArrayList.size(); i++) {
                Log.d("ZWE_SDK", "fireTrackers - NetworkUtil.isConnected(getApplicationContext()) = "
                        + NetworkUtil.isConnected(getApplicationContext()));

                if (NetworkUtil.isConnected(getApplicationContext()) == true) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        Log.d("ZWE_SDK", "fireTrackers - " + mArrayList.size());
                        EventTrigger evt = new EventTrigger();
                        evt.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                mArrayList.get(i));

                        if (!isImpressionCall) {
                            trackersMap.put(mArrayList.get(i), evt);
                        }
                    } else {
                        EventTrigger evt = new EventTrigger();
                        evt.execute(mArrayList.get(i));

                        if (!isImpressionCall) {
                            trackersMap.put(mArrayList.get(i), evt);
                        }
                    }
                } else {
                    Log.d("ZWE_SDK", "Fire URL - No Data Connection");
                }
            }
            if (!isImpressionCall) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Log.d("ZWE_SDK", "fireTrackers - " + mArrayList.size());
                    EventFireState fireState = new EventFireState();
                    fireState.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            trackersMap);
                } else {
                    EventFireState fireState = new EventFireState();
                    fireState.execute(trackersMap);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * checkCallingOrSelfPermission, when called from the app's own process as here, reports the
     * app's own grant.
     */
    public static boolean isPermissionGranted(Context context, String androidPermission) {
        return context.checkCallingOrSelfPermission(androidPermission) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("SimpleDateFormat")
    private static void calc_epoch() {
        SimpleDateFormat zdf = new SimpleDateFormat("dd/MM/yyyy");
        Calendar current = Calendar.getInstance(TimeZone.getTimeZone("US/Eastern"));
        zdf.setTimeZone(current.getTimeZone());
        Date today = null, Exp = null;
        try {
            Exp = zdf.parse("01/01/2007");
            today = zdf.parse(zdf.format(current.getTime()));
        } catch (Exception ex) {
            Log.i("ZWE_SDK", "Exception is calculating epoch - " + ex.getMessage());
        }
        DefaultManager.epochTime = (today.getTime() - Exp.getTime()) / 1000 / 60;
    }

    /**
     * Inner, not static, so doInBackground can reach the service's adLoader field.
     */
    public class cycleRequester extends AsyncTask<Void, Void, Void> {

        Context cycleContext;

        public cycleRequester(Context context) {
            super();
            cycleContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set for the whole run; onStartCommand and FireUrl read it to refuse a new load and
            // hold back event trackers.
            DefaultManager.isCycleRequestorRunning = true;
            Log.d("ZWE_SDK", "DefaultManager.VASTEntryCounter = "
                    + DefaultManager.VASTEntryCounter);
            Log.d("ZWE_SDK", "DefaultManager.deviceCap = "
                    + DefaultManager.deviceCap);
            Log.d("ZWE_SDK", "DefaultManager.excptn = " + DefaultManager.excptn);

            boolean isCapAchieved = false;
            // Uses VASTEntryCounter, not the daily watch counter, against the cap; -1 means no
            // cap, and reaching the cap skips fetching.
            if (DefaultManager.deviceCap != -1) {
                if (DefaultManager.VASTEntryCounter >= DefaultManager.deviceCap) {
                    isCapAchieved = true;
                } else {
                    isCapAchieved = false;
                }
            }

            // Fetch is skipped when capped, when DefaultManager.excptn is set or when no loader
            // exists; the outcome then rests on whatever DefaultManager.isAdAvailable already
            // held.
            if (!isCapAchieved && !DefaultManager.excptn && adLoader != null) {
                adLoader.fetchAd();

                DefaultManager.isAdAvailable = adLoader.isAdAvailable();

                if (adLoader.isAdAvailable()) {
                    // Ad is available , retrieve Ad Id from
                    // shared preferences and update in Default Manager,
                    // to be used in tracker calling.
                    SharedPreferences preferenceFile = cycleContext.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
                    // The fetch stores the ad id in the "com.garlalin.fetch" preferences; 0 is
                    // used when absent, the same value as no ad.
                    DefaultManager.AdId = preferenceFile.getInt("AdId", 0);

                } else {
                    // Ad is not available so keep adId 0
                    DefaultManager.AdId = 0;
                }
            }
            Log.i("ZWE_SDK", "WE Service has completed its work");
            SharedPreferences reseter = cycleContext.getSharedPreferences(
                    "ZWE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = reseter.edit();
            // Written true on every run, fetched or not, so later load requests go through the cap
            // check.
            edit.putBoolean("complete", true);
            edit.commit();
            DefaultManager.isCycleRequestorRunning = false;
            // The loaded/error callbacks are raised here on the background thread, not the main
            // thread.
            if (DefaultManager.isAdAvailable) {
                DefaultManager.Vast_srv = true;
                // set the state of the ad as ad loaded
                adLoader.setStatus(AdLoader.STATUS.AD_LOADED);

                // raise the event
                Log.i("ZWE_SDK", "WEService - onAdLoaded callback");
                ZedoWatchAndEngage.onAdLoaded();
            } else {
                DefaultManager.Vast_srv = false;
                // call out to the publisher that the ad load failed and set the status to no ad
                adLoader.setStatus(AdLoader.STATUS.NO_AD);
                Log.i("ZWE_SDK", "WEService - onError callback");
                ZedoWatchAndEngage.onError();
            }
            // Cleared after each run, so one set exception flag blocks only one fetch.
            DefaultManager.excptn = false;
            return null;
        }
    }

    /**
     * Fires a single URL, params[0], through AdLoader.fireTracker on a pool thread; the thread
     * name is only for logs and debugging.
     */
    class EventTrigger extends AsyncTask<String, Void, Void> {

        public EventTrigger() {
            super();
        }

        @Override
        protected Void doInBackground(String... params) {

            Thread.currentThread().setName("Event Trigger");
            String TIUrl = params[0];
            AdLoader.fireTracker(getApplicationContext(), TIUrl);
            return null;
        }
    }

    /**
     * Polls every task in the batch without sleeping until all report FINISHED, then sets
     * urlFireState true so the next event batch may fire. Entered with urlFireState false, set by
     * the caller.
     */
    class EventFireState extends AsyncTask<Map<String, EventTrigger>, Void, Void> {

        public EventFireState() {
            super();
        }

        @Override
        protected Void doInBackground(final Map<String, EventTrigger>... params) {

            Thread.currentThread().setName("Event Fire State");
            Map<String, EventTrigger> trackersMap = params[0];
            try {
                // wait until every tracker task has finished
                while (DefaultManager.urlFireState == false) {
                    boolean statusFlag = true;
                    Iterator<String> itr = trackersMap.keySet().iterator();
                    while (itr.hasNext()) {
                        String url = itr.next();
                        EventTrigger evt = trackersMap.get(url);
                        if (evt.getStatus() != AsyncTask.Status.FINISHED) {
                            statusFlag = false;
                        }
                    }
                    if (statusFlag) {
                        DefaultManager.urlFireState = true;
                    } else {
                        DefaultManager.urlFireState = false;
                    }
                }
            } catch (Exception e) {
                // On any exception the flag is forced true so later event batches are not held
                // back.
                DefaultManager.urlFireState = true;
                Log.e("ZWE_SDK", "WEService - EventFireState - " + e.getMessage());
            }
            return null;
        }
    }

}
