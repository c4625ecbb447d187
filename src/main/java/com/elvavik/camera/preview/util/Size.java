package com.elvavik.camera.preview.util;

/**
 * A mutable width and height in pixels.
 */
public class Size {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
