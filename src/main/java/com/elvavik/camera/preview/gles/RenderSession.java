package com.elvavik.camera.preview.gles;

/**
 * An EGL surface that GL draws into on the thread that made it current.
 */
public interface RenderSession {
    boolean makeCurrent();

    void swapBuffers();

    void release();
}
