/*
 * Builds and coordinates the camera preview: a render engine with one texture-modifier processor
 * and a display output, a surface engine that owns the Surface and EGL side, and a
 * CameraSurfaceView whose holder callbacks drive startup. A single EngineCallbacks instance is
 * registered with both engines. It relays frames between them and synchronizes prepare and stop
 * across their threads using wait and notify on dedicated locks. The surface engine is only told
 * that a surface exists once the holder has created it and onResume has cleared paused.
 * Preparation starts with the two engines on separate threads. On an init error with code 1, it
 * switches permanently to single-thread mode and prepares again.
 */
package com.elvavik.camera.preview.core;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.core.egl.EglSurfaceState;
import com.elvavik.camera.preview.core.render.PingPongFrameBuffer;
import com.elvavik.camera.preview.core.render.RenderState;
import com.elvavik.camera.preview.core.callback.FrameListener;
import com.elvavik.camera.preview.core.callback.GlLifecycle;
import com.elvavik.camera.preview.core.callback.MessageListener;
import com.elvavik.camera.preview.core.output.DisplayRenderer;
import com.elvavik.camera.preview.core.output.RenderPipeline;
import com.elvavik.camera.preview.core.output.VideoRecordRenderer;
import com.elvavik.camera.preview.core.processor.FrameProcessor;
import com.elvavik.camera.preview.core.processor.TextureModifier;
import com.elvavik.camera.preview.gles.EglContext;
import com.elvavik.camera.preview.gles.exception.EglRuntimeException;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.Logger.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机预览控制器，管理相机帧从输入、处理到输出的流程，输出目标为Surface
 * <p/>
 * 由SurfaceEngine负责Surface及EGL环境，由RenderEngine负责各处理模块及输出管线，
 * 两者通过{@link EngineCallbacks}协同，Surface的生命周期由{@link SurfaceCallbacks}接收
 */
public class PreviewController {
    private static final String TAG = "c";
    //log输出控制
    private Logger logger = LogcatLogger.getInstance();
    /**
     * Created in onPrepared only when enableEglState is true, and released and nulled in
     * onStateChanged. It is volatile because those callbacks write it while other threads may read
     * it.
     */
    private volatile EglSurfaceState eglState = null;
    //渲染线程控制管理
    private SurfaceEngine surfaceEngine;
    private RenderEngine renderEngine;

    //渲染线程回调集合
    private EngineCallbacks callbacks;
    //录制渲染器
    private VideoRecordRenderer videoRecordRenderer;

    //业务顶层view
    private CameraSurfaceView surfaceView;

    //渲染引擎准备完成后是否创建EGL状态
    private boolean enableEglState = true;
    /**
     * Works with paused, which starts as true, so a surface created before onResume does not start
     * the engine until onResume runs.
     */
    private volatile boolean surfaceCreated = false;
    //界面是否处于暂停状态
    private boolean paused = true;

    //GL生命周期监听
    private FrameData.GLLifecycleListener glLifecycleListener;

    //错误信息回调
    private MessageListener errorListener;

    //画面修改回调
    private TextureModifier textureModifier;

    /**
     * Everything is wired before the threads start, and the view is created last, so holder
     * callbacks find both engines and callbacks in place.
     */
    public PreviewController(Context context, boolean enableEglState, MessageListener listener) {
        errorListener = listener;
        this.enableEglState = enableEglState;
        List<FrameProcessor> processors = createFrameProcessors();
        List<RenderPipeline> outputReceivers = createOutputReceivers();
        renderEngine = new RenderEngine(processors, outputReceivers);
        surfaceEngine = new SurfaceEngine(enableEglState);
        //渲染线程回调集合
        this.callbacks = new EngineCallbacks();
        surfaceEngine.setStateListener(this.callbacks);
        surfaceEngine.setFrameListener(this.callbacks);
        renderEngine.setEngineLifeListener(this.callbacks);
        renderEngine.setErrorCallback(this.callbacks);
        // The listeners are attached in the steps above, before this call starts the engine
        // threads.
        this.callbacks.startRenderThreads();
        // The recording renderer is only built on API 18 and above. Below that,
        // videoRecordRenderer stays null and renderFrameRequest does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                videoRecordRenderer = new VideoRecordRenderer();
                videoRecordRenderer.setPipeline(renderEngine);
                surfaceEngine.addSurfaceTextureListener(videoRecordRenderer);
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
                logger.log("hardcode initialization failure! NoClassDefFoundError mDeviceErrorNotifier：" + errorListener, LogLevel.ERROR);
                if (errorListener != null) {
                    errorListener.onMessage(17, e.toString());
                }
            } catch (Throwable e) {
                e.printStackTrace();
                logger.log("hardcode initialization failure! Throwable", LogLevel.ERROR);
                if (errorListener != null) {
                    errorListener.onMessage(17, e.toString());
                }
            }
        }
        //构造顶层view
        surfaceView = new CameraSurfaceView(context);
        // Holder events set surfaceCreated and may stop the engines; see SurfaceCallbacks.
        surfaceView.getHolder().addCallback(new SurfaceCallbacks());
    }

    /**
     * 设置渲染模块
     *
     * @return 处理模块列表
     */
    private List<FrameProcessor> createFrameProcessors() {
        List<FrameProcessor> processors = new ArrayList<>();
        // Kept in a field so setOnTextureModifierListener can reach this processor later.
        textureModifier = new TextureModifier();
        processors.add(textureModifier);
        return processors;
    }

    /**
     * 设置渲染结果的消费方
     *
     * @return 消费方列表
     */
    private List<RenderPipeline> createOutputReceivers() {
        List<RenderPipeline> outputReceivers = new ArrayList<>();
        outputReceivers.add(new DisplayRenderer());
        return outputReceivers;
    }

    /**
     * 当界面处于显示状态且SurfaceHolder已创建时，才通知SurfaceEngine开始初始化
     */
    private void notifySurfaceCreatedIfReady() {
        logger.log("[Lifecycle] tryNotifySurfaceCreated invoked", LogLevel.DEBUG);
        // Both conditions must hold. Whichever of onResume or surfaceCreated arrives second is the
        // one that passes this check.
        if (!surfaceCreated || paused) {
            logger.log("[Lifecycle] can not notify SurfaceEngine surfaceCreated due to mIsPaused=" + paused + " mSurfaceCreated=" + surfaceCreated, LogLevel.DEBUG);
            return;
        }
        logger.log("[Lifecycle] notify SurfaceEngine surface is created", LogLevel.DEBUG);
        surfaceEngine.onSurfaceCreated(surfaceView.getHolder());
    }

    //渲染结果所在的view
    public View getView() {
        return surfaceView;
    }

    public void setProcessOrientation(int displayOrientation) {
        logger.log("setProcessOrientation", LogLevel.DEBUG);
        surfaceEngine.setOrientation(displayOrientation);
    }

    public void setSurfaceTextureSize(int width, int height) {
        logger.log("setSurfaceTextureSize", LogLevel.DEBUG);
        surfaceEngine.setSurfaceTextureSize(width, height);
    }

    public void initYUV(int width, int height, int format) {
        logger.log("initYUV", LogLevel.DEBUG);
        surfaceEngine.initYuvProcessor(width, height, format);
    }

    public void setValidRect(RectF rectF) {
        logger.log("setValidRect", LogLevel.DEBUG);
        surfaceEngine.setValidRect(rectF);
    }

    public void setCameraHandler(Handler handler) {
        surfaceEngine.setCameraHandler(handler);
    }

    public void setOnFirstFrameRenderListener(FrameCallbacks.FirstFrameRenderListener listener) {
        logger.log("setOnFirstFrameRenderListener", LogLevel.DEBUG);
        surfaceEngine.setFrameRenderedListener(listener);
    }

    public void setFrameDataCallback(FrameCallbacks.FrameDataCallback callback, int width, int height) {
        logger.log("setFrameDataCallback", LogLevel.DEBUG);
        surfaceEngine.setFaceConfig(callback, width, height);
    }

    /**
     * This does nothing when videoRecordRenderer is null, either below API 18 or after a failed
     * init.
     */
    public void renderFrameRequest(PingPongFrameBuffer frameBuffer, int textureId) {
        if (videoRecordRenderer != null) {
            videoRecordRenderer.copyFrame(frameBuffer, textureId);
        }
    }

    public void setOnGLLifeCycleListener(FrameData.GLLifecycleListener glLifecycleListener) {
        logger.log("setOnGLLifeCycleListener", LogLevel.DEBUG);
        this.glLifecycleListener = glLifecycleListener;
    }

    public void setOnSurfaceTextureLifeCycleListener(FrameData.RenderCallback callback) {
        logger.log("setOnSurfaceTextureLifeCycleListener", LogLevel.DEBUG);
        surfaceEngine.addSurfaceTextureListener(callback);
    }

    public void setOnTextureModifierListener(FrameData.TextureModifierHook listener) {
        logger.log("setOnTextureModifierListener", LogLevel.DEBUG);
        // textureModifier is always set by createFrameProcessors during construction, so it is
        // non-null here.
        textureModifier.setListener(listener);
    }

    public void setErrorCallback(MessageListener errorListener) {
        // Replaces the listener given to the constructor for later reports here, and is also
        // handed to the surface engine.
        this.errorListener = errorListener;
        surfaceEngine.setErrorCallback(errorListener);
    }

    public void runOnRenderThread(Runnable runnable) {
        // After a fall back to single-thread mode, onError points the render engine's callback
        // handler at the surface engine's handler, so these runnables run there from then on.
        renderEngine.runOnCallbackThread(runnable);
    }

    public void feedFrame(byte[] data) {
        surfaceEngine.feedYuv(data);
    }

    public void setHint(boolean hint) {
        logger.log("setHint", LogLevel.DEBUG);
        surfaceEngine.setHint(hint);
    }

    public void onResume() {
        logger.log("[Lifecycle] onResume", LogLevel.DEBUG);
        paused = false;
        notifySurfaceCreatedIfReady();
    }

    public void setPreviewSize(int width, int height) {
        logger.log("setPreviewSize", LogLevel.DEBUG);
        surfaceEngine.setPreviewSize(width, height);
    }

    public void onPause() {
        logger.log("[Lifecycle] onPause", LogLevel.DEBUG);
        // paused is set before stopping so that a surfaceDestroyed arriving afterwards does not
        // call stopEngine a second time.
        paused = true;
        // Blocks the caller until beforeStop has stopped the render engine and signalled
        // mReleaseLock.
        callbacks.stopEngine();
    }

    public void onDestroy() {
        logger.log("[Lifecycle] onDestroy", LogLevel.DEBUG);
        // Only the surface engine is destroyed here; its release callback then destroys the render
        // engine.
        callbacks.releaseEngine();
    }

    public void requestRender() {
        surfaceEngine.requestDraw();
    }

    public void resetIsFirstFrame() {
        logger.log("resetIsFirstFrame", LogLevel.DEBUG);
        surfaceEngine.resetFirstFrame();
    }

    /**
     * SurfaceEngine与RenderEngine的生命周期及渲染回调
     */
    private class EngineCallbacks implements GlLifecycle, FrameListener, RenderEngine.EngineLifeListener, RenderEngine.ErrorCallback {

        /**
         * Double-thread mode starts enabled and is turned off for good by an init error with code
         * 1. isScheduled tells attachSurface to prepare again on its own thread after that fall
         * back.
         */
        private volatile boolean isDoubleThreadMode = true;
        private volatile boolean isScheduled = false;
        /**
         * Each lock pairs one waiter with one signaller: stop with onStopped, prepare with
         * onPrepared or onError, and release with beforeStop.
         */
        private final Object mStopLock = new Object();
        private final Object mPrepareLock = new Object();
        private final Object mReleaseLock = new Object();

        /**
         * 启动渲染引擎和Surface引擎
         */
        void startRenderThreads() {
            // The render engine is started before the surface engine.
            renderEngine.start();
            surfaceEngine.start();
        }

        /**
         * 渲染引擎停止前触发，释放EGL状态并通知GL生命周期监听
         */
        @Override
        public void onStateChanged(State stateBeforeChange) {
            logger.log("[Lifecycle] onRenderEngineStopBefore", LogLevel.DEBUG);
            // The EGL state is released before listeners hear onGlStop.
            if (eglState != null) {
                eglState.release();
                eglState = null;
            }
            // onGlStop is sent only if GL had actually been created, so a listener never gets a
            // stop without a start.
            if (stateBeforeChange.equals(State.GL_CREATED)) {
                // The listener is read once into a local, so a concurrent setOnGLLifeCycleListener
                // cannot change it between the null check and the call.
                final FrameData.GLLifecycleListener listener = glLifecycleListener;
                if (listener != null) {
                    listener.onGlStop();
                }
            }
            logger.log("[Lifecycle] onReleaseGLResources success", LogLevel.DEBUG);
        }

        /**
         * 渲染引擎准备完成后触发，创建EGL状态并唤醒等待准备完成的线程
         */
        @Override
        public void onPrepared(EglContext sharedContext) {
            logger.log("onRenderEnginePrepareAfter", LogLevel.DEBUG);
            if (enableEglState) {
                if (eglState != null) {
                    // A non-null state here means an earlier one was not released by
                    // onStateChanged; it is overwritten below.
                    logger.log("has it finished the onRenderEngineStopAfter method??", LogLevel.ERROR);
                }
                eglState = new EglSurfaceState(sharedContext, surfaceEngine.getHandler());
            }
            final FrameData.GLLifecycleListener listener = glLifecycleListener;
            if (listener != null) {
                listener.onGlStart();
            }
            synchronized (mPrepareLock) {
                // Wakes attachSurface, which waits on this lock after posting the prepare.
                mPrepareLock.notifyAll();
            }
        }

        @Override
        public void release() {
            logger.log("onSurfaceEngineDestroy", LogLevel.DEBUG);
            // Runs when the surface engine is being destroyed, so the render engine goes down with
            // it.
            renderEngine.destroy();
        }

        @Override
        public void onFrameResult(int code, RenderState renderState) {
            // Sends the render engine's result for a frame back to the surface engine.
            surfaceEngine.returnFrame(code, renderState);
        }

        void stopEngine() {
            final long stopBegin = System.currentTimeMillis();
            synchronized (mReleaseLock) {
                // The render engine is marked as stopping before the surface engine begins its
                // stop sequence.
                renderEngine.setStopping(true);
                surfaceEngine.stop();
                try {
                    // mReleaseLock is held across surfaceEngine.stop(). If beforeStop runs on
                    // another thread, its notifyAll can only take the lock once this wait releases
                    // it, so the signal is not missed. On interrupt, this logs and returns without
                    // waiting further.
                    mReleaseLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    logger.log("[Lifecycle] stopEngine wait ar release cost time:" + (System.currentTimeMillis() - stopBegin), LogLevel.DEBUG);
                }
            }
        }

        void releaseEngine() {
            surfaceEngine.destroy();
        }

        /**
         * 渲染引擎停止后触发，唤醒等待停止的线程
         */
        @Override
        public void onStopped(State lastState) {
            logger.log("[Lifecycle] onRenderEngineStopAfter", LogLevel.DEBUG);
            synchronized (mStopLock) {
                mStopLock.notifyAll();
            }
        }

        /**
         * SurfaceEngine停止前先停止渲染引擎，完成后唤醒stopEngine中等待的线程
         */
        @Override
        public void beforeStop(State state) {
            logger.log("[Lifecycle] onSurfaceEngineStopBefore", LogLevel.DEBUG);
            final long stopBegin = System.currentTimeMillis();
            synchronized (mStopLock) {
                try {
                    // In double-thread mode the stop is posted and this thread waits for
                    // onStopped. In single-thread mode the render engine is stopped directly on
                    // the current thread.
                    if (isDoubleThreadMode) {
                        renderEngine.stop();
                        mStopLock.wait();
                    } else {
                        renderEngine.stopOnRenderThread();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    logger.log("[Lifecycle] handleStop interrupted!", LogLevel.ERROR);
                } finally {
                    logger.log("[Lifecycle] stop others. cost time:" + (System.currentTimeMillis() - stopBegin), LogLevel.DEBUG);
                    // Runs in finally, so stopEngine's waiter is released even if the wait for
                    // onStopped is interrupted.
                    synchronized (mReleaseLock) {
                        mReleaseLock.notifyAll();
                    }
                }
            }
        }

        @Override
        public void attachSurface(EglContext eglContext) {
            logger.log("onSurfaceEngineEglContextCreated", LogLevel.DEBUG);
            RenderEngine.PrepareParams params = new RenderEngine.PrepareParams();
            params.setSharedContext(eglContext);
            // The render engine receives the shared EGL context and the view's SurfaceHolder as
            // user data.
            params.setUserData(surfaceView.getHolder());
            final long startTime = System.currentTimeMillis();
            // In double-thread mode the prepare is posted and this thread blocks until onPrepared
            // or onError signals mPrepareLock. In single-thread mode it prepares synchronously.
            if (isDoubleThreadMode) {
                synchronized (mPrepareLock) {
                    try {
                        renderEngine.postPrepare(params);
                        mPrepareLock.wait();
                        //双线程初始化失败后改为单线程重新准备
                        if (isScheduled) {
                            surfaceEngine.switchToSingleThread();
                            renderEngine.runPrepare(params);
                            isScheduled = false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        logger.log("render engine prepare interrupted exception!", LogLevel.ERROR);
                    } finally {
                        logger.log("surface prepare wait cost time:" + (System.currentTimeMillis() - startTime), LogLevel.DEBUG);
                    }
                }
            } else {
                //single thread mode
                renderEngine.runPrepare(params);
            }
        }

        /**
         * 按当前线程模式把每帧交给渲染引擎
         */
        @Override
        public void onFrame(RenderState renderState) {
            // Double-thread mode queues the frame for the render thread. Single-thread mode queues
            // it and consumes it at once on the current thread.
            if (isDoubleThreadMode) {
                renderEngine.enqueueFrame(renderState);
            } else {
                renderEngine.enqueueAndConsume(renderState);
            }
        }

        @Override
        public void onError(int error, String message) {
            logger.log("onRenderEngineError!" + error, LogLevel.ERROR);
            switch (error) {
                // Code 1 is an init failure. Any other code is only logged.
                case 1://初始化失败
                    logger.log("onRenderEngineError mIsDoubleThreadMode:" + isDoubleThreadMode, LogLevel.ERROR);
                    if (isDoubleThreadMode) {
                        //降级为单线程模式
                        renderEngine.setCallbackHandler(surfaceEngine.getHandler());
                        isDoubleThreadMode = false;
                        // isScheduled is set before the notify, so attachSurface sees it as soon
                        // as it wakes.
                        isScheduled = true;
                        synchronized (mPrepareLock) {
                            mPrepareLock.notify();
                        }
                        if (errorListener != null) {
                            // Code 18 reports the fall back to single-thread mode.
                            errorListener.onMessage(18, message);
                        }
                    } else {
                        // A second init failure, already in single-thread mode, has no further
                        // fall back and is thrown.
                        throw new EglRuntimeException("single thread mode init error! " + message);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles SurfaceHolder callbacks.
     */
    private class SurfaceCallbacks implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
            logger.log("[Lifecycle] surfaceChanged", LogLevel.DEBUG);
            surfaceEngine.onSurfaceChanged(sh, format, width, height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder sh) {
            logger.log("[Lifecycle] surfaceCreated", LogLevel.DEBUG);
            // Startup continues only if onResume has already cleared paused.
            surfaceCreated = true;
            notifySurfaceCreatedIfReady();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder sh) {
            logger.log("[Lifecycle] surfaceDestroyed", LogLevel.DEBUG);
            surfaceCreated = false;
            // When paused is true, onPause has already stopped the engines, so only a surface lost
            // while resumed triggers a stop here.
            if (!paused) {
                logger.log("[Lifecycle] surfaceDestroyed mIsPaused is false, try stopEngine", LogLevel.DEBUG);
                callbacks.stopEngine();
            }
        }
    }
}
