/*
 * Renders a camera texture into a temporary offscreen framebuffer and reads it back as an
 * ARGB_8888 Bitmap. renderToBitmap normalizes the config's rotation and swaps width and height for
 * 90 and 270 degrees. It then creates a framebuffer with a texture attachment and draws the source
 * texture with mirror and rotation matrices. Next, drawWithBlend composites an optional overlay on
 * top, and readFramebufferBitmap copies the pixels out. drawWithBlend reads the config through
 * mFrameConfig, so it depends on renderToBitmap having stored and resized that config first. The
 * framebuffer and its texture are deleted before the bitmap is returned.
 */
package com.elvavik.camera.preview.core;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.Surface;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.constant.GlConstants;
import com.elvavik.camera.preview.gles.DrawRect;
import com.elvavik.camera.preview.gles.GlProgram;
import com.elvavik.camera.preview.util.GlBuffers;
import com.elvavik.camera.preview.util.Size;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.Logger.LogLevel;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 将数据绘制到bitmap
 */
public class FrameReader {
    private static final String TAG = "e";

    /**
     * Direct readback buffer kept between calls and reallocated only when the requested pixel
     * count changes.
     */
    private ByteBuffer mBuffer;
    /**
     * Same object the caller passed to renderToBitmap, holding its rotation and sizes after
     * renderToBitmap has rewritten them.
     */
    private FrameConfig mFrameConfig;
    private GlProgram glRenderer;
    private Logger logger = LogcatLogger.getInstance();

    public FrameReader(GlProgram renderer) {
        glRenderer = renderer;
    }


    /**
     * 按叠加位置计算叠加纹理的绘制区域
     */
    private DrawRect computeDrawRect(int textureWidth, int textureHeight, int orientation, int glViewWidth, int glViewHeight) {
        // Places the overlay in a corner chosen by the Surface rotation constant. Example: a
        // 200x100 overlay in a 1080x1920 view gives (0,1820) for ROTATION_0, (880,1820) for
        // ROTATION_90, (0,0) for ROTATION_180 and (880,0) for ROTATION_270.
        DrawRect rect = new DrawRect();
        rect.width = textureWidth;
        rect.height = textureHeight;
        switch (orientation) {
            case Surface.ROTATION_0:
                rect.x = 0;
                break;
            case Surface.ROTATION_90:
                rect.x = glViewWidth - textureWidth;
                break;
            case Surface.ROTATION_180:
                rect.x = 0;
                rect.y = 0;
                return rect;
            case Surface.ROTATION_270:
                rect.x = glViewWidth - textureWidth;
                rect.y = 0;
                return rect;
            // Any other value returns with x and y as DrawRect leaves them; only the size is set.
            default:
                return rect;
        }
        // Reached only by ROTATION_0 and ROTATION_90, which share the top edge of the view in
        // these coordinates.
        rect.y = glViewHeight - textureHeight;
        return rect;
    }

    public Bitmap readFramebufferBitmap(int srcFboId, int bitmapWidth, int bitmapHeight) {
        // Four bytes per RGBA pixel; for example, 1080x1920 needs 8,294,400 bytes.
        int size = bitmapWidth * bitmapHeight * 4;
        // A reused buffer is rewound below, so glReadPixels writes from its start and
        // copyPixelsFromBuffer reads from its start.
        if (mBuffer == null || mBuffer.capacity() != size) {
            mBuffer = ByteBuffer.allocateDirect(size);
            mBuffer.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) mBuffer).rewind();
        }
        ((Buffer) mBuffer).position(0);
        // The source framebuffer stays bound after this method returns.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, srcFboId);
        // glReadPixels fills rows starting at the bottom of the framebuffer, and
        // copyPixelsFromBuffer writes them from the bitmap's top row.
        GLES20.glReadPixels(0, 0, bitmapWidth, bitmapHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mBuffer);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(mBuffer);
        return bitmap;
    }

    public Bitmap renderToBitmap(FrameConfig frameConfig) {
        mFrameConfig = frameConfig;
        // Maps a negative angle into 0..359; for example, -90 becomes 270.
        mFrameConfig.rotation = (frameConfig.rotation + 360) % 360;
        int saveFBOWidth;
        int saveFBOHeight;
        //if swap
        if (mFrameConfig.rotation == 180 || mFrameConfig.rotation == 0) {
            saveFBOWidth = frameConfig.width;
            saveFBOHeight = frameConfig.height;
        } else {
            saveFBOWidth = frameConfig.height;
            saveFBOHeight = frameConfig.width;
        }
        // The swapped sizes are written back into the caller's config because drawWithBlend takes
        // the view size from it. Passing the same object again swaps them once more.
        frameConfig.width = saveFBOWidth;
        frameConfig.height = saveFBOHeight;
        int[] saveFBO = new int[1];
        int[] saveFBOTex = new int[1];
        GLES20.glGenFramebuffers(1, saveFBO, 0);
        GlBuffers.createTexture(saveFBOTex, saveFBOWidth, saveFBOHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saveFBO[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, saveFBOTex[0], 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            logger.log("Frame buffer status:" + status, LogLevel.ERROR);
            // An incomplete framebuffer yields null instead of a bitmap, and is deleted with its
            // texture.
            GLES20.glDeleteFramebuffers(1, saveFBO, 0);
            GLES20.glDeleteTextures(1, saveFBOTex, 0);
            return null;
        }
        //draw source texture to saveFBO
        float[] mirrorMatrix = frameConfig.mirrored ? GlConstants.FLIP_TEXTURE_MATRIX : GlConstants.TEXTURE_MATRIX;
        // Index is rotation / 90, so 0, 90, 180 and 270 select entries 0 to 3.
        float[] rotationMatrix = GlConstants.ROTATION_MVP_MATRICES[frameConfig.rotation / 90];
        //draw camera frame to fbo
        GLES20.glViewport(0, 0, saveFBOWidth, saveFBOHeight);
        GLES20.glDisable(GLES20.GL_BLEND);//disable blend mode while draw camera
        glRenderer.draw(GlConstants.VERTICES, GlConstants.TEXTURE_COORDS,
                new int[]{frameConfig.sourceTexture},
                GLES20.GL_TEXTURE_2D, saveFBO[0], mirrorMatrix, rotationMatrix);
        // The overlay is drawn after the camera frame, so it is composited on top of it.
        drawWithBlend(saveFBO[0]);
        // Pixels are read before the framebuffer and texture are deleted; the bitmap holds its own
        // copy.
        Bitmap bitmap = readFramebufferBitmap(saveFBO[0], saveFBOWidth, saveFBOHeight);
        GLES20.glDeleteFramebuffers(1, saveFBO, 0);
        GLES20.glDeleteTextures(1, saveFBOTex, 0);
        return bitmap;
    }

    private void drawWithBlend(int targetFbo) {
        // An overlayTexture of 0 means there is no overlay to draw.
        if (mFrameConfig.overlayTexture == 0) {
            return;
        }
        int glViewWidth, glViewHeight;
        glViewWidth = mFrameConfig.width;
        glViewHeight = mFrameConfig.height;
        // overlaySize must be non-null whenever overlayTexture is non-zero.
        int texImageWidth = mFrameConfig.overlaySize.width;
        int texImageHeight = mFrameConfig.overlaySize.height;
        GLES20.glEnable(GLES20.GL_BLEND);
        // This is premultiplied-alpha "over" blending: result = src + dst * (1 - srcAlpha). An
        // overlay pixel with alpha 0.25 keeps 75% of the camera pixel beneath it.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        DrawRect drawRect = computeDrawRect(texImageWidth, texImageHeight,
                mFrameConfig.overlayRotation, glViewWidth, glViewHeight);
        drawRect.apply();
        glRenderer.draw(GlConstants.VERTICES, GlConstants.TEXTURE_COORDS,
                new int[]{mFrameConfig.overlayTexture},
                GLES20.GL_TEXTURE_2D, targetFbo,
                GlConstants.TEXTURE_MATRIX, GlConstants.WATERMARK_MVP_MATRIX);
        // Blending is turned off again so later draws overwrite the target instead of mixing with
        // it.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public static class FrameConfig {
        public int overlayTexture;
        /**
         * A Surface.ROTATION_* value used to pick the overlay corner, not degrees.
         */
        public int overlayRotation;
        public int width;
        public int height;
        public int sourceFrameBuffer;
        public int sourceTexture;
        /**
         * Degrees in steps of 90. It is normalized and divided by 90 to index the rotation
         * matrices.
         */
        public int rotation;
        public boolean mirrored;
        public Size overlaySize;
    }
}
