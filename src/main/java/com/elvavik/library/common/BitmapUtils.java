package com.elvavik.library.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Static bitmap helpers for decoding, scaling and flipping. Rotation lives in
 * com.elvavik.camera.BitmapTransforms.
 */
public class BitmapUtils {

    public static boolean isAvailable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static void recycle(Bitmap bitmap) {
        if (isAvailable(bitmap)) {
            bitmap.recycle();
        }
    }

    /**
     * Draws the bitmap into a new width x height bitmap of the given config, stretching it to fill.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        if (!isAvailable(bitmap) || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    public static Bitmap resize(Bitmap bitmap, int width, int height, boolean recycle) {
        if (!isAvailable(bitmap) || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (recycle && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Flips horizontally (direction 1) or vertically (direction 2).
     */
    public static Bitmap flip(Bitmap bitmap, int direction, boolean recycle) {
        if (!isAvailable(bitmap)) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (direction == 1) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            matrix.preScale(1.0f, -1.0f);
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycle && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * The EXIF orientation tag of a JPEG file ("1" to "8"), or null when it cannot be read.
     */
    public static String getExifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The clockwise rotation in degrees that the EXIF orientation of a file asks for.
     */
    public static int getRotationDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Decodes a file with a power-of-two sample size so that its longer side is at most maxSide.
     */
    public static Bitmap decodeBitmap(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSide) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
