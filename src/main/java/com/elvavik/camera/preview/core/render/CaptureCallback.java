package com.elvavik.camera.preview.core.render;

import android.graphics.Bitmap;

/**
 * A request to read the next frame back as bitmaps: the camera image, the processed image or both.
 */
public class CaptureCallback {
    public int facing;
    public boolean useLatestFrame;
    public boolean forceRefresh;
    public ImageCallback originalImageCallback;
    public ImageCallback effectImageCallback;

    public void set(CaptureCallback other) {
        facing = other.facing;
        useLatestFrame = other.useLatestFrame;
        forceRefresh = other.forceRefresh;
        originalImageCallback = other.originalImageCallback;
        effectImageCallback = other.effectImageCallback;
    }

    public void reset() {
        facing = 0;
        useLatestFrame = false;
        forceRefresh = false;
        originalImageCallback = null;
        effectImageCallback = null;
    }

    /**
     * Called once the callbacks were delivered; the request is then spent.
     */
    public void finish() {
        reset();
    }

    public interface ImageCallback {
        void onCaptureCompleted(Bitmap bitmap, Object extra);
    }
}
