/*
 * Groups the state for one render target: the framebuffer passed in, dirty and ready flags, and a
 * frame slot, layout and capture callback created with it.
 */
package com.elvavik.camera.preview.core.render;

import com.elvavik.camera.preview.core.FrameData;

public class RenderState {
    public final SingleFrameBuffer buffer;
    public boolean dirty;
    public boolean ready;
    public final FrameData.FrameSlot frameInfo = new FrameData.FrameSlot();
    public final PreviewLayout layout = new PreviewLayout();
    public final CaptureCallback captureRequest = new CaptureCallback();

    public RenderState(SingleFrameBuffer buffer) {
        this.buffer = buffer;
    }
}
