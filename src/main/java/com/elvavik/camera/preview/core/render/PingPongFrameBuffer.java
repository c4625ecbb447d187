/*
 * Holds three GL framebuffers for ping-pong rendering, in which A and B trade roles between passes
 * and C stays fixed. Each framebuffer owns two color textures, one w x h and one h x w, and index
 * selects which set is attached. A 90 degree change of target size therefore flips index instead
 * of reallocating. resize must run before the texture getters, since index is -1 until then. All
 * methods issue GLES20 calls and need a current GL context on the calling thread.
 */
package com.elvavik.camera.preview.core.render;

import android.opengl.GLES20;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.util.GlBuffers;
import com.elvavik.library.log.Logger;

public class PingPongFrameBuffer {
    private static final String TAG = "b";
    private Logger logger = LogcatLogger.getInstance();
    private boolean dirty;
    private int frameBufferA = 0, frameBufferB = 0, frameBufferC = 0;
    private int[] texturesA = null, texturesB = null, texturesC = null;
    private int width = 0, height = 0;
    /**
     * -1 before the first resize; 0 selects the w x h textures and 1 the h x w ones.
     */
    private int index = -1;

    /**
     * Only framebuffer names are generated here; no textures exist until resize.
     */
    public PingPongFrameBuffer() {
        createFrameBuffers();
    }

    private void attachTexture(int fbo, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // An incomplete framebuffer is only logged, and execution continues.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            logger.log("frame buffer status:" + status, Logger.LogLevel.DEBUG);
        }
    }

    private void createTextures(int w, int h) {
        logger.log("createTexture", Logger.LogLevel.DEBUG);
        // Requires a prior releaseTextures; resize always releases before creating.
        if (texturesA != null || texturesB != null || texturesC != null) {
            throw new RuntimeException("texture already created");
        }
        int[] t = new int[3];
        texturesA = new int[2];
        texturesB = new int[2];
        texturesC = new int[2];
        // t is read back as three texture names at w x h; the second call reuses t for the h x w
        // set.
        GlBuffers.allocateTextures(t, w, h);
        texturesA[0] = t[0];
        texturesB[0] = t[1];
        texturesC[0] = t[2];
        GlBuffers.allocateTextures(t, h, w);
        texturesA[1] = t[0];
        texturesB[1] = t[1];
        texturesC[1] = t[2];
    }

    private void releaseTextures() {
        logger.log("releaseTexture", Logger.LogLevel.DEBUG);
        if (texturesA != null) {
            GLES20.glDeleteTextures(2, texturesA, 0);
            texturesA = null;
        }
        if (texturesB != null) {
            GLES20.glDeleteTextures(2, texturesB, 0);
            texturesB = null;
        }
        if (texturesC != null) {
            GLES20.glDeleteTextures(2, texturesC, 0);
            texturesC = null;
        }
        // Zeroing the size makes the next resize take the create path.
        index = -1;
        width = 0;
        height = 0;
    }

    private void releaseFrameBuffers() {
        logger.log("releaseFrameBuffer", Logger.LogLevel.DEBUG);
        int[] f = new int[1];
        // A name of 0 means there is nothing to delete, so a second release deletes nothing.
        if (frameBufferA != 0) {
            f[0] = frameBufferA;
            GLES20.glDeleteFramebuffers(1, f, 0);
            frameBufferA = 0;
        }
        if (frameBufferB != 0) {
            f[0] = frameBufferB;
            GLES20.glDeleteFramebuffers(1, f, 0);
            frameBufferB = 0;
        }
        if (frameBufferC != 0) {
            f[0] = frameBufferC;
            GLES20.glDeleteFramebuffers(1, f, 0);
            frameBufferC = 0;
        }
    }

    private void createFrameBuffers() {
        logger.log("createFrameBuffer", Logger.LogLevel.DEBUG);
        if (frameBufferA != 0 || frameBufferB != 0 || frameBufferC != 0) {
            throw new RuntimeException("mFrameBuffer already created");
        }
        int[] f = new int[3];
        GLES20.glGenFramebuffers(3, f, 0);
        frameBufferA = f[0];
        frameBufferB = f[1];
        frameBufferC = f[2];
    }

    private void attachTextures() {
        // Each attach rebinds GL_FRAMEBUFFER, so frameBufferC is left bound on return.
        attachTexture(frameBufferA, texturesA[index]);
        attachTexture(frameBufferB, texturesB[index]);
        attachTexture(frameBufferC, texturesC[index]);
    }

    public void release() {
        releaseFrameBuffers();
        releaseTextures();
    }

    /**
     * If the last pass wrote into B's texture, swapping puts the result in A; a texture equal to
     * A's needs no swap, and anything else is logged.
     */
    public void swapIfResult(int outTextureId) {
        if (outTextureId == texturesB[index]) {
            swap();
        } else if (outTextureId != texturesA[index]) {
            logger.log("invalid result texture", Logger.LogLevel.ERROR);
        }
    }

    public void resize(int w, int h, boolean force) {
        // A zero width or height is ignored and the current textures are kept.
        if (w == 0 || h == 0) return;
        if (width == w && height == h && !force) {
            return;
        }
        logger.log("resize: w" + w + " h:" + h, Logger.LogLevel.DEBUG);
        // Example: at 1280x720, resize(720, 1280) flips index from 0 to 1 and reattaches the
        // stored 720x1280 textures without allocating.
        if (width == h && height == w) {
            logger.log("swapTexture", Logger.LogLevel.DEBUG);
            index = 1 - index;
        } else {
            releaseTextures();
            createTextures(w, h);
            index = 0;
        }
        attachTextures();
        width = w;
        height = h;
        dirty = false;
    }

    /**
     * Names and texture pairs are swapped together, so each framebuffer stays matched to its
     * attached texture; C is untouched.
     */
    public void swap() {
        int tmp = frameBufferA;
        frameBufferA = frameBufferB;
        frameBufferB = tmp;
        int[] tv = texturesA;
        texturesA = texturesB;
        texturesB = tv;
    }

    public int getFrameBufferA() { return frameBufferA; }
    public int getFrameBufferB() { return frameBufferB; }
    public int getTextureA() { return texturesA[index]; }
    public int getTextureB() { return texturesB[index]; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
