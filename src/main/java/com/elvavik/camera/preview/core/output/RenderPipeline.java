/*
 * Abstract contract for an output stage. prepare binds an EGL surface, render draws one frame's
 * texture and reports success, and pause and releaseGlResources tear the stage down.
 */
package com.elvavik.camera.preview.core.output;

import com.elvavik.camera.preview.core.FrameData;
import com.elvavik.camera.preview.core.RenderEngine;
import com.elvavik.camera.preview.core.render.PreviewLayout;
import com.elvavik.camera.preview.gles.EglCore;

public abstract class RenderPipeline {

    public abstract void releaseGlResources();

    public abstract boolean render(RenderEngine engine,
                                   PreviewLayout layout, FrameData.FrameSlot frame, int texture);

    public abstract void prepare(EglCore eglCore, Object surface);

    public abstract void pause();
}
