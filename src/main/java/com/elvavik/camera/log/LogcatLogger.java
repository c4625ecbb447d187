/*
 * Sends log messages to android.util.Log under a fixed tag, picking the Log method that matches
 * each LogLevel. getInstance lazily creates one shared instance tagged "CameraSDK" using
 * double-checked locking.
 */
package com.elvavik.camera.log;

import android.util.Log;

import com.elvavik.library.log.Logger;

public class LogcatLogger implements Logger {

    /**
     * Defaults to false, which drops every message; it is volatile, so a change from any thread is
     * seen.
     */
    public static volatile boolean enabled;
    private static volatile Logger instance;
    private final String tag;

    public LogcatLogger(String tag) {
        this.tag = tag;
    }

    /**
     * The volatile field plus the second check inside the lock ensure that concurrent first calls
     * create only one instance.
     */
    public static Logger getInstance() {
        if (instance == null) {
            synchronized (LogcatLogger.class) {
                if (instance == null) {
                    instance = new LogcatLogger("CameraSDK");
                }
            }
        }
        return instance;
    }

    @Override
    public void log(String msg, LogLevel level) {
        if (!enabled) {
            return;
        }
        // Any level other than these four is dropped without output.
        switch(level) {
            case DEBUG:
                Log.d(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            case ERROR:
                Log.e(tag, msg);
                break;
        }
    }

    @Override
    public void log(String msg, LogLevel level, Throwable tr) {
        if (!enabled) {
            return;
        }
        switch(level) {
            case DEBUG:
                Log.d(tag, msg, tr);
                break;
            case INFO:
                Log.i(tag, msg, tr);
                break;
            case WARN:
                Log.w(tag, msg, tr);
                break;
            case ERROR:
                Log.e(tag, msg, tr);
                break;
        }
    }
}
