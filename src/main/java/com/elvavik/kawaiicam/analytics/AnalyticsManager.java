/*
 * Wraps the Umeng analytics SDK in a process-wide singleton that is created on first use. init
 * configures the SDK and sets a volatile flag. Every reporting and lifecycle method checks that
 * flag first and does nothing until init has run, so calls made before init are dropped rather
 * than queued.
 */
package com.elvavik.kawaiicam.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;

public class AnalyticsManager {
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile AnalyticsManager instance;
    /**
     * Only init sets this, and nothing ever clears it. It is written without a lock and read by
     * every reporting method.
     */
    private volatile boolean initialized = false;

    public static AnalyticsManager getInstance(){
        // This outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if(instance == null){
            synchronized (AnalyticsManager.class){
                if(instance == null){
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    private boolean isInitialized(){
        return initialized;
    }

    public void init(Context context){
        UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "Google Play", UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
        // The flag is set only after both SDK calls, so if either throws, the manager stays
        // uninitialised and later events are ignored.
        this.initialized = true;
    }

    public void onEvent(Context context, String eventId){
        if(!isInitialized()){
            return;
        }
        if(TextUtils.isEmpty(eventId)){
            return;
        }
        MobclickAgent.onEvent(context, eventId);
    }

    public void onEventWithProperty(Context context, String eventId, String property, String value){
        if(!isInitialized()){
            return;
        }
        if(TextUtils.isEmpty(eventId) || TextUtils.isEmpty(property)){
            return;
        }
        // An empty value also drops the event. For example, ("share", "target", "") sends nothing.
        if(TextUtils.isEmpty(value)){
            return;
        }
        // A one-entry map: the property name is the key and value is its value.
        HashMap<String, String> map = new HashMap<>();
        map.put(property, value);
        MobclickAgent.onEvent(context, eventId, map);
    }

    public void onResume(Context context){
        if(!isInitialized()){
            return;
        }
        MobclickAgent.onResume(context);
    }

    public void onPause(Context context){
        if(!isInitialized()){
            return;
        }
        MobclickAgent.onPause(context);
    }

}
