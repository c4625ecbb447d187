package com.elvavik.camera.preview.core;

import android.graphics.SurfaceTexture;

import com.elvavik.camera.preview.core.render.FrameResult;
import com.elvavik.camera.preview.core.render.PingPongFrameBuffer;

/**
 * Per-frame data on its way through the render engine, and the listeners of the GL side.
 */
public class FrameData {

    /**
     * The GL context of the render engine was created (onGlStart) or is about to go (onGlStop).
     * Both run on the render thread with the context current.
     */
    public interface GLLifecycleListener {
        void onGlStart();

        void onGlStop();
    }

    /**
     * The camera SurfaceTexture was created or is about to be released.
     */
    public interface RenderCallback {
        void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);

        void onSurfaceTextureDestroyed();
    }

    /**
     * Runs the processing stages on the frame's ping-pong buffer.
     */
    public interface TextureModifierHook {
        void onRenderFrame(FrameSlot slot);
    }

    public static class FrameSlot {
        public PingPongFrameBuffer frameBuffer;
        public FrameResult result;
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
        public int faceCount;
        public int detectFlags;
        public int orientation;
    }
}
