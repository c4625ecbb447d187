/*
 * Static helpers rotate, scale, mirror and crop Android bitmaps, each by building a new bitmap
 * with Bitmap.createBitmap and logging its duration. decode turns JPEG bytes into a bitmap and
 * passes it to transform, which chains rotate, mirror and crop. A null or recycled input gives
 * null, so a failure early in the chain ends in a null result. With blockingRecycle set, each step
 * recycles its input once it has produced a different bitmap, so callers must not reuse a bitmap
 * they passed in with that flag.
 */
package com.elvavik.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.library.log.Logger;

public class BitmapTransforms {

    private static final String TAG = "a";

    private static Logger LOG = LogcatLogger.getInstance();

    /**
     * Rotate a bitmap.
     *
     * @param bmp     The bitmap. A null or recycled bitmap gives null.
     * @param degrees The degrees the bitmap should be rotated.
     * @return The rotated bitmap, or null when it runs out of memory.
     */
    public static Bitmap rotate(Bitmap bmp, float degrees, boolean blockingRecycle) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }

        // A zero angle returns the same instance and does not recycle it, even when
        // blockingRecycle is set.
        if (degrees == 0) {
            return bmp;
        }

        Bitmap result = null;
        final long start = System.currentTimeMillis();
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            // The result != bmp check stops a step from recycling the bitmap it returns. On
            // OutOfMemoryError the source is kept and null is returned.
            if (blockingRecycle && result != bmp) {
                bmp.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            LOG.log("Failed to rotate bitmap: ", Logger.LogLevel.ERROR, e);
        } finally {
            LOG.log("Rotate bitmap: " + (System.currentTimeMillis() - start) + "ms", Logger.LogLevel.DEBUG);
        }
        return result;
    }

    public static Bitmap scale(Bitmap bmp, int destWidth, int destHeight, boolean blockingRecycle) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }

        if (destWidth == 0 && destHeight == 0) {
            return bmp;
        }

        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        // Only scale when the aspect ratio stays the same
        if (Math.abs(bmpWidth * 1.0 / bmpHeight - destWidth * 1.0 / destHeight) > 0.01) {
            return bmp;
        }

        // One factor taken from the widths serves both axes, because the ratio check makes the
        // heights agree: 4000 wide scaled to 1600 gives 0.4, which turns 3000 high into 1200.
        float scaleSize = destWidth * 1.0f / bmpWidth;

        final long start = System.currentTimeMillis();

        Bitmap result = null;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleSize, scaleSize);
        try {
            result = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
            if (blockingRecycle && result != bmp) {
                bmp.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            LOG.log("Failed to scale bitmap: ", Logger.LogLevel.ERROR, e);
        } finally {
            LOG.log("scale bitmap: " + (System.currentTimeMillis() - start) + "ms", Logger.LogLevel.DEBUG);
        }

        return result;
    }

    public static Bitmap transform(Bitmap bmp, int rotation, boolean requireMirror, RectF cropRect, boolean blockingRecycle) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }

        // Order matters: the mirror flips the already rotated image, and the crop fractions refer
        // to the rotated, mirrored frame. A null from one step passes through the later steps as
        // null.
        try {
            Bitmap result = rotate(bmp, rotation, blockingRecycle);
            if (requireMirror) {
                result = mirror(result, blockingRecycle);
            }
            // A picture without a crop rect is left uncropped; crop itself returns null for a null
            // rect.
            if (cropRect != null) {
                result = crop(result, cropRect, blockingRecycle);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap crop(Bitmap bmp, RectF rect, boolean blockingRecycle) {
        if (bmp == null || bmp.isRecycled() || rect == null) {
            return null;
        }

        // A rect as wide and as high as the whole bitmap returns the input itself.
        if (rect.width() == 1.0f && rect.height() == 1.0f) {
            return bmp;
        }

        final long start = System.currentTimeMillis();

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // The rect holds fractions of the bitmap's size
        int x = (int) (rect.left * width);
        int y = (int) (rect.top * height);
        // Offsets are truncated and sizes rounded. On a 1000x800 bitmap, a rect from (0.1, 0.2) to
        // (0.6, 0.7) gives x 100, y 160 and a 500x400 crop.
        int cropWidth = (int) (width * rect.width() + 0.5f);
        int cropHeight = (int) (height * rect.height() + 0.5f);

        // If rounding pushes the crop past the right or bottom edge, the size is cut to what
        // remains from x or y.
        Bitmap result = Bitmap.createBitmap(bmp, x, y, x + cropWidth > width ? width - x : cropWidth, y + cropHeight > height ? height - y : cropHeight);

        if (blockingRecycle && result != bmp) {
            bmp.recycle();
        }

        LOG.log("Crop bitmap: " + (System.currentTimeMillis() - start) + "ms", Logger.LogLevel.DEBUG);
        return result;
    }

    public static Bitmap mirror(Bitmap bmp, boolean blockingRecycle) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }
        final long start = System.currentTimeMillis();
        Bitmap result = null;
        try {
            Matrix matrix = new Matrix();
            // Scaling x by -1 flips the image left to right. createBitmap moves the flipped
            // content back into view, so the result keeps the source size.
            matrix.preScale(-1.0f, 1.0f);
            result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (blockingRecycle && result != bmp) {
                bmp.recycle();
            }
        } catch (OutOfMemoryError e) {
            LOG.log("Mirror oom", Logger.LogLevel.ERROR, e);
        } finally {
            LOG.log("Mirror bitmap: " + (System.currentTimeMillis() - start) + "ms", Logger.LogLevel.DEBUG);
        }
        return result;
    }

    public static Bitmap decode(CameraImpl.JpegPicture picture) {
        // decodeByteArray gives null for bytes it cannot decode, and transform passes that on as
        // null. The decoded bitmap is recycled once a transformed copy replaces it.
        Bitmap input = BitmapFactory.decodeByteArray(picture.data, 0, picture.data.length);
        return transform(input, picture.rotation, picture.mirror, picture.cropRect, true);
    }

}
