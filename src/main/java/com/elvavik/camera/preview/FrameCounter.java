package com.elvavik.camera.preview;

/**
 * Counts frames of the preview between its creation and release.
 */
public class FrameCounter {
    private int count;

    public void setCount(int count) {
        this.count = count;
    }

    public void release() {
        count = 0;
    }
}
