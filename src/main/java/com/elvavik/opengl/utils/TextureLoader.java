package com.elvavik.opengl.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Uploads bitmaps as 2D RGBA textures. Must run on the GL thread.
 */
public class TextureLoader {

    /**
     * Returns the new texture id. Row 0 of the bitmap becomes texture row 0 (t = 0). The bitmap
     * is recycled afterwards when recycle is true.
     */
    public static int loadTexture(Bitmap bitmap, boolean recycle) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        Bitmap pixels = bitmap.getConfig() == Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // ARGB_8888 keeps its bytes in R, G, B, A order, the layout GL_RGBA reads.
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.getByteCount()).order(ByteOrder.nativeOrder());
        pixels.copyPixelsToBuffer(buffer);
        buffer.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, pixels.getWidth(), pixels.getHeight(),
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if (pixels != bitmap) {
            pixels.recycle();
        }
        if (recycle) {
            bitmap.recycle();
        }
        return texture[0];
    }
}
