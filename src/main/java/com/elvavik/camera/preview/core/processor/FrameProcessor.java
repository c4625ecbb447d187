package com.elvavik.camera.preview.core.processor;

import com.elvavik.camera.preview.core.FrameData;
import com.elvavik.camera.preview.core.RenderEngine;
import com.elvavik.camera.preview.core.render.PreviewLayout;

/**
 * A processing step the render engine runs on each frame, on its GL thread.
 */
public interface FrameProcessor {
    void onDrawTexture(RenderEngine engine, PreviewLayout layout, FrameData.FrameSlot slot);
}
