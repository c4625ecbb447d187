/*
 * Produces texture coordinates for drawing a camera texture on a full-screen quad, optionally
 * cropped, mirrored and turned in 90-degree steps. Each array holds four (s, t) pairs in
 * CUBE_VERTICES vertex order; the create methods clone TEXTURE_COORDS, then crop, flip and rotate
 * in that order.
 */
package com.elvavik.camera.filter.utils;

import android.graphics.RectF;

public class TextureRotationUtils {

  public final static float[] IDENTITY_MATRIX = {
      1.0F, 0.0F, 0.0F, 0.0F,
      0.0F, 1.0F, 0.0F, 0.0F,
      0.0F, 0.0F, 1.0F, 0.0F,
      0.0F, 0.0F, 0.0F, 1.0F
  };

  /**
   * Two triangles, vertices 0-1-2 and 1-3-2, cover the quad whose corners CUBE_VERTICES lists as
   * bottom-left, bottom-right, top-left, top-right.
   */
  public static final short DRAW_INDICES[] = {0, 1, 2, 1, 3, 2};

  public static final float CUBE_VERTICES[] = {
      -1.0F, -1.0F, 0.0F,
      1.0F, -1.0F, 0.0F,
      -1.0F, 1.0F, 0.0F,
      1.0F, 1.0F, 0.0F
  };

  public static final float TEXTURE_COORDS[] = {
      0.0F, 1.0F,
      1.0F, 1.0F,
      0.0F, 0.0F,
      1.0F, 0.0F
  };

  /**
   * Swaps the t values of vertices 0 and 2 and of vertices 1 and 3; on the default coordinates
   * this turns t = 1 at the bottom into t = 0.
   */
  private static void flipHorizontal(float[] textureCoordinate) {
    swapValues(textureCoordinate, 1, 5);
    swapValues(textureCoordinate, 3, 7);
  }

  /**
   * Swaps the s values of vertices 0 and 1 and of vertices 2 and 3, mirroring across the vertical
   * centre line.
   */
  private static void flipVertical(float[] textureCoordinate) {
    swapValues(textureCoordinate, 0, 2);
    swapValues(textureCoordinate, 4, 6);
  }

  /**
   * Called with the RectF top as bottom, so for RectF(0.1, 0.2, 0.9, 0.8) the coordinates become
   * 0.1,0.8 0.9,0.8 0.1,0.2 0.9,0.2, keeping the default layout inside the crop.
   */
  private static void setRectCoordinates(float[] textureCoordinate, float left, float bottom, float width, float height) {
    float right = left + width;
    float top = bottom + height;

    textureCoordinate[0] = left;
    textureCoordinate[1] = top;

    textureCoordinate[2] = right;
    textureCoordinate[3] = top;

    textureCoordinate[4] = left;
    textureCoordinate[5] = bottom;

    textureCoordinate[6] = right;
    textureCoordinate[7] = bottom;
  }

  private static void swapValues(float[] textureCoordinate, int a, int b) {
    float x = textureCoordinate[a];
    textureCoordinate[a] = textureCoordinate[b];
    textureCoordinate[b] = x;
  }

  /**
   * ROTATION_90 moves pairs along the corner cycle 0 <- 1 <- 3 <- 2 <- 0, turning the defaults
   * into 1,1 1,0 0,1 0,0; ROTATION_270 runs the cycle backwards, ROTATION_180 swaps opposite
   * corners, and other values change nothing.
   */
  public static void rotate(float[] textureCoordinate, Rotation rotation) {
    switch (rotation) {
      case ROTATION_180:
        swapValues(textureCoordinate, 0, 6);
        swapValues(textureCoordinate, 1, 7);
        swapValues(textureCoordinate, 2, 4);
        swapValues(textureCoordinate, 3, 5);
        return;
      case ROTATION_270:
        float x = textureCoordinate[0];

        float y = textureCoordinate[1];
        textureCoordinate[0] = textureCoordinate[4];
        textureCoordinate[1] = textureCoordinate[5];

        textureCoordinate[4] = textureCoordinate[6];
        textureCoordinate[5] = textureCoordinate[7];

        textureCoordinate[6] = textureCoordinate[2];
        textureCoordinate[7] = textureCoordinate[3];

        textureCoordinate[2] = x;
        textureCoordinate[3] = y;
        return;
      case ROTATION_90:
        x = textureCoordinate[0];
        y = textureCoordinate[1];

        textureCoordinate[0] = textureCoordinate[2];
        textureCoordinate[1] = textureCoordinate[3];

        textureCoordinate[2] = textureCoordinate[6];
        textureCoordinate[3] = textureCoordinate[7];

        textureCoordinate[6] = textureCoordinate[4];
        textureCoordinate[7] = textureCoordinate[5];

        textureCoordinate[4] = x;
        textureCoordinate[5] = y;
        break;
      default:
        break;
    }
  }

  public static float[] createTextureCoords(Rotation rotation, boolean flipV, boolean flipH) {
    float[] textureCoords = TEXTURE_COORDS.clone();
    if (flipV) {
      flipVertical(textureCoords);
    }
    if (flipH) {
      flipHorizontal(textureCoords);
    }
    rotate(textureCoords, rotation);
    return textureCoords;
  }

  public static float[] createCropTextureCoords(Rotation rotation, boolean flipV, boolean flipH, RectF source) {
    float[] textureCoords = TEXTURE_COORDS.clone();
    setRectCoordinates(textureCoords, source.left, source.top, source.width(), source.height());
    if (flipV) {
      flipVertical(textureCoords);
    }
    if (flipH) {
      flipHorizontal(textureCoords);
    }
    rotate(textureCoords, rotation);
    return textureCoords;
  }

}
