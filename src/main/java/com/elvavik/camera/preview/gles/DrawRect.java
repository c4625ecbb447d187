package com.elvavik.camera.preview.gles;

import android.opengl.GLES20;

/**
 * A GL viewport rectangle in pixels, x and y from the bottom left.
 */
public class DrawRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public void apply() {
        GLES20.glViewport(x, y, width, height);
    }

    public void copyFrom(DrawRect other) {
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
    }
}
