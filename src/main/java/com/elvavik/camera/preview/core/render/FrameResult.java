/*
 * Mutable result of one processed frame: data, format code, mirror flag and rotation.
 */
package com.elvavik.camera.preview.core.render;

public class FrameResult {

    public boolean mirror;
    public int rotation;
    public Object data = null;
    public int format = 0;
}
