/*
 * Holds a loaded image on the GPU. An image-sized out texture keeps the source, and two same-size
 * framebuffer and texture pairs, front and back, allow ping-pong rendering. init copies a source
 * texture into the out texture through a PassthroughFilter, and resize allocates the pair. After a
 * pass writes into the back texture, swapIfResult promotes it to the front, and draw re-renders
 * the out texture into the front through the cropped and flipped coordinates. Every call needs a
 * current GL context. The framebuffers are made once in the constructor, while the textures are
 * replaced by resize.
 */
package com.elvavik.opengl.render;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.elvavik.camera.filter.PassthroughFilter;
import com.elvavik.camera.filter.utils.Rotation;
import com.elvavik.camera.filter.utils.TextureRotationUtils;
import com.elvavik.camera.preview.util.GlBuffers;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OffscreenBuffer {
    private static final String TAG = "a";

    private Logger logger = LoggerFactory.forTag(TAG);

    /**
     * One-element arrays because the GLES20 gen and delete calls take arrays; swap exchanges these
     * array references.
     */
    private int[] frameBuffer = null;
    private int[] backFrameBuffer = null;
    private int[] texture = null;
    private int[] backTexture = null;

    private int width = 0;
    private int height = 0;

    /**
     * This pair is deleted and recreated on every init, sized to the loaded image.
     */
    private int[] outFrameBuffer;
    private int[] outTexture;
    private int outWidth;
    private int outHeight;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    /**
     * Used only by draw. They start with the same coordinates as the plain pair, and
     * setTextureCoords replaces only the texture one.
     */
    private FloatBuffer flippedVertexBuffer;
    private FloatBuffer flippedTextureBuffer;

    /**
     * Created on the first init and reused by later loads.
     */
    private PassthroughFilter filter = null;

    /**
     * An incomplete framebuffer is only logged at DEBUG, and nothing is thrown. The framebuffer is
     * left bound on return.
     */
    private void attachTexture(int fb, int tex) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            logger.log("frame buffer status:" + status, Logger.LogLevel.DEBUG);
        }
    }

    private void createTexture(int width, int height) {
        logger.log("createTexture", Logger.LogLevel.DEBUG);
        // Requires releaseTexture to run first; resize keeps that order.
        if (texture != null || backTexture != null) {
            throw new RuntimeException("texture already created");
        }
        texture = new int[1];
        backTexture = new int[1];
        GlBuffers.allocateTextures(texture, width, height);
        GlBuffers.allocateTextures(backTexture, width, height);
    }

    private void releaseTexture() {
        logger.log("releaseTexture", Logger.LogLevel.DEBUG);
        if (texture != null) {
            GLES20.glDeleteTextures(1, texture, 0);
            texture = null;
        }
        if (backTexture != null) {
            GLES20.glDeleteTextures(1, backTexture, 0);
            backTexture = null;
        }
    }

    private void createFrameBuffer() {
        logger.log("createFrameBuffer", Logger.LogLevel.DEBUG);
        // Only the constructor calls this, so each instance generates its two framebuffers exactly
        // once.
        if (frameBuffer != null || backFrameBuffer != null) {
            throw new RuntimeException("mFrameBuffer already created");
        }
        frameBuffer = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        backFrameBuffer = new int[1];
        GLES20.glGenFramebuffers(1, backFrameBuffer, 0);
    }

    /**
     * Needs both the framebuffers from the constructor and the textures from createTexture.
     */
    private void attachTextures() {
        attachTexture(frameBuffer[0], texture[0]);
        attachTexture(backFrameBuffer[0], backTexture[0]);
    }

    public OffscreenBuffer() {
        createFrameBuffer();
        vertexBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.CUBE_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewinds to zero so GL reads the coordinates from the start.
        vertexBuffer.put(TextureRotationUtils.CUBE_VERTICES).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // setTextureCoords with flipVertical false passes true here, so with NORMAL rotation it
        // recreates these coordinates apart from the crop.
        textureBuffer.put(TextureRotationUtils.createTextureCoords(Rotation.NORMAL, false, true)).position(0);

        flippedVertexBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.CUBE_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedVertexBuffer.put(TextureRotationUtils.CUBE_VERTICES).position(0);
        flippedTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        //flip texture for drawing
        flippedTextureBuffer.put(TextureRotationUtils.createTextureCoords(Rotation.NORMAL, false, true)).position(0);
    }

    /**
     * Re-renders the untouched source into the front texture at buffer size. The default
     * framebuffer is restored, but the viewport is not.
     */
    public void draw() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getFrameBuffer());
        GLES20.glViewport(0, 0, width, height);
        filter.draw(getOutTexture(), flippedVertexBuffer, flippedTextureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * If a pass wrote into the back texture, swap makes that texture the front. If it matches the
     * front, nothing changes, and any other id is logged as an error without a swap.
     */
    public void swapIfResult(int resultTexture) {
        if (resultTexture == backTexture[0]) {
            swap();
        } else if (resultTexture != texture[0]) {
            logger.log("invalid result texture", Logger.LogLevel.ERROR);
        }
    }

    public void init(Context context, int sourceTexture, int w, int h) { // 将纹理绘制到outputSize大小
        // Each load replaces the previous out pair, so only one source image is kept.
        if (outTexture != null) {
            GLES20.glDeleteTextures(1, outTexture, 0);
            outTexture = null;
        }
        if (outFrameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, outFrameBuffer, 0);
            outFrameBuffer = null;
        }

        outWidth = w;
        outHeight = h;
        outFrameBuffer = new int[1];
        GLES20.glGenFramebuffers(1, outFrameBuffer, 0);
        outTexture = new int[1];
        GlBuffers.allocateTextures(outTexture, w, h);
        attachTexture(outFrameBuffer[0], outTexture[0]);

        // The filter is made on the first init, and only its output size changes on later calls.
        if (filter == null) {
            filter = new PassthroughFilter(context);
            filter.init();
        }

        filter.setOutputSize(w, h);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outFrameBuffer[0]);
        GLES20.glViewport(0, 0, w, h);
        // Draws the source into the out texture. The viewport is left at w×h, so the caller has to
        // restore it.
        filter.draw(sourceTexture, vertexBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public boolean resize(final int w, final int h, final boolean forceResize) {
        // A zero dimension returns false without touching any texture; for example, resize(0, 600)
        // changes nothing.
        if (w == 0 || h == 0) {
            return false;
        }
        // The same size without force returns false and keeps both textures with their contents. A
        // return of true means fresh textures, so earlier contents are gone.
        if (width != w || height != h || forceResize) {
            logger.log("resize: w" + w + " h:" + h, Logger.LogLevel.DEBUG);
            releaseTexture();
            createTexture(w, h);
            attachTextures();
            width = w;
            height = h;
            return true;
        }
        return false;
    }

    public void setTextureCoords(Rotation rotation, final boolean flipHorizontal, final boolean flipVertical, RectF cropRect) {
        // The rotation, flips and crop affect only draw's path. getTextureBuffer and init keep the
        // plain coordinates.
        flippedTextureBuffer.put(TextureRotationUtils.createCropTextureCoords(rotation, flipHorizontal, !flipVertical, cropRect)).position(0);
    }

    /**
     * Framebuffers and textures are swapped together, so each framebuffer stays paired with the
     * texture attached to it.
     */
    public void swap() {
        // swap the front and back textures
        final int[] temp = frameBuffer;
        frameBuffer = backFrameBuffer;
        backFrameBuffer = temp;

        final int[] temp2 = texture;
        texture = backTexture;
        backTexture = temp2;
    }

    public int getFrameBuffer() {
        return frameBuffer[0];
    }

    public int getBackFrameBuffer() {
        return backFrameBuffer[0];
    }

    public int getOutTexture() {
        return outTexture[0];
    }

    public int getTexture() {
        return texture[0];
    }

    public int getBackTexture() {
        return backTexture[0];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOutWidth() {
        return outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getTextureBuffer() {
        return textureBuffer;
    }

    /** The crop, rotation and flips that draw() uses, as setTextureCoords set them. */
    public FloatBuffer getFlippedTextureBuffer() {
        return flippedTextureBuffer;
    }
}
