/*
 * Holds a capture size and rotation, exposed only through getters.
 */
package com.elvavik.camera.preview.core.render;

import com.elvavik.camera.preview.util.Size;

public class CaptureInfo {
    private Size size;
    private int rotation;

    public Size getSize() { return size; }
    public int getRotation() { return rotation; }
}
