/*
 * Composes a bitmap with an eight-piece border drawn from asset images. A loader method fills an
 * array, and one of the two framing methods reads it in slot order top-left, top, top-right, left,
 * right, bottom-left, bottom, bottom-right. The framing method tiles the edge pieces, draws the
 * corners over their ends and places the source inside. One shared instance is created lazily on
 * the first getInstance call and keeps the Context and a Paint with anti-aliasing and bitmap
 * filtering. Every loader call replaces the shadowBitmaps array and returns it.
 */
package com.elvavik.kawaiicam.editor.puzzle.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

public class FrameRenderer {
    private static final String TAG = "b";

    private Context context = null;

    private Paint paint = null;
    private Bitmap[] shadowBitmaps;
    /**
     * Volatile so that the double-checked lock in getInstance hands out only a fully built
     * renderer; the Context passed on the first call is the one that is kept.
     */
    static volatile FrameRenderer instance;

    public FrameRenderer(Context context) {
        this.context = context;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
    }

    public static FrameRenderer getInstance(Context context) {
        if (instance == null) {
            synchronized (FrameRenderer.class) {
                if (instance == null) {
                    instance = new FrameRenderer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Draws the 8 frame pieces (lt, t, rt, l, r, lb, b, rb) around the source with a 5px border.
     * Returns null when drawing fails.
     */
    public Bitmap addShadeFrame(Bitmap source, Bitmap[] frameBitmaps, boolean recycleSource) {
        Bitmap result = null;
        try {
            // Only logs null pieces. A null array, or one shorter than eight, throws here, and a
            // null piece throws once it is drawn, so each of these ends in the catch with a null
            // result.
            for (int i = 0; i < 8; i++) {
                if (frameBitmaps[i] == null) {
                    Log.d(TAG, "_____bmpShadow null i =" + i);
                }
            }
            if ((frameBitmaps != null) && (frameBitmaps.length == 8)) {
                int width = source.getWidth();
                int height = source.getHeight();
                // The canvas is 10 pixels larger in each direction, which gives a fixed 5-pixel
                // border: a 100x80 source gives a 110x90 canvas, and the source later covers 5 to
                // 105 by 5 to 85.
                result = Bitmap.createBitmap(width + 10, height + 10, Bitmap.Config.ARGB_8888);
                if (result == null) {
                    Log.d("TEMP1", "_______addFrame dst is null");
                }
                Canvas canvas = new Canvas(result);
                // Edge tiles start past the top-left corner's width and repeat at the top piece's
                // width, stopping once x reaches width minus 5. The bottom row sits at y = height
                // - 5, inside the area the source later covers, so only the part of each piece
                // below height + 5 stays visible.
                int startX = frameBitmaps[0].getWidth();
                int stepX = frameBitmaps[1].getWidth();
                int right = width - 5;
                for (int x = startX; x < right; x += stepX) {
                    canvas.drawBitmap(frameBitmaps[1], x, 0.0F, this.paint);
                    canvas.drawBitmap(frameBitmaps[6], x, height - 5, this.paint);
                }
                int startY = frameBitmaps[0].getHeight();
                int stepY = frameBitmaps[3].getHeight();
                int bottom = height - 5;
                for (int y = startY; y < bottom; y += stepY) {
                    canvas.drawBitmap(frameBitmaps[3], 0.0F, y, this.paint);
                    canvas.drawBitmap(frameBitmaps[4], right, y, this.paint);
                }
                // Corners go after the edges so that they cover the ends of the tiled rows and
                // columns.
                canvas.drawBitmap(frameBitmaps[0], 0.0F, 0.0F, this.paint);
                canvas.drawBitmap(frameBitmaps[2], right, 0.0F, this.paint);
                canvas.drawBitmap(frameBitmaps[5], 0.0F, bottom, this.paint);
                canvas.drawBitmap(frameBitmaps[7], right, bottom, this.paint);
                // The source is drawn last, over whatever part of the border pieces reaches under
                // it, and only after that can it be recycled.
                canvas.drawBitmap(source, 5.0F, 5.0F, this.paint);
                if (recycleSource) {
                    source.recycle();
                }
                System.gc();
            }
            if (result == null) {
                Log.d(TAG, "_______addFrame dst2 is null");
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, " addShadeFrame OutOfMemoryError !!");
            result = null;
        } catch (Exception e) {
            Log.e(TAG, " addShadeFrame error = " + e.getMessage());
            result = null;
        }
        if (result == null) {
            Log.d(TAG, "_______addFrame dst3 is null");
        }
        return result;
    }

    /**
     * Each call decodes fresh bitmaps and replaces shadowBitmaps; a null slot means that asset
     * could not be read or decoded.
     */
    public Bitmap[] loadShadeBitmaps() {
        this.shadowBitmaps = new Bitmap[8];
        this.shadowBitmaps[0] = PuzzleBitmapLoader.loadAssetBitmap("Shadow/Shadow_lt.png", this.context.getAssets());
        this.shadowBitmaps[1] = PuzzleBitmapLoader.loadAssetBitmap("Shadow/Shadow_t.png", this.context.getAssets());
        this.shadowBitmaps[2] = PuzzleBitmapLoader.loadAssetBitmap("Shadow/Shadow_rt.png", this.context.getAssets());
        this.shadowBitmaps[3] = PuzzleBitmapLoader.loadAssetBitmap("Shadow/Shadow_l.png", this.context.getAssets());
        this.shadowBitmaps[4] = PuzzleBitmapLoader.loadAssetBitmap("Shadow/Shadow_r.png", this.context.getAssets());
        this.shadowBitmaps[5] = PuzzleBitmapLoader.loadAssetBitmap("Shadow/Shadow_lb.png", this.context.getAssets());
        this.shadowBitmaps[6] = PuzzleBitmapLoader.loadAssetBitmap("Shadow/Shadow_b.png", this.context.getAssets());
        this.shadowBitmaps[7] = PuzzleBitmapLoader.loadAssetBitmap("Shadow/Shadow_rb.png", this.context.getAssets());
        return this.shadowBitmaps;
    }

    /**
     * Places the source inside a border as wide as the corner pieces and recycles the frame pieces afterwards.
     */
    public Bitmap addFrame(Bitmap source, Bitmap[] frameBitmaps, boolean recycleSource) {
        Bitmap result = null;
        try {
            // Does the same null logging as addShadeFrame: a null array or a missing piece ends in
            // the catch, not at the check below.
            for (int i = 0; i < 8; i++) {
                if (frameBitmaps[i] == null) {
                    Log.d("TEMP1", "_____bmpShadow null i =" + i);
                }
            }
            if ((frameBitmaps != null) && (frameBitmaps.length == 8)) {
                // Copies references, not bitmaps, so recycling the pieces below also recycles the
                // entries of the caller's array.
                Bitmap[] pieces = new Bitmap[8];
                for (int i = 0; i < 8; i++) {
                    pieces[i] = frameBitmaps[i];
                }
                int frameWidth = pieces[0].getWidth();
                int frameHeight = pieces[0].getHeight();
                int sourceWidth = source.getWidth();
                int sourceHeight = source.getHeight();
                // The border width and height come from the top-left corner: a 20x20 corner with a
                // 100x80 source gives a 140x120 canvas, with the source at (20, 20).
                result = Bitmap.createBitmap(frameWidth * 2 + sourceWidth, frameHeight * 2 + sourceHeight,
                        Bitmap.Config.ARGB_8888);
                if (result == null) {
                    Log.d(TAG, "add frame error !!");
                    return null;
                }
                Canvas canvas = new Canvas(result);
                // The source is drawn first so that it can be recycled right away; the frame
                // pieces then paint the area around it.
                canvas.drawBitmap(source, frameWidth, frameHeight, this.paint);
                if (recycleSource) {
                    source.recycle();
                }
                int startX = pieces[0].getWidth();
                int stepX = pieces[1].getWidth();
                // Top and bottom tiles run from x = corner width while x is below sourceWidth +
                // corner width, so the last tile can reach under the right corner, which is drawn
                // later. The bottom row sits at y = frameHeight + sourceHeight.
                for (int x = startX; x < sourceWidth + startX; x += stepX) {
                    canvas.drawBitmap(pieces[1], x, 0.0F, this.paint);
                    canvas.drawBitmap(pieces[6], x, frameHeight + sourceHeight, this.paint);
                }
                int startY = pieces[0].getHeight();
                int stepY = pieces[3].getHeight();
                for (int y = startY; y < sourceHeight + startY; y += stepY) {
                    canvas.drawBitmap(pieces[3], 0.0F, y, this.paint);
                    canvas.drawBitmap(pieces[4], frameWidth + sourceWidth, y, this.paint);
                }
                canvas.drawBitmap(pieces[0], 0.0F, 0.0F, this.paint);
                canvas.drawBitmap(pieces[2], frameWidth + sourceWidth, 0.0F, this.paint);
                canvas.drawBitmap(pieces[5], 0.0F, frameHeight + sourceHeight, this.paint);
                canvas.drawBitmap(pieces[7], frameWidth + sourceWidth, frameHeight + sourceHeight, this.paint);
                // Recycles all eight pieces once they are drawn, so after this call the array
                // passed in holds bitmaps that can no longer be used.
                for (int i = 0; i < 8; i++) {
                    pieces[i].recycle();
                    pieces[i] = null;
                }
                System.gc();
            }
            if (result == null) {
                Log.d(TAG, " addFrame error !!");
                return null;
            }
            return result;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, " addFrame OutOfMemoryError !!");
            return result;
        } catch (Exception e) {
            Log.e(TAG, " addShadeFrame error = " + e.getMessage());
            return result;
        }
    }

    /**
     * Slots 0, 2, 5 and 7 load the same corner file, slots 3 and 4 the same side file, and slots 1
     * and 6 the same bottom file. Each call still decodes a separate Bitmap, so when addFrame
     * recycles every slot, it recycles each object once.
     */
    public Bitmap[] loadWhitePureBitmaps() {
        this.shadowBitmaps = new Bitmap[8];
        this.shadowBitmaps[0] = PuzzleBitmapLoader.loadAssetBitmap("white_pure/Shadow_lb.png", this.context.getAssets());
        this.shadowBitmaps[1] = PuzzleBitmapLoader.loadAssetBitmap("white_pure/Shadow_b.png", this.context.getAssets());
        this.shadowBitmaps[2] = PuzzleBitmapLoader.loadAssetBitmap("white_pure/Shadow_lb.png", this.context.getAssets());
        this.shadowBitmaps[3] = PuzzleBitmapLoader.loadAssetBitmap("white_pure/Shadow_l.png", this.context.getAssets());
        this.shadowBitmaps[4] = PuzzleBitmapLoader.loadAssetBitmap("white_pure/Shadow_l.png", this.context.getAssets());
        this.shadowBitmaps[5] = PuzzleBitmapLoader.loadAssetBitmap("white_pure/Shadow_lb.png", this.context.getAssets());
        this.shadowBitmaps[6] = PuzzleBitmapLoader.loadAssetBitmap("white_pure/Shadow_b.png", this.context.getAssets());
        this.shadowBitmaps[7] = PuzzleBitmapLoader.loadAssetBitmap("white_pure/Shadow_lb.png", this.context.getAssets());
        return this.shadowBitmaps;
    }

    /**
     * Uses the same slot order and file names as loadShadeBitmaps, read from a different asset
     * folder.
     */
    public Bitmap[] loadWhiteBitmaps() {
        this.shadowBitmaps = new Bitmap[8];
        this.shadowBitmaps[0] = PuzzleBitmapLoader.loadAssetBitmap("white/Shadow_lt.png", this.context.getAssets());
        this.shadowBitmaps[1] = PuzzleBitmapLoader.loadAssetBitmap("white/Shadow_t.png", this.context.getAssets());
        this.shadowBitmaps[2] = PuzzleBitmapLoader.loadAssetBitmap("white/Shadow_rt.png", this.context.getAssets());
        this.shadowBitmaps[3] = PuzzleBitmapLoader.loadAssetBitmap("white/Shadow_l.png", this.context.getAssets());
        this.shadowBitmaps[4] = PuzzleBitmapLoader.loadAssetBitmap("white/Shadow_r.png", this.context.getAssets());
        this.shadowBitmaps[5] = PuzzleBitmapLoader.loadAssetBitmap("white/Shadow_lb.png", this.context.getAssets());
        this.shadowBitmaps[6] = PuzzleBitmapLoader.loadAssetBitmap("white/Shadow_b.png", this.context.getAssets());
        this.shadowBitmaps[7] = PuzzleBitmapLoader.loadAssetBitmap("white/Shadow_rb.png", this.context.getAssets());
        return this.shadowBitmaps;
    }
}
