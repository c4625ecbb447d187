package com.elvavik.camera.filter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextureUtils {

  /**
   * Decodes an image from the assets into a new RGBA texture. Returns the texture id, or 0 when
   * the asset cannot be read.
   */
  public static int loadTexture(Context context, String assetPath) {
    Bitmap bitmap;
    try (InputStream in = context.getAssets().open(assetPath)) {
      bitmap = BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      Log.e("TextureUtils", "cannot open " + assetPath, e);
      return 0;
    }
    if (bitmap == null) {
      return 0;
    }
    if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
      bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
    ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
    bitmap.copyPixelsToBuffer(pixels);
    pixels.position(0);

    int[] ids = new int[1];
    GLES20.glGenTextures(1, ids, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    bitmap.recycle();
    return ids[0];
  }

}
