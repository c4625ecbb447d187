/*
 * Declares the operations a preview engine exposes: creating a render session on a shared EGL core
 * with a handler and size, setting render and view sizes, configuring outgoing frame data,
 * attaching orientation, finish and error listeners, mirroring, feeding frame bytes, stepping and
 * stopping rendering, and reporting results.
 */
package com.elvavik.camera.preview.core;

import android.os.Handler;

import com.elvavik.camera.preview.core.render.FrameResult;
import com.elvavik.camera.preview.core.callback.ErrorListener;
import com.elvavik.camera.preview.core.callback.Finishable;
import com.elvavik.camera.preview.core.callback.OrientationProvider;
import com.elvavik.camera.preview.gles.EglCore;
import com.elvavik.camera.preview.gles.RenderSession;
import com.elvavik.camera.preview.util.Size;

/**
 * 预览引擎接口
 */
public interface PreviewEngine {
    public void release();

    RenderSession createRenderSession(EglCore sharedContext, Handler handler, int width, int height);

    void setRenderSize(int width, int height);

    /**
     * 设置外发数据配置
     *
     * @param callback 数据回调接口
     * @param config   发送数据的配置
     */
    void configureOutput(FrameCallbacks.FrameDataCallback callback, FrameCallbacks.FrameConfig config, Size viewSize, boolean stopping, boolean hint, int correctedOrientation, int orientation);

    void setOrientationProvider(OrientationProvider provider);

    void setFinishListener(Finishable finishListener);

    void setErrorListener(ErrorListener errorListener);

    void setMirror(boolean mirror);

    void feedData(byte[] data);

    /**
     * Takes the Y plane and the UV data as two separate arrays, unlike feedData, which takes a
     * single array.
     */
    void feedPlanes(byte[] y, byte[] uv);

    void processNextFrame();

    /**
     * The view size is set separately from the render size; each has its own getter below.
     */
    void setViewSize(int width, int height);

    void stopRender();

    /**
     * Returns a FrameResult to the caller.
     */
    FrameResult takeResult();

    void stop();

    Size getViewSize();

    Size getRenderSize();

    boolean isMirror();
}
