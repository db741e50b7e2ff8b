package com.callavex.cricketgames;

import android.app.Application;

import com.lorvinia.mobiruck.MobiruckSdk;

/**
 * The app's Application: starts Mobiruck tracking when the app starts
 */
public class CricketGamesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MobiruckSdk.getInstance().init(this, getString(R.string.mobiruck_app_key), true);
        MobiruckSdk.getInstance().startTracking();
    }
}
