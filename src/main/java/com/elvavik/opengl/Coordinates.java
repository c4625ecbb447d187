package com.elvavik.opengl;

import com.elvavik.camera.filter.utils.TextureRotationUtils;

/**
 * Full-screen quad of TextureRotationUtils.CUBE_VERTICES (bottom-left, bottom-right, top-left,
 * top-right), three floats per vertex, for DRAW_INDICES.
 */
public class Coordinates {
    public static final float[] vertices = TextureRotationUtils.CUBE_VERTICES;
}
