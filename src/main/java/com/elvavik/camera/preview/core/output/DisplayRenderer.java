/*
 * Draws a texture onto an on-screen EGL window surface as one RenderPipeline stage. prepare
 * creates the window surface from the given surface object and makes it current, and render needs
 * that to have happened because it dereferences the surface. render then draws the texture with
 * the engine's output program, using the layout's viewport and transform, and swaps buffers. pause
 * detaches the surface and releaseGlResources releases it. Each clears the field, so whichever
 * runs second does nothing.
 */
package com.elvavik.camera.preview.core.output;

import android.opengl.GLES20;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.constant.GlConstants;
import com.elvavik.camera.preview.core.FrameData;
import com.elvavik.camera.preview.core.RenderEngine;
import com.elvavik.camera.preview.core.render.PreviewLayout;
import com.elvavik.camera.preview.gles.EglCore;
import com.elvavik.camera.preview.gles.EglWindowSurface;
import com.elvavik.camera.preview.gles.GlProgram;
import com.elvavik.library.log.Logger;

public class DisplayRenderer extends RenderPipeline {

    private static final String TAG = "c";

    private Logger logger = LogcatLogger.getInstance();

    private EglWindowSurface windowSurface;

    /**
     * A reused one-element array lets render hand the texture to GlProgram.draw without allocating
     * on every frame.
     */
    private int[] textureIds = new int[1];

    @Override
    public void prepare(EglCore eglCore, Object surface) {
        logger.log("onPrepare", Logger.LogLevel.DEBUG);

        windowSurface = new EglWindowSurface(eglCore, surface, false);
        logger.log("[EGLLifecycle] Surface mDisplaySurface create:" + windowSurface, Logger.LogLevel.DEBUG);

        windowSurface.makeCurrent();
    }

    @Override
    public boolean render(RenderEngine engine, PreviewLayout layout,
                          FrameData.FrameSlot frame, int texture) {

        // If the window surface cannot be made current, the frame fails and render returns false.
        if (!windowSurface.makeCurrent()) {
            logger.log("onOutputTexture makeCurrent failed!", Logger.LogLevel.DEBUG);
            return false;
        }

        // Binding framebuffer 0 targets the window surface instead of any offscreen framebuffer
        // that is still bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        layout.getVertexRect().apply();

        GlProgram p = engine.getPrograms().getOutputProgram();

        float[] matrix = layout.getTransformMatrix();

        textureIds[0] = texture;

        // The fifth argument 0 draws into the default framebuffer, and the layout's transform is
        // the final matrix.
        p.draw(GlConstants.VERTICES,
                GlConstants.TEXTURE_COORDS, textureIds,
                GLES20.GL_TEXTURE_2D, 0, GlConstants.TEXTURE_MATRIX, matrix);

        // Swapping presents the drawn frame on the window surface.
        windowSurface.swapBuffers();

        return true;
    }

    @Override
    public void pause() {
        if (windowSurface != null) {
            windowSurface.detach();
            windowSurface = null;
        }
    }

    @Override
    public void releaseGlResources() {
        logger.log("onReleaseGlResources", Logger.LogLevel.DEBUG);

        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
    }

}
