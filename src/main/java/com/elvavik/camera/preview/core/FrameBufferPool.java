/*
 * Holds a one-element GL texture id array and the latest CaptureInfo; release deletes that texture
 * and nulls the array, so getTextureId must not be called afterwards.
 */
package com.elvavik.camera.preview.core;

import android.opengl.GLES20;

import com.elvavik.camera.preview.core.render.CaptureInfo;

public class FrameBufferPool {

    private int[] textureIds;
    private CaptureInfo latestFrame;

    public void release() {
        if(textureIds != null) {
            GLES20.glDeleteTextures(1, textureIds, 0);
            textureIds = null;
        }
    }

    public CaptureInfo getLatestFrame() {
        return latestFrame;
    }

    public int getTextureId() {
        return textureIds[0];
    }

    public int[] getTextureIdArray() {
        return textureIds;
    }
}
