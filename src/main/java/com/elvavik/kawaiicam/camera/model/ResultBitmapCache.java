/*
 * Passes a single result bitmap from one place to another through a process-wide singleton. The
 * slot holds only a soft reference, so the bitmap can be reclaimed under memory pressure before
 * anyone takes it.
 */
package com.elvavik.kawaiicam.camera.model;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ResultBitmapCache {
    private volatile static ResultBitmapCache instance;

    private HashMap<String, SoftReference<Bitmap>> bitmaps = new HashMap<>();

    public void putResultBitmap(Bitmap bitmap) {
        if (bitmaps.get("KEY_RESULT_BITMAP") != null) {
            bitmaps.remove("KEY_RESULT_BITMAP");
        }
        bitmaps.put("KEY_RESULT_BITMAP", new SoftReference<Bitmap>(bitmap));
    }

    /**
     * Empties the slot, so a second take returns null. A bitmap that has been reclaimed also
     * yields null.
     */
    public Bitmap takeResultBitmap() {
        SoftReference<Bitmap> ref = bitmaps.remove("KEY_RESULT_BITMAP");
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    public static ResultBitmapCache getInstance() {
        if (instance == null) {
            synchronized (ResultBitmapCache.class) {
                if (instance == null) {
                    instance = new ResultBitmapCache();
                }
            }
        }
        return instance;
    }
}
