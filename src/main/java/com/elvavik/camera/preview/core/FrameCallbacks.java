package com.elvavik.camera.preview.core;

import com.elvavik.camera.preview.core.render.FrameResult;

/**
 * Callbacks that carry camera frame data out of the preview engine.
 */
public class FrameCallbacks {

    public interface FirstFrameRenderListener {
        void onFirstFrameRendered();
    }

    public interface FrameDataCallback {
        FrameResult onFrameData(FrameConfig config);
    }

    /**
     * One frame's pixels and what is known about them. data holds the pixels: NV21 from the
     * camera callback, or the RGBA rows of the image reader.
     */
    public static class FrameConfig {
        public byte[] data;
        public int width;
        public int height;
        public int rotation;
        public boolean hasData;
        public byte[] uvData;
        public int uvWidth;
        public int uvHeight;
        public int orientation;
        public int rowStride;
        public boolean mirror;
        public byte[] rgbBuffer;
        public int rgbWidth;
        public int rgbHeight;
        public boolean cropped;
        public int offsetX;
        public int offsetY;
        public int faceCount;
        public int detectFlags;

        /**
         * Clears the per-frame detection values.
         */
        public void reset() {
            hasData = false;
            offsetX = 0;
            offsetY = 0;
            faceCount = 0;
            detectFlags = 0;
        }
    }
}
