package com.elvavik.camera.filter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elvavik.opengl.utils.TextureLoader;

import java.io.IOException;
import java.io.InputStream;

public class TextureUtils {

  /**
   * Decodes an image from the assets into a new texture through TextureLoader. Returns the
   * texture id, or 0 when the asset cannot be read.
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
    return TextureLoader.loadTexture(bitmap, true);
  }

}
