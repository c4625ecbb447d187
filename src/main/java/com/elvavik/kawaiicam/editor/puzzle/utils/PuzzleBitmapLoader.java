/*
 * Loads puzzle photos and frame pieces as bitmaps. A file is decoded twice: first for its bounds,
 * which the sample-size helpers use to keep the pixel count near a limit, then for its pixels,
 * after which the EXIF orientation is applied. loadPuzzleItemBitmap builds on that decode and then
 * either fits the result to the screen or passes it through FrameRenderer with asset pieces from
 * loadAssetBitmap. It keeps those pieces in the static shadowBitmaps field until it recycles them.
 */
package com.elvavik.kawaiicam.editor.puzzle.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elvavik.camera.BitmapTransforms;
import com.elvavik.library.common.BitmapUtils;
import com.elvavik.library.common.ScreenUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PuzzleBitmapLoader {
    private static final String TAG = "c";
    /**
     * Shared by every call of loadPuzzleItemBitmap and overwritten each time a frame is chosen;
     * when no frame is chosen, it still holds the previous call's pieces.
     */
    public static Bitmap[] shadowBitmaps;

    /**
     * Rounds the sample size up to a power of two, or to a multiple of 8 above 8.
     */
    public static int computeInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        // For example, 3 rounds to 4, 5 to 8, 9 to 16 and 17 to 24.
        int sampleSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
        int result;
        if (sampleSize <= 8) {
            result = 1;
            while (result < sampleSize) {
                result <<= 1;
            }
        } else {
            result = (sampleSize + 7) / 8 * 8;
        }
        return result;
    }

    public static Bitmap scaleBitmap(Context context, Bitmap bitmap, float targetWidth, float targetHeight, boolean recycle) {
        Bitmap result = null;
        try {
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            // Cross-multiplying compares the aspect ratios without division. For 800x600 into
            // 400x400, 320000 > 240000, so the width stays 400 and the height becomes 240000 / 800
            // = 300.
            float scaledWidth = width * targetHeight;
            float scaledHeight = height * targetWidth;
            // keep the aspect ratio inside the target box
            if (scaledWidth > scaledHeight) {
                targetHeight = scaledHeight / width;
            } else {
                targetWidth = scaledWidth / height;
            }
            if (width == targetWidth && height == targetHeight) {
                result = BitmapUtils.scale(bitmap, (int) targetWidth, (int) targetHeight, bitmap.getConfig());
                if (recycle) {
                    BitmapUtils.recycle(bitmap);
                }
            } else {
                // For example, with a 1080 short side, a width of 1079.5 becomes 1083.5 and is
                // passed as 1083.
                int truncatedWidth = (int) targetWidth;
                // widen slightly when the width is fractional and close to the screen side
                result = BitmapUtils.scale(bitmap,
                        (int) (targetWidth - truncatedWidth > 1e-05
                                && Math.abs(truncatedWidth - ScreenUtils.getShortSide(context)) < 5
                                ? targetWidth + 4.0F : targetWidth),
                        (int) targetHeight, bitmap.getConfig());
                if (recycle) {
                    BitmapUtils.recycle(bitmap);
                }
            }
            if (recycle) {
                BitmapUtils.recycle(bitmap);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null for a null or empty path, an unreadable file or a failed frame. Type 5 fits the
     * screen, types 2 and 3 skip the frame, and other types get a frame chosen by the two flags.
     */
    public static Bitmap loadPuzzleItemBitmap(Context context, String path, int type, boolean whiteFrame, boolean shadeFrame) {
        if ((path == null) || (path.length() == 0)) {
            Log.e(TAG, " puzzle item photo path error !!");
            return null;
        }
        Bitmap bitmap;
        decode:
        {
            // Screens with either side of at least 500 pixels try a 1280-pixel limit first;
            // smaller screens go straight to the 400 limit.
            if ((ScreenUtils.getShortSide(context) >= 500) || (ScreenUtils.getLongSide(context) >= 500)) {
                try {
                    bitmap = decodeScaledFile(path, Bitmap.Config.ARGB_8888, 1280);
                    // A null from the 1280 decode, which means the file could not be read, also
                    // leaves the block here, so there is no retry at 400 and the method returns
                    // null.
                    break decode;
                } catch (OutOfMemoryError e) {
                    // fall back to the smaller size below
                }
            }
            bitmap = decodeScaledFile(path, Bitmap.Config.ARGB_8888, 400);
        }
        if (bitmap == null) {
            return null;
        }
        // The box is the screen's short side by its long side minus 48 density-independent pixels,
        // rounded up: with density 3 and a 1920 long side, this is 1920 - 144 = 1776.
        if (type == 5) {
            float[] scale = new float[3];
            computeFitScale(bitmap.getWidth(), bitmap.getHeight(), ScreenUtils.getShortSide(context),
                    (int) Math.ceil(ScreenUtils.getLongSide(context) - ScreenUtils.getDensity(context) * 48.0F), scale);
            int[] size = readImageSize(path);
            // Uses the EXIF-corrected file size, not the decoded size. Because of integer
            // division, 1000x2500 (ratio 2) is resized to the full box while 1000x3000 (ratio 3)
            // is fitted instead. A failed size read gives zeros, so 0 < 0 is false and the
            // division is skipped.
            if ((size[0] < size[1]) && (size[1] / size[0] < 3)) {
                return BitmapUtils.resize(bitmap, ScreenUtils.getShortSide(context),
                        (int) Math.ceil(ScreenUtils.getLongSide(context) - ScreenUtils.getDensity(context) * 48.0F), true);
            }
            return scaleBitmap(context, bitmap, scale[0], scale[1], true);
        }
        if (type != 2) {
            if (type == 3) {
                return bitmap;
            }
            FrameRenderer renderer = FrameRenderer.getInstance(context);
            // Shade only uses the fixed 5-pixel border of addShadeFrame. The two white
            // combinations use addFrame with pieces from different asset folders. When neither
            // flag is set, the photo stays unframed.
            if (shadeFrame && !whiteFrame) {
                shadowBitmaps = renderer.loadShadeBitmaps();
                // A failed frame returns null here; that null replaces the decoded bitmap and is
                // what the method returns.
                bitmap = renderer.addShadeFrame(bitmap, shadowBitmaps, true);
            } else if (whiteFrame && !shadeFrame) {
                shadowBitmaps = renderer.loadWhitePureBitmaps();
                bitmap = renderer.addFrame(bitmap, shadowBitmaps, true);
            } else if (whiteFrame && shadeFrame) {
                shadowBitmaps = renderer.loadWhiteBitmaps();
                bitmap = renderer.addFrame(bitmap, shadowBitmaps, true);
            }
            // addFrame has already recycled these pieces. This loop recycles whatever array the
            // static field holds, which is the previous call's array when no frame was chosen.
            if (shadowBitmaps != null) {
                for (int i = 0; i < shadowBitmaps.length; i++) {
                    BitmapUtils.recycle(shadowBitmaps[i]);
                }
            }
        }
        return bitmap;
    }

    public static Bitmap loadAssetBitmap(String fileName, AssetManager assetManager) {
        Bitmap bitmap = null;
        try {
            InputStream stream = assetManager.open(fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            // Pieces are decoded with PuzzleConstant.PHOTO_CONFIG. On an IOException the result is
            // null if open failed, or the decoded bitmap if only close failed.
            options.inPreferredConfig = PuzzleConstant.PHOTO_CONFIG;
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Decodes the file down to about maxSide * maxSide pixels and applies its EXIF orientation.
     * Returns null when the file cannot be read; an OutOfMemoryError reaches the caller.
     */
    public static Bitmap decodeScaledFile(String path, Bitmap.Config config, int maxSide) {
        File file = new File(path);
        try {
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            boundsStream.close();
            // With no minimum side (-1), only the pixel cap matters. A 4000x3000 file at 1280
            // gives ceil(sqrt(12000000 / 1638400)) = 3, which rounds to 4 and decodes as 1000x750.
            int sampleSize = computeInSampleSize(boundsOptions, -1, maxSide * maxSide);
            Bitmap bitmap;
            if (sampleSize > 1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inPreferredConfig = config;
                options.inPurgeable = true;
                try (FileInputStream stream = new FileInputStream(file)) {
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = config;
                options.inPurgeable = true;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            // The cases follow the EXIF orientation values 1 to 8; a missing or unparseable tag
            // parses to 0, takes the default and leaves the bitmap as decoded.
            switch (IntParser.parseIntSafely(BitmapUtils.getExifOrientation(path))) {
                case 1:
                    break;
                case 2:
                    // Case 2 reaches the shared return below; each other case that transforms the
                    // bitmap returns directly.
                    bitmap = BitmapUtils.flip(bitmap, 1, true);
                    break;
                case 3:
                    return BitmapTransforms.rotate(bitmap, 180.0F, true);
                case 4:
                    return BitmapUtils.flip(bitmap, 2, true);
                case 5:
                    return BitmapUtils.flip(BitmapTransforms.rotate(bitmap, 90.0F, true), 1, true);
                case 6:
                    return BitmapTransforms.rotate(bitmap, 90.0F, true);
                case 7:
                    return BitmapTransforms.rotate(BitmapUtils.flip(bitmap, 1, true), 90.0F, true);
                case 8:
                    return BitmapTransforms.rotate(bitmap, 270.0F, true);
                default:
                    return bitmap;
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fills scale with the fitted width, fitted height and scale factor of the source inside the target.
     */
    public static boolean computeFitScale(int srcWidth, int srcHeight, int dstWidth, int dstHeight, float[] scale) {
        // The products compare aspect ratios. For 800x600 into 1080x1776, 1420800 > 648000, so the
        // width fits and scale becomes {1080, 648000 / 800 = 810, 1.35}.
        int widthByDstHeight = dstHeight * srcWidth;
        int heightByDstWidth = dstWidth * srcHeight;
        try {
            if (widthByDstHeight > heightByDstWidth) {
                scale[0] = dstWidth;
                // Integer division truncates the fitted side toward zero.
                scale[1] = (heightByDstWidth / srcWidth);
                scale[2] = ((float) dstWidth / srcWidth);
                return true;
            }
            scale[1] = dstHeight;
            scale[0] = (widthByDstHeight / srcHeight);
            scale[2] = ((float) dstHeight / srcHeight);
            // Reports true in every path, including when an exception is caught.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Returns {width, height} from the bounds, swapped for orientations 5 to 8, which turn the
     * image a quarter. Any failure leaves zeros.
     */
    public static int[] readImageSize(String path) {
        File file = new File(path);
        int[] size = new int[2];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(file);
            BitmapFactory.decodeStream(stream, null, options);
            // A failed close is only printed; the bounds already read are still used.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            size[0] = options.outWidth;
            size[1] = options.outHeight;
            int orientation = IntParser.parseIntSafely(BitmapUtils.getExifOrientation(path));
            if ((orientation >= 5) && (orientation <= 8)) {
                size[0] = options.outHeight;
                size[1] = options.outWidth;
                return size;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double width = options.outWidth;
        double height = options.outHeight;
        int lowerBound;
        if (maxNumOfPixels == -1) {
            lowerBound = 1;
        } else {
            // This is the smallest factor that brings width*height under the pixel cap, since
            // sampling by n divides the pixel count by n squared.
            lowerBound = (int) Math.ceil(Math.sqrt(width * height / maxNumOfPixels));
        }
        int upperBound;
        if (minSideLength == -1) {
            upperBound = 128;
        } else {
            upperBound = (int) Math.min(Math.floor(width / minSideLength), Math.floor(height / minSideLength));
        }
        // When the two bounds conflict, the pixel cap wins and the lower bound is returned.
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        }
        if (minSideLength == -1) {
            return lowerBound;
        }
        return upperBound;
    }
}
