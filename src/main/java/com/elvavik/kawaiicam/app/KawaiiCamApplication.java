/*
 * Stores the running Application in a static field, turns the app logger off and starts analytics
 * when the process starts.
 */
package com.elvavik.kawaiicam.app;

import android.app.Application;

import com.elvavik.kawaiicam.analytics.AnalyticsManager;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;

/**
 * Application of this app. we do some initialization here.
 */
public class KawaiiCamApplication extends Application {
    /**
     * Null until onCreate runs, so callers such as the Glide external cache lookup must handle
     * null.
     */
    private static KawaiiCamApplication instance;

    public static KawaiiCamApplication getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        //init logger
        LoggerFactory.enabled = false;
        LoggerFactory.minLevel = Logger.LogLevel.DEBUG;

        // Runs after instance is set. Analytics events sent before this line are dropped by
        // AnalyticsManager.
        AnalyticsManager.getInstance().init(this);
    }
}
