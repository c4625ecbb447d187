package com.elvavik.camera.preview.gles;

import android.opengl.EGLContext;

/**
 * The EGL context of an EglCore, handed to another EglCore so that the two share textures.
 */
public class EglContext {
    private final EGLContext context;

    EglContext(EGLContext context) {
        this.context = context;
    }

    EGLContext getContext() {
        return context;
    }
}
