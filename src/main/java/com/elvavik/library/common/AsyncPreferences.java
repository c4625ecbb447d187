/*
 * Reads and writes a named private SharedPreferences file, with per-type in-memory caches that
 * hold values by key until they are written out. A Handler on one background thread, shared by all
 * instances, takes messages whose what is a Type code and whose obj is the key. It picks the
 * matching cache and flushes that key to storage with a blocking commit, so the disk write happens
 * off the caller's thread. Reads check the cache first and fall back to the stored preferences.
 */
package com.elvavik.library.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Asynchronously write preferences
 */

public class AsyncPreferences {

    /**
     * Static, so every instance queues its flushes on this one thread, which handles them one at a
     * time in arrival order.
     */
    private static HandlerThread commitThread = new HandlerThread("SP_Commit_Thread");

    static {
        // Started in the static initializer so getLooper() in the constructor has a running looper
        // to return.
        commitThread.start();
    }

    private SharedPreferences preferences;

    private Handler handler;
    private ValueCache<Integer> intCache = new ValueCache<Integer>(Type.INT);
    private ValueCache<Float> floatCache = new ValueCache<Float>(Type.FLOAT);
    private ValueCache<Boolean> booleanCache = new ValueCache<Boolean>(Type.BOOLEAN);
    private ValueCache<String> stringCache = new ValueCache<String>(Type.STRING);
    private ValueCache<Long> longCache = new ValueCache<Long>(Type.LONG);

    public AsyncPreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        handler = new Handler(commitThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A message without a String obj is dropped, since the key is needed to find the
                // entry.
                if (msg == null || !(msg.obj instanceof String)) {
                    return;
                }
                String key = (String) msg.obj;
                ValueCache valueCache = null;
                // A what outside the five Type codes leaves valueCache null, so the message is
                // ignored.
                switch (msg.what) {
                    case Type.INT:
                        valueCache = intCache;
                        break;
                    case Type.FLOAT:
                        valueCache = floatCache;
                        break;
                    case Type.LONG:
                        valueCache = longCache;
                        break;
                    case Type.STRING:
                        valueCache = stringCache;
                        break;
                    case Type.BOOLEAN:
                        valueCache = booleanCache;
                        break;
                    default:
                        break;
                }

                if (valueCache != null) {
                    valueCache.flush(key);
                }
            }
        };
    }

    /**
     * Returns the cached value if present, else the stored one, else defValue; a null or empty key
     * returns defValue without touching storage.
     */
    public int getInt(String key, int defValue) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        try {
            Integer value = intCache.get(key);
            if (value != null) {
                return value;
            }
            return preferences.getInt(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            remove(key);
        }
        return defValue;
    }

    public boolean remove(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        // commit() blocks the caller until the write finishes and returns whether it succeeded.
        return editor.commit();
    }

    /**
     * Holds pending values of one type; typeCode is the Type constant the handler routes to this
     * cache.
     */
    class ValueCache<V> {
        private volatile ConcurrentHashMap<String, CacheEntry<V>> entries =
                new ConcurrentHashMap<String, CacheEntry<V>>();
        private int typeCode;

        public ValueCache(int typeCode) {
            this.typeCode = typeCode;
        }

        public V get(String key) {
            CacheEntry<V> entry = entries.get(key);
            if (entry != null) {
                return entry.value;
            }
            return null;
        }

        @SuppressLint("ApplySharedPref")
        public void flush(String key) {
            CacheEntry<V> entry = entries.get(key);
            // An entry with a null key or value stays in the map and nothing is written.
            if (entry == null || entry.value == null || entry.key == null) {
                return;
            }
            // The entry leaves the map before the write, so a get during or after the commit falls
            // through to SharedPreferences.
            final CacheEntry<V> backup = entries.remove(key);
            SharedPreferences.Editor editor = preferences.edit();
            if (backup.value instanceof Integer) {
                editor.putInt(key, (Integer) backup.value);
            } else if (backup.value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) backup.value);
            } else if (backup.value instanceof Long) {
                editor.putLong(key, (Long) backup.value);
            } else if (backup.value instanceof Float) {
                editor.putFloat(key, (Float) backup.value);
            } else if (backup.value instanceof String) {
                editor.putString(key, (String) backup.value);
            } else {
                // A value of a type with no editor method is dropped: its entry was already
                // removed above and nothing is stored.
                return;
            }
            editor.commit();
        }

        class CacheEntry<V> {
            public String key;
            public volatile V value;
        }

    }

    /**
     * Message what codes 1 to 5; handleMessage maps each code to its cache.
     */
    class Type {
        public static final int INT = 1;
        public static final int FLOAT = INT + 1;
        public static final int LONG = FLOAT + 1;
        public static final int STRING = LONG + 1;
        public static final int BOOLEAN = STRING + 1;
    }
}
