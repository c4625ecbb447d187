/*
 * Owns four texture and framebuffer pairs at the output size and runs the passes through them on
 * each call. setOutputSize only records the size, and the next process or processSingle allocates
 * or reallocates the pairs. The mean lands in textures[0], the squared difference in textures[1]
 * and its mean in textures[2], and the smoothing pass reads the source with textures[0] and
 * textures[2] into the caller's framebuffer or framebuffers[3]. destroy releases the passes and
 * the pairs.
 */
package com.elvavik.camera.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.elvavik.camera.filter.utils.Rotation;
import com.elvavik.camera.filter.utils.TextureRotationUtils;
import com.elvavik.camera.preview.util.GlBuffers;

import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Skin beauty in four passes at the output size: the mean of the source (box blur), its squared
 * difference from the mean, the mean of that (the local variance), and SkinSmoothFilter, which
 * pulls smooth skin areas toward the mean by the halftone scale (the beauty strength).
 */
public class MultiPassFilter {
    private final BoxBlurFilter meanFilter;
    private final VarianceFilter varianceFilter;
    private final BoxBlurFilter varianceMeanFilter;
    private final SkinSmoothFilter smoothFilter;
    private final FloatBuffer vertexBuffer = GlBuffers.toFloatBuffer(TextureRotationUtils.CUBE_VERTICES);
    private final FloatBuffer textureBuffer;

    /** mean, variance, variance mean, single output. */
    private final int[] textures = new int[4];
    /**
     * ensureBuffers attaches textures[i] to framebuffers[i], and runPasses depends on that
     * pairing.
     */
    private final int[] framebuffers = new int[4];
    private int width;
    private int height;
    /**
     * Size the pairs were last made for, where 0 by 0 means none; if setOutputSize was never
     * called, width and height are also 0, match it, and nothing is allocated.
     */
    private int allocatedWidth;
    private int allocatedHeight;

    /**
     * flip turns the image upside down on its way through.
     */
    public MultiPassFilter(Context context, boolean flip) {
        meanFilter = new BoxBlurFilter(context);
        varianceFilter = new VarianceFilter(context);
        varianceMeanFilter = new BoxBlurFilter(context);
        smoothFilter = new SkinSmoothFilter(context);
        textureBuffer = GlBuffers.toFloatBuffer(TextureRotationUtils.createTextureCoords(Rotation.NORMAL, false, !flip));
    }

    public void init() {
        meanFilter.init();
        varianceFilter.init();
        varianceMeanFilter.init();
        smoothFilter.init();
    }

    /**
     * Only the last pass takes the strength; the statistics passes are unchanged by it.
     */
    public void setHalftoneScale(float scale) {
        smoothFilter.setBlurAlpha(scale);
    }

    /**
     * The new size reaches the textures only at the next process call, which reallocates them in
     * ensureBuffers.
     */
    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
        meanFilter.setOutputSize(width, height);
        varianceFilter.setOutputSize(width, height);
        varianceMeanFilter.setOutputSize(width, height);
        smoothFilter.setOutputSize(width, height);
    }

    public void setInputSize(int width, int height) {
        meanFilter.setInputSize(width, height);
        varianceFilter.setInputSize(width, height);
        varianceMeanFilter.setInputSize(width, height);
        smoothFilter.setInputSize(width, height);
    }

    /**
     * Reads tex0 and writes the result through fbo1, whose texture tex1 is returned.
     */
    public int process(int fbo0, int fbo1, int tex0, int tex1) {
        // The caller must pass tex1 as fbo1's colour attachment, since the result is drawn into
        // fbo1 but tex1 is what is returned.
        ensureBuffers();
        runPasses(tex0, fbo1);
        return tex1;
    }

    /**
     * Writes the result into a texture of this filter, valid until destroy, and returns it.
     */
    public int processSingle(int texture) {
        ensureBuffers();
        // A later call at a new output size deletes this texture in ensureBuffers, so an id
        // returned earlier is then stale as well.
        runPasses(texture, framebuffers[3]);
        return textures[3];
    }

    public void destroy() {
        meanFilter.destroy();
        varianceFilter.destroy();
        varianceMeanFilter.destroy();
        smoothFilter.destroy();
        release();
    }

    private void runPasses(int source, int targetFramebuffer) {
        // One viewport serves every pass because all intermediate textures share the output size.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        meanFilter.draw(source, vertexBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[1]);
        // This pass needs the mean written just before into textures[0], so the passes must run in
        // this order.
        varianceFilter.drawWithMean(source, textures[0], vertexBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[2]);
        varianceMeanFilter.draw(textures[1], vertexBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer);
        // The final pass reads the source, the mean and the mean variance; textures[1] is only an
        // input to the previous pass.
        smoothFilter.drawWithTextures(source, textures[0], textures[2], vertexBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void ensureBuffers() {
        if (allocatedWidth == width && allocatedHeight == height) {
            return;
        }
        // Old pairs are deleted first so that a resize does not leave them allocated.
        release();
        GlBuffers.allocateTextures(textures, width, height);
        GLES20.glGenFramebuffers(framebuffers.length, framebuffers, 0);
        for (int i = 0; i < framebuffers.length; i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[i], 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        allocatedWidth = width;
        allocatedHeight = height;
    }

    private void release() {
        if (framebuffers[0] != 0) {
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            GLES20.glDeleteTextures(textures.length, textures, 0);
        }
        Arrays.fill(framebuffers, 0);
        Arrays.fill(textures, 0);
        // Zeroing the size makes the next ensureBuffers allocate afresh, unless width and height
        // are 0 too.
        allocatedWidth = 0;
        allocatedHeight = 0;
    }

    /**
     * Squared difference between the source and its mean (unit 1), scaled so that skin noise
     * stays low and edges reach 1.
     */
    private static class VarianceFilter extends PassthroughFilter {
        /**
         * meanTexture is set by drawWithMean just before draw and read by bindInputTexture during
         * it, so this pass must be drawn through drawWithMean.
         */
        private int meanTextureLocation = -1;
        private int meanTexture;

        VarianceFilter(Context context) {
            super(context);
        }

        void drawWithMean(int texture, int meanTexture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
            this.meanTexture = meanTexture;
            draw(texture, vertexBuffer, textureBuffer);
        }

        @Override
        protected void onProgramLinked(int program) {
            super.onProgramLinked(program);
            meanTextureLocation = GLES20.glGetUniformLocation(programId, "meanTexture");
        }

        @Override
        protected void bindInputTexture(int inputTexture) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meanTexture);
            // The mean goes on unit 1 and the sampler is told that unit; the input texture is left
            // to the base class.
            GLES20.glUniform1i(meanTextureLocation, 1);
            super.bindInputTexture(inputTexture);
        }

        @Override
        public String getFragmentShader() {
            // The 7.07 factor squares to about 50: a channel difference of 0.02 gives 0.02, while
            // 0.142 or more saturates at 1.
            return "precision highp float;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform sampler2D srcTexture;\n" +
                    "uniform sampler2D meanTexture;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    vec3 diff = (texture2D(srcTexture, textureCoordinate).rgb - texture2D(meanTexture, textureCoordinate).rgb) * 7.07;\n" +
                    "    gl_FragColor = vec4(min(diff * diff, 1.0), 1.0);\n" +
                    "}";
        }
    }
}
