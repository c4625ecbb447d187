package com.elvavik.opengl;

/**
 * Full-screen quad in the corner order of TextureRotationUtils.CUBE_VERTICES (bottom-left,
 * bottom-right, top-left, top-right), three floats per vertex, for DRAW_INDICES.
 */
public class Coordinates {
    public static final float[] vertices = {
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
    };
}
