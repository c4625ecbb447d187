package com.elvavik.opengl.tune;

import com.elvavik.opengl.render.OffscreenBuffer;

import java.nio.FloatBuffer;

/**
 * What ImageRenderer hands the GL work of one image to. Every method but setMatrix runs on the GL
 * thread.
 */
public interface BaseRenderer {

    /** A new GL context was created: programs and textures of the old one are gone. */
    void reinit();

    /** The surface size, the area the picture is shown in. */
    void setViewport(int width, int height);

    /** The size of the loaded image. */
    void onSizeChanged(int width, int height);

    /**
     * Draws the image held in buffer: the result stays in the buffer's front framebuffer, and is
     * shown on the surface through the given screen quad.
     */
    void onDraw(OffscreenBuffer buffer, FloatBuffer vertexBuffer, FloatBuffer textureBuffer);

    /** The zoom and pan of the view, a 4x4 column-major matrix; any thread. */
    void setMatrix(float[] matrix);
}
