package com.elvavik.camera.preview.core.callback;

import com.elvavik.camera.preview.core.State;
import com.elvavik.camera.preview.gles.EglContext;

/**
 * Hooks for attaching to an EGL context, stopping and releasing.
 */
public interface GlLifecycle {
	void attachSurface(EglContext glContext);

	void release();

	void beforeStop(State oldState);

}
