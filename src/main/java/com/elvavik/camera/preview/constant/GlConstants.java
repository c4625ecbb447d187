package com.elvavik.camera.preview.constant;

import android.opengl.Matrix;

import com.elvavik.camera.preview.util.GlBuffers;

import java.nio.FloatBuffer;

/**
 * Geometry and matrices for GlProgram.draw. Vertices are a full-screen triangle strip of (x, y)
 * pairs with matching texture coordinates. The render thread (SurfaceEngine) and the control
 * thread (RenderEngine) get buffers of their own. Matrices are column-major 4x4: the ones passed as
 * the vertex matrix turn about the clip-space origin, the ones passed as the texture matrix about
 * the texture centre.
 */
public final class GlConstants {
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public static final FloatBuffer VERTEX_BUFFER = GlBuffers.toFloatBuffer(QUAD);
    public static final FloatBuffer TEXTURE_BUFFER = GlBuffers.toFloatBuffer(QUAD_TEXTURE);
    public static final FloatBuffer VERTEX_COORDS = GlBuffers.toFloatBuffer(QUAD);
    public static final FloatBuffer VERTICES = GlBuffers.toFloatBuffer(QUAD);
    public static final FloatBuffer TEXTURE_COORDS = GlBuffers.toFloatBuffer(QUAD_TEXTURE);

    public static final float[] TEXTURE_MATRIX = rotation(0, 0f);
    public static final float[] VERTEX_MATRIX = rotation(0, 0f);
    public static final float[] SCREEN_MATRIX = rotation(0, 0f);
    public static final float[] OUTPUT_MATRIX = rotation(0, 0f);
    public static final float[] OUTPUT_TEX_MATRIX = rotation(0, 0f);
    public static final float[] FRAMEBUFFER_MVP_MATRIX = rotation(0, 0f);
    /** Mirrors left and right. */
    public static final float[] FLIP_TEXTURE_MATRIX = scale(-1f, 1f, 0f);
    /** Turns a top-down uploaded bitmap upright. */
    public static final float[] WATERMARK_MVP_MATRIX = scale(1f, -1f, 0.5f);

    /** Turns the camera image by the process orientation (vertex matrix). */
    public static final float[] TEXCOORDS_ROT0 = rotation(0, 0f);
    public static final float[] TEXCOORDS_ROT90 = rotation(90, 0f);
    public static final float[] TEXCOORDS_ROT180 = rotation(180, 0f);
    public static final float[] TEXCOORDS_ROT270 = rotation(270, 0f);

    /** Turns the processed frame back for the portrait screen (texture matrix); 90 is upright. */
    public static final float[] TRANSFORM_ROT0 = rotation(-90, 0.5f);
    public static final float[] TRANSFORM_ROT90 = rotation(0, 0.5f);
    public static final float[] TRANSFORM_ROT180 = rotation(90, 0.5f);
    public static final float[] TRANSFORM_ROT270 = rotation(180, 0.5f);

    /** Texture matrices for 0, 90, 180 and 270 degrees. */
    public static final float[][] ROTATION_MVP_MATRICES = {
            rotation(0, 0.5f), rotation(90, 0.5f), rotation(180, 0.5f), rotation(270, 0.5f)};

    private GlConstants() {
    }

    private static float[] rotation(int degrees, float center) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, center, center, 0f);
        Matrix.rotateM(m, 0, degrees, 0f, 0f, 1f);
        Matrix.translateM(m, 0, -center, -center, 0f);
        return m;
    }

    private static float[] scale(float x, float y, float center) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, center, center, 0f);
        Matrix.scaleM(m, 0, x, y, 1f);
        Matrix.translateM(m, 0, -center, -center, 0f);
        return m;
    }
}
