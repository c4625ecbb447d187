package com.elvavik.camera.preview.core.processor;

import com.elvavik.camera.preview.core.FrameData;
import com.elvavik.camera.preview.core.RenderEngine;
import com.elvavik.camera.preview.core.render.PreviewLayout;

/**
 * Hands each frame to the listener that runs the processing stages on its ping-pong buffer.
 */
public class TextureModifier implements FrameProcessor {
    private volatile FrameData.TextureModifierHook listener;

    public void setListener(FrameData.TextureModifierHook listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawTexture(RenderEngine engine, PreviewLayout layout, FrameData.FrameSlot slot) {
        FrameData.TextureModifierHook hook = listener;
        if (hook != null) {
            hook.onRenderFrame(slot);
        }
    }
}
