/*
 * Forwards the activity's resume and pause to the AnalyticsManager singleton after the framework
 * callbacks run, so any screen extending this class reports those lifecycle events.
 */
package com.elvavik.kawaiicam.common;

import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;

import com.elvavik.kawaiicam.analytics.AnalyticsManager;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {


    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().onResume(this);
    }
}
