/*
 * Owns one GL framebuffer with two color textures, one w x h and one h x w, and attaches whichever
 * matches the current size. A same-size resize normally does nothing, and a transposed size only
 * flips index. resize stores a rotation and, when it differs from the last one, forces the size
 * check past its early return. getTexture needs a prior successful resize, since index is -1 and
 * textures null until then.
 */
package com.elvavik.camera.preview.core.render;

import android.opengl.GLES20;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.util.GlBuffers;
import com.elvavik.library.log.Logger;

public class SingleFrameBuffer {
    private static final String TAG = "d";
    private static Logger logger = LogcatLogger.getInstance();
    private int frameBuffer = 0;
    private int[] textures = null;
    private int width = 0, height = 0;
    /**
     * -1 before the first resize; 0 selects the w x h texture and 1 the h x w one.
     */
    private int index = -1;
    private int rotation;

    public SingleFrameBuffer(int rotation) {
        this.rotation = rotation;
        createFrameBuffer();
    }

    private static void attachTexture(int fbo, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            logger.log("frame buffer status:" + status, Logger.LogLevel.DEBUG);
        }
    }

    private void resizeTextures(int w, int h, boolean force) {
        // A zero size is logged and ignored, keeping the current texture.
        if (w == 0 || h == 0) {
            logger.log("resize w == 0 || h == 0", Logger.LogLevel.DEBUG);
            return;
        }
        if (width == w && height == h && !force) {
            return;
        }
        // Example: a square 1080x1080 target forced by a rotation change meets this test, so index
        // flips to the other 1080x1080 texture; a non-square target of unchanged size takes the
        // else branch and is recreated.
        if (width == h && height == w) {
            logger.log("swapTexture", Logger.LogLevel.DEBUG);
            index = 1 - index;
        } else {
            releaseTextures();
            createTextures(w, h);
            index = 0;
        }
        // Attaching leaves this framebuffer bound on GL_FRAMEBUFFER.
        attachCurrentTexture();
        width = w;
        height = h;
    }

    private void createTextures(int w, int h) {
        logger.log("createTexture:" + w + "," + h, Logger.LogLevel.DEBUG);
        if (textures != null) {
            throw new RuntimeException("texture already created");
        }
        int[] t = new int[1];
        textures = new int[2];
        GlBuffers.allocateTextures(t, w, h);
        textures[0] = t[0];
        GlBuffers.allocateTextures(t, h, w);
        textures[1] = t[0];
    }

    private void releaseTextures() {
        logger.log("releaseTexture", Logger.LogLevel.DEBUG);
        if (textures != null) {
            GLES20.glDeleteTextures(2, textures, 0);
            textures = null;
        }
        // Zeroing the size makes the next resize take the create path.
        index = -1;
        width = 0;
        height = 0;
    }

    private void releaseFrameBuffer() {
        logger.log("releaseFrameBuffer", Logger.LogLevel.DEBUG);
        int[] f = new int[1];
        // A name of 0 means there is nothing to delete.
        if (frameBuffer != 0) {
            f[0] = frameBuffer;
            GLES20.glDeleteFramebuffers(1, f, 0);
            frameBuffer = 0;
        }
    }

    private void createFrameBuffer() {
        logger.log("createFrameBuffer", Logger.LogLevel.DEBUG);
        if (frameBuffer != 0) {
            throw new RuntimeException("mFrameBuffer already created");
        }
        int[] f = new int[1];
        GLES20.glGenFramebuffers(1, f, 0);
        frameBuffer = f[0];
    }

    private void attachCurrentTexture() {
        attachTexture(frameBuffer, textures[index]);
    }

    public void release() {
        releaseFrameBuffer();
        releaseTextures();
    }

    public void resize(int newRotation, int w, int h) {
        // Rotation feeds only the force flag; the texture choice itself still comes from w and h.
        boolean rotatedChanged = rotation != newRotation;
        if (rotatedChanged) {
            logger.log("see this log only if using 1:1 resolution and rotating the device", Logger.LogLevel.DEBUG);
        }
        rotation = newRotation;
        resizeTextures(w, h, rotatedChanged);
    }

    public int getFrameBuffer() { return frameBuffer; }
    public int getTexture() { return textures[index]; }
    public int getWidth() { return width; }
}
