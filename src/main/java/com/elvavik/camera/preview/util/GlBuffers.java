/*
 * Creates GL textures and the direct float buffers that GL vertex calls read. Every texture gets
 * linear filtering and edge clamping, and each texture method leaves its target unbound. The
 * texture methods need a current GL context.
 */
package com.elvavik.camera.preview.util;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Creates GL textures and native buffers.
 */
public class GlBuffers {

    /**
     * Creates one external (OES) texture for a SurfaceTexture into ids[0].
     */
    public static void createTexture(int[] ids) {
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        setParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Creates one RGBA texture of width x height into ids[0].
     */
    public static void createTexture(int[] ids, int width, int height) {
        GLES20.glGenTextures(1, ids, 0);
        allocate(ids[0], width, height);
    }

    /**
     * Creates ids.length RGBA textures of width x height.
     */
    public static void allocateTextures(int[] ids, int width, int height) {
        // One glGenTextures call fills the whole array, and then each id gets its storage.
        GLES20.glGenTextures(ids.length, ids, 0);
        for (int id : ids) {
            allocate(id, width, height);
        }
    }

    public static FloatBuffer toFloatBuffer(float[] values) {
        // A float takes 4 bytes and the buffer is in native order because GL reads the memory
        // directly, and position 0 makes reads start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static void allocate(int id, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        setParameters(GLES20.GL_TEXTURE_2D);
        // Null data allocates width x height RGBA storage with undefined contents, ready to serve
        // as a render target.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private static void setParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // GLES 2 needs clamp-to-edge wrapping for textures whose sides are not powers of two.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
