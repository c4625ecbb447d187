/*
 * Runs a camera preview render loop on its own handler thread: the camera writes into a
 * SurfaceTexture bound to an external OES texture, and each draw request copies that image into
 * one of two pooled frame buffers, hands it to the frame processor, and then passes it to the
 * frame listener. Public setters post their changes to the render thread, and messages 1, 2, 3 and
 * 6 prepare GL, draw, stop and quit there. Calls go start, then surface-created and preview size
 * in either order to prepare GL, then draw requests, then stop and destroy. Frames leave
 * produceQueue in drawFrame and come back through returnFrame, while finish ends each draw and
 * re-issues a draw that arrived meanwhile. A failing image reader source is replaced by the YUV
 * processor in rebuildPipeline.
 */
package com.elvavik.camera.preview.core;

import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.SurfaceHolder;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.constant.GlConstants;
import com.elvavik.camera.preview.util.GlBuffers;
import com.elvavik.camera.preview.util.Size;
import com.elvavik.camera.preview.core.callback.ErrorListener;
import com.elvavik.camera.preview.core.callback.Finishable;
import com.elvavik.camera.preview.core.callback.FrameListener;
import com.elvavik.camera.preview.core.callback.GlLifecycle;
import com.elvavik.camera.preview.core.callback.MessageListener;
import com.elvavik.camera.preview.core.callback.OrientationProvider;
import com.elvavik.camera.preview.core.render.CaptureCallback;
import com.elvavik.camera.preview.core.render.FrameResult;
import com.elvavik.camera.preview.core.render.PreviewLayout;
import com.elvavik.camera.preview.core.render.RenderState;
import com.elvavik.camera.preview.core.render.SingleFrameBuffer;
import com.elvavik.camera.preview.core.render.SyncLock;
import com.elvavik.camera.preview.gles.EglCore;
import com.elvavik.camera.preview.gles.GlProgram;
import com.elvavik.camera.preview.gles.RenderSession;
import com.elvavik.library.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Serves as the processor's OrientationProvider, Finishable and ErrorListener, so the processor
 * calls back into getOrientation, finish and onError.
 */
public class SurfaceEngine implements OrientationProvider, Finishable, ErrorListener {

    private static final String TAG = "j";
    private FrameCallbacks.FirstFrameRenderListener frameRenderedListener;
    private Handler cameraHandler, renderHandler;
    private HandlerThread renderThread;
    private EglCore eglCore;
    private RenderSession windowSurface;
    /**
     * Has two parties, the render thread and the camera thread; both wait on it so
     * initSurfaceTexture cannot go on before the camera thread has built the SurfaceTexture.
     */
    private CyclicBarrier surfaceBarrier;
    private FrameCallbacks.FrameDataCallback faceConfigListener;
    private GlPrograms outputPrograms;
    private FrameListener frameReturnCallback;
    private MessageListener errorCallback;
    private GlLifecycle stateListener;
    private Logger logger;
    private final PreviewLayout renderParams;
    /**
     * Sets how many RenderState frames each GL setup creates and the capacity of produceQueue;
     * with 2, one frame can be out with the listener while the next is drawn.
     */
    private final int maxFrames;
    private int viewWidth;
    private int viewHeight;
    private SingleFrameBuffer yuvFrameBuffer;
    private GlProgram textureDrawer;
    /**
     * Volatile because before Lollipop it is written on the camera thread and read on the render
     * thread.
     */
    private volatile SurfaceTexture cameraSurfaceTexture;
    private int[] textureIds;
    private float[] transformMatrix;
    private RenderState currentFrame;
    private PreviewEngine processor;
    /**
     * Holds the frames that are free for drawing: drawFrame takes from it, and returnFrame and the
     * zero-width path in drawFrame put frames back.
     */
    private ArrayBlockingQueue<RenderState> produceQueue;
    private FrameCallbacks.FrameConfig paramsHolder;
    private volatile FrameResult faceResult;
    /**
     * Keeps every frame made by handlePrepareGL, queued or held by the listener, so handleStop can
     * release all their buffers.
     */
    private List<RenderState> pendingFrames;
    /**
     * frameDrawn stays true from a normal draw until finish; a draw request that arrives meanwhile
     * only sets pendingDraw, and finish re-issues it.
     */
    private boolean usesImageReader, yuvEnabled, sizeChanged, frameDrawn, pendingDraw;
    private volatile boolean surfaceCreated;
    private boolean glPrepared, sizeReady;
    private final CaptureCallback captureRequest;
    private final List<FrameData.RenderCallback> surfaceTextureListeners;
    /**
     * firstFrame marks the next packed frame dirty; stopping is set by stop() on the caller's
     * thread so render-thread work returns early before message 3 is handled.
     */
    private volatile boolean firstFrame, stopping;
    private volatile State state;
    private final Object lock;
    private boolean singleThread;

    /**
     * Builds the processor at once through init, so processor setters such as setFaceConfig work
     * before start; the render thread only exists after start.
     */
    public SurfaceEngine(boolean useImageReader) {
        this.logger = LogcatLogger.getInstance();
        this.renderParams = new PreviewLayout();
        this.maxFrames = 2;
        this.faceConfigListener = null;
        this.paramsHolder = new FrameCallbacks.FrameConfig();
        this.yuvEnabled = false;
        this.transformMatrix = new float[16];
        this.sizeChanged = false;
        this.captureRequest = new CaptureCallback();
        this.pendingFrames = new LinkedList();
        this.state = State.THREAD_QUITED;
        this.lock = new Object();
        this.surfaceCreated = false;
        this.glPrepared = false;
        this.sizeReady = false;
        this.surfaceTextureListeners = new ArrayList();
        this.firstFrame = false;
        this.stopping = false;
        this.init(useImageReader);
    }

    /**
     * Draws the camera's external OES texture into the given buffer's framebuffer, with the crop
     * coordinates from params.
     */
    private SingleFrameBuffer drawToFrameBuffer(PreviewLayout params, int[] pixels, SingleFrameBuffer buffer, float[] transformMatrix) {
        // In the only caller, params is renderParams itself, so the draw rect and the texture
        // coordinates come from the same layout.
        this.renderParams.getDrawRect().apply();
        this.textureDrawer.draw(GlConstants.VERTEX_BUFFER, GlConstants.TEXTURE_BUFFER, pixels, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, buffer.getFrameBuffer(), params.getTextureCoords(), transformMatrix);
        return buffer;
    }

    /**
     * Drops the message when there is no render thread, that is before start or after
     * handleDestroy.
     */
    private void sendMessage(Message msg) {
        if(this.renderHandler != null) {
            this.renderHandler.sendMessage(msg);
        }

    }

    /**
     * Copies the drawn buffer's 2D texture into yuvFrameBuffer. It is only used when
     * usesImageReader is false, which is the only case where yuvFrameBuffer and outputPrograms
     * are created.
     */
    private void drawOutputFrame(SingleFrameBuffer buffer) {
        this.outputPrograms.getTextureProgram().draw(GlConstants.VERTEX_BUFFER, GlConstants.TEXTURE_BUFFER, new int[]{buffer.getTexture()}, GLES20.GL_TEXTURE_2D, this.yuvFrameBuffer.getFrameBuffer(), GlConstants.OUTPUT_MATRIX, GlConstants.OUTPUT_TEX_MATRIX);
    }

    /**
     * Fires the first-frame callback at most once per dirty frame: dirty is cleared before the
     * callback is posted, so a frame returned twice reports once.
     */
    private void notifyFirstFrame(final RenderState frameInfo) {
        if(frameInfo.dirty) {
            frameInfo.dirty = false;
            this.post(new Runnable() {
                @Override
                public void run() {
                    SurfaceEngine.this.logger.log("onFirstFrameRendered", Logger.LogLevel.DEBUG);
                    if(SurfaceEngine.this.frameRenderedListener != null) {
                        SurfaceEngine.this.frameRenderedListener.onFirstFrameRendered();
                    }

                }
            });
        }

    }

    /**
     * Draws the external texture straight to framebuffer 0, the current window surface, over the
     * given size; drawFrame passes the image reader's size here.
     */
    private void drawViewport(int[] pixels, float[] transformMatrix, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.textureDrawer.draw(GlConstants.VERTEX_BUFFER, GlConstants.TEXTURE_BUFFER, pixels, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, GlConstants.SCREEN_MATRIX, transformMatrix);
    }

    /**
     * Message.obtain reuses pooled messages; only what is set, which RenderHandler switches on.
     */
    private Message obtainMessage(int what) {
        Message message = Message.obtain();
        message.what = what;
        return message;
    }

    /**
     * Picks the frame source: an ImageFrameSource that reports failures through onError, or a
     * PreviewFrameProcessor fed by feedYuv. Both report back through finish and getOrientation.
     */
    private void init(boolean useImageReader) {
        this.usesImageReader = useImageReader;
        this.surfaceBarrier = new CyclicBarrier(2);
        if(useImageReader) {
            this.processor = new ImageFrameSource();
            this.processor.setErrorListener(this);
        } else {
            this.processor = new PreviewFrameProcessor();
        }

        this.processor.setFinishListener(this);
        this.processor.setOrientationProvider(this);
        // The queue starts empty; handlePrepareGL fills it with frames once GL exists.
        this.produceQueue = new ArrayBlockingQueue(this.maxFrames);
    }

    /**
     * Replaces the image reader source with a PreviewFrameProcessor and carries over its sizes and
     * mirror flag. It holds lock so feedYuv never reaches a processor that is being swapped. It runs
     * on the render thread: onError comes from the reader's callback there, and rebuild() posts it.
     */
    private void rebuildPipeline() {
        synchronized(this.lock) {
            // The EglCore is kept, so the new session is made on the same context that owns the
            // existing textures and frame buffers.
            this.windowSurface.release();
            Size renderSize = this.processor.getRenderSize();
            Size viewSize = this.processor.getViewSize();
            boolean mirror = this.processor.isMirror();
            this.processor = new PreviewFrameProcessor();
            this.processor.setRenderSize(renderSize.width, renderSize.height);
            this.processor.setViewSize(viewSize.width, viewSize.height);
            this.processor.setMirror(mirror);
            this.processor.configureOutput(this.faceConfigListener, this.paramsHolder, this.renderParams.getViewSize(), this.stopping, this.renderParams.isHint(), this.renderParams.getCorrectedOrientation(), this.renderParams.getOrientation());
            this.processor.setFinishListener(this);
            this.processor.setOrientationProvider(this);
            this.processor.stopRender();
            this.windowSurface = this.processor.createRenderSession(this.eglCore, this.getHandler(), this.viewWidth, this.viewHeight);
            this.windowSurface.makeCurrent();
            this.outputPrograms = new GlPrograms();
            this.outputPrograms.initPrograms();
            this.yuvFrameBuffer = new SingleFrameBuffer(this.renderParams.getRawOrientation());
            // From here on drawFrame takes the drawOutputFrame path with the outputPrograms and
            // yuvFrameBuffer created above.
            this.usesImageReader = false;
        }

    }

    /**
     * Runs on the render thread for message 3. It moves state back to THREAD_RUNNING so a later
     * surface-created and preview size can prepare GL again, and it releases GL resources only if
     * GL had been created. For example, a stop before the surface existed leaves the state at
     * THREAD_RUNNING and skips every release.
     */
    private void handleStop() {
        this.logger.log("[Lifecycle] handleStop", Logger.LogLevel.DEBUG);
        if(!this.state.equals(State.GL_CREATED)) {
            this.logger.log("the curr state is " + this.state.getName() + ", try stop error!", Logger.LogLevel.ERROR);
        }

        State oldState = this.state;
        this.state = State.THREAD_RUNNING;
        this.stopping = false;
        this.sizeChanged = false;
        if(this.stateListener != null) {
            this.stateListener.beforeStop(oldState);
        }

        this.logger.log("[Lifecycle] handleStop onSurfaceEngineStopBefore", Logger.LogLevel.DEBUG);
        if(this.renderHandler != null) {
            // Drops draw requests that are already queued, so none of them runs after the stop.
            this.renderHandler.removeMessages(2);
        }

        this.yuvEnabled = false;
        this.surfaceCreated = false;
        this.sizeReady = false;
        this.glPrepared = false;
        // The first frame after a restart is marked dirty again, which makes drawFrame finish it
        // at once and fires the first-frame callback when it comes back.
        this.firstFrame = true;
        if(oldState.equals(State.GL_CREATED)) {
            // The SurfaceTexture and its texture are deleted while the EGL context is still alive;
            // eglCore is released later in this block.
            this.deleteSurfaceTexture();
            Iterator itr = this.pendingFrames.iterator();

            while(itr.hasNext()) {
                RenderState frame = (RenderState)itr.next();
                // pendingFrames includes frames that are out with the listener, so their buffers
                // are released here as well.
                frame.buffer.release();
            }

            this.pendingFrames.clear();
            if(this.produceQueue != null) {
                this.produceQueue.clear();
            }

            if(this.textureDrawer != null) {
                this.textureDrawer.release();
            }

            if(this.windowSurface != null) {
                this.windowSurface.release();
            }

            if(this.eglCore != null) {
                this.eglCore.release();
            }

            if(this.processor != null) {
                this.processor.release();
            }

            if(this.yuvFrameBuffer != null) {
                this.yuvFrameBuffer.release();
            }

            if(this.outputPrograms != null) {
                this.outputPrograms.release();
            }
        }

        this.logger.log("[Lifecycle] handleStop success", Logger.LogLevel.DEBUG);
    }

    /**
     * Removes every pending message and runnable and quits the looper; afterwards renderHandler is
     * null, so post and sendMessage do nothing until start runs again.
     */
    private void handleDestroy() {
        this.logger.log("handleDestroy", Logger.LogLevel.DEBUG);
        this.state = State.THREAD_QUITED;
        if(this.stateListener != null) {
            this.stateListener.release();
        }

        if(this.renderHandler != null) {
            this.renderHandler.removeCallbacksAndMessages(null);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.renderThread.quitSafely();
        } else {
            this.renderThread.quit();
        }

        this.renderThread = null;
        this.renderHandler = null;
    }

    /**
     * Handles message 1. GL is prepared here only if setPreviewSize has already given a non-zero
     * size; otherwise setPreviewSize prepares it.
     */
    private void handleSurfaceCreated() {
        this.logger.log("[Lifecycle] handleSurfaceCreated", Logger.LogLevel.DEBUG);
        this.surfaceCreated = true;
        this.sizeReady = this.viewWidth > 0 && this.viewHeight > 0;
        if(this.sizeReady && !this.glPrepared) {
            this.handlePrepareGL();
        }

    }

    /**
     * Sets up a fresh EGL context and window session, the camera SurfaceTexture, the drawer and
     * maxFrames new frames. Any older EglCore and session are released first, so a second call
     * replaces them.
     */
    private void handlePrepareGL() {
        this.logger.log("[Lifecycle] handlePrepareGL mState:" + this.state.getName(), Logger.LogLevel.DEBUG);
        this.state = State.GL_CREATED;
        this.glPrepared = true;
        this.frameDrawn = false;
        this.pendingDraw = false;
        if(this.windowSurface != null) {
            this.windowSurface.release();
            this.windowSurface = null;
        }

        if(this.eglCore != null) {
            this.eglCore.release();
            this.eglCore = null;
        }

        this.eglCore = (new EglCore.EglCoreBuilder()).build();
        this.logger.log("[EGLLifecycle] EglCore build:" + this.eglCore, Logger.LogLevel.WARN);
        // The window session comes from the processor, so the kind of output surface follows the
        // frame source.
        this.windowSurface = this.processor.createRenderSession(this.eglCore, this.getHandler(), this.viewWidth, this.viewHeight);
        this.logger.log("[EGLLifecycle] Surface mVideoWindowSurface create:" + this.windowSurface, Logger.LogLevel.WARN);
        this.windowSurface.makeCurrent();
        if(this.stateListener != null) {
            // Hands the new EGL context to the state listener once the session is current.
            this.stateListener.attachSurface(this.eglCore.getEglContext());
        }

        // Blending is configured but left disabled.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        this.initSurfaceTexture();
        this.textureDrawer = new GlProgram(0);
        int orientation = this.renderParams.getOrientation();
        // Both collections are cleared before they are refilled, so a GL setup never inherits
        // frames from an earlier one.
        this.pendingFrames.clear();
        this.produceQueue.clear();

        int i =0;
        try {
            while( i < this.maxFrames ){
                RenderState frame = new RenderState(new SingleFrameBuffer(orientation));
                // This put does not block: the queue was just cleared and receives at most
                // maxFrames frames.
                this.produceQueue.put(frame);
                this.pendingFrames.add(frame);
                i++;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.logger.log("init produce queue failed", Logger.LogLevel.ERROR);
        }

        // In image reader mode these are only created later, by rebuildPipeline.
        if(!this.usesImageReader) {
            this.outputPrograms = new GlPrograms();
            this.outputPrograms.initPrograms();
            this.yuvFrameBuffer = new SingleFrameBuffer(orientation);
        }

        this.logger.log("[Lifecycle] handlePrepareGL success:" + this.state.getName(), Logger.LogLevel.DEBUG);
    }

    /**
     * Creates the OES texture and its SurfaceTexture, then tells every registered listener about
     * it while holding the listener list's lock.
     */
    private void initSurfaceTexture() {
        this.logger.log("[Lifecycle] initSurfaceTexture", Logger.LogLevel.DEBUG);
        this.textureIds = new int[1];
        this.deleteSurfaceTexture();
        GlBuffers.createTexture(this.textureIds);
        final Handler handler = this.cameraHandler;
        // Before Lollipop the SurfaceTexture is created on the camera thread, the render thread waits for it
        if(handler != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.logger.log("[Lifecycle] initSurfaceTexture cameraHandler obj:" + handler, Logger.LogLevel.DEBUG);
            // postAtFrontOfQueue puts this ahead of other camera-thread work, and the render
            // thread blocks on the barrier until it has run, so cameraSurfaceTexture is set when
            // the await below returns.
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    SurfaceEngine.this.logger.log("[Lifecycle] initSurfaceTexture cameraHandler run", Logger.LogLevel.DEBUG);
                    SurfaceEngine.this.cameraSurfaceTexture = new SurfaceTexture(SurfaceEngine.this.textureIds[0]);
                    try {
                        SurfaceEngine.this.surfaceBarrier.await();
                    } catch (InterruptedException | BrokenBarrierException e) {
                        e.printStackTrace();
                    }

                    SurfaceEngine.this.logger.log("[Lifecycle] initSurfaceTexture cameraHandler run success", Logger.LogLevel.DEBUG);
                }
            });

            try {
                this.surfaceBarrier.await();
            } catch (InterruptedException | BrokenBarrierException e) {
                e.printStackTrace();
            }
        } else {
            this.cameraSurfaceTexture = new SurfaceTexture(this.textureIds[0]);
        }

        this.logger.log("[Lifecycle] mCameraSurfaceTexture create success", Logger.LogLevel.DEBUG);
        synchronized(this.surfaceTextureListeners) {
            if(!this.surfaceTextureListeners.isEmpty()) {
                this.logger.log("surfaceTextureCreated", Logger.LogLevel.DEBUG);
                int i = 0;

                for(int size = this.surfaceTextureListeners.size(); i < size; ++i) {
                    this.surfaceTextureListeners.get(i).onSurfaceTextureCreated(this.cameraSurfaceTexture);
                }
            }

        }
    }

    /**
     * Listeners hear about the destruction before the SurfaceTexture is released. The method does
     * nothing when no SurfaceTexture exists.
     */
    private void deleteSurfaceTexture() {
        this.logger.log("deleteSurfaceTexture", Logger.LogLevel.DEBUG);
        if(this.cameraSurfaceTexture != null) {
            synchronized(this.surfaceTextureListeners) {
                if(!this.surfaceTextureListeners.isEmpty()) {
                    int i = 0;

                    for(int size = this.surfaceTextureListeners.size(); i < size; ++i) {
                        this.surfaceTextureListeners.get(i).onSurfaceTextureDestroyed();
                    }
                }
            }

            this.cameraSurfaceTexture.release();
            this.cameraSurfaceTexture = null;
            GLES20.glDeleteTextures(1, this.textureIds, 0);
        }

    }

    /**
     * Handles message 2. In one pass it latches the newest camera image, takes a free frame, sizes
     * its buffer to the crop, draws into it and packs the frame's layout. It then either finishes
     * the frame at once for a dirty first frame or hands it to the processor, which reaches finish
     * later.
     */
    private void drawFrame() {
        if(!this.state.equals(State.GL_CREATED) || this.stopping) {
            this.logger.log("drawFrame return .the curr state is " + this.state.getName() + " mIsStopping:" + this.stopping, Logger.LogLevel.ERROR);
            return;
        }

        // A frame is still out with the processor; the request is remembered and finish re-issues
        // it, so draws never overlap.
        if(this.frameDrawn) {
            this.pendingDraw = true;
            return;
        }

        if(this.sizeChanged) {
            this.logger.log("skip updateTexImage when need capture", Logger.LogLevel.DEBUG);
            Size surfaceTextureSize = this.renderParams.getSurfaceTextureSize();
            this.renderParams.setOutputSize(surfaceTextureSize);
            Size inputSize = this.renderParams.getInputSize();
            this.renderParams.applySurfaceTextureSize(inputSize.width, inputSize.height);
        }

        // In single-thread mode the render engine's surface may be current on this thread.
        if(this.singleThread) {
            this.windowSurface.makeCurrent();
        }

        // updateTexImage also reloads transformMatrix, which the draws below use.
        this.updateTexImage();

        try {
            // Blocks the render thread while both frames are out, until returnFrame puts one back.
            this.currentFrame = this.produceQueue.take();
            SingleFrameBuffer buffer = this.currentFrame.buffer;
            this.renderParams.updateLayout();
            // Checked again because stop() may have run on another thread while take was blocked.
            boolean stopped = !this.state.equals(State.GL_CREATED) || this.stopping;
            this.processor.configureOutput(this.faceConfigListener, this.paramsHolder, this.renderParams.getViewSize(), stopped, this.renderParams.isHint(), this.renderParams.getCorrectedOrientation(), this.renderParams.getOrientation());
            // Both buffers are resized while holding SyncLock.LOCK, so other holders of that lock
            // never see one resized without the other.
            synchronized(SyncLock.LOCK) {
                buffer.resize(this.renderParams.getOrientation(), this.renderParams.getCropWidth(), this.renderParams.getCropHeight());
                if(!this.usesImageReader && this.yuvFrameBuffer != null) {
                    this.yuvFrameBuffer.resize(this.renderParams.getOrientation(), this.renderParams.getCropWidth(), this.renderParams.getCropHeight());
                }
            }

            // With no crop size yet, the screen is cleared and the frame goes back into the queue
            // undrawn.
            if(buffer.getWidth() == 0) {
                this.logger.log("draw error!mDrawingFrameBuffer mWidth equal zero!", Logger.LogLevel.DEBUG);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                this.produceQueue.put(this.currentFrame);
                return;
            }

            this.drawToFrameBuffer(this.renderParams, this.textureIds, buffer, this.transformMatrix);
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.logger.log("take mFrameBuffer from produce queue failed", Logger.LogLevel.ERROR);
        }

        this.packRenderParamInfo();
        if(!this.usesImageReader) {
            this.drawOutputFrame(this.currentFrame.buffer);
        }

        // A dirty frame is completed synchronously: glFinish waits for the GPU and finish passes
        // the frame to the listener without the processor's nextFrame step.
        if(this.currentFrame.dirty) {
            GLES20.glFinish();
            this.finish();
        } else {
            this.frameDrawn = true;
            // On KitKat and up with an image reader source, the frame is also drawn to the
            // processor's window surface at the reader's size and swapped; otherwise glFlush only
            // submits the commands.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.processor instanceof ImageFrameSource) {
                ImageFrameSource imageSource = (ImageFrameSource)this.processor;
                this.drawViewport(this.textureIds, this.transformMatrix, imageSource.getReaderWidth(), imageSource.getReaderHeight());
                this.windowSurface.swapBuffers();
            } else {
                GLES20.glFlush();
            }

            // The processor reaches finish through setFinishListener, and finish clears
            // frameDrawn.
            this.processor.processNextFrame();
        }
    }

    /**
     * A RuntimeException from updateTexImage is printed and swallowed; the matrix is then read for
     * whatever image was last latched.
     */
    private void updateTexImage() {
        try {
            this.cameraSurfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        this.cameraSurfaceTexture.getTransformMatrix(this.transformMatrix);
    }

    /**
     * faceResult stays null while YUV input is off, until the step posted by initYuvProcessor
     * runs, and for the dirty first frame, which skipped the processor.
     */
    private void resolveFaceResult() {
        if(!this.yuvEnabled || this.currentFrame.dirty) {
            this.faceResult = null;
        } else {
            this.faceResult = this.processor.takeResult();
        }
    }

    /**
     * Copies the processor's per-frame output from paramsHolder into the frame and resets the
     * holder, so no value carries over into the next frame.
     */
    private void fillRenderParams() {
        FrameData.FrameSlot renderParamInfo = this.currentFrame.frameInfo;
        renderParamInfo.width = this.paramsHolder.width;
        renderParamInfo.height = this.paramsHolder.height;
        renderParamInfo.offsetX = this.paramsHolder.offsetX;
        renderParamInfo.offsetY = this.paramsHolder.offsetY;
        renderParamInfo.faceCount = this.paramsHolder.faceCount;
        renderParamInfo.detectFlags = this.paramsHolder.detectFlags;
        renderParamInfo.result = this.faceResult;
        this.paramsHolder.reset();
    }

    /**
     * Stamps the frame with the current orientation and a copy of the layout, so the listener sees
     * the layout used for this draw even after renderParams changes.
     */
    private void packRenderParamInfo() {
        this.currentFrame.frameInfo.orientation = this.renderParams.getCorrectedOrientation();
        // firstFrame is consumed here, so only one frame is marked dirty per reset.
        if(this.firstFrame) {
            this.currentFrame.dirty = true;
            this.firstFrame = false;
        }

        // When the size changes, the frame carries ready set to true and the capture request. The
        // SurfaceTexture size then takes the new output size, so this happens once per change.
        if(this.sizeChanged) {
            this.currentFrame.layout.copyFrom(this.renderParams);
            this.currentFrame.ready = true;
            this.currentFrame.captureRequest.set(this.captureRequest);
            this.sizeChanged = false;
            this.renderParams.setSurfaceTextureSize(this.renderParams.getOutputSize());
            this.logger.log("packRenderParamInfo SurfaceTextureSize w,h:" + this.renderParams.getSurfaceTextureSize().width + " " + this.renderParams.getSurfaceTextureSize().height, Logger.LogLevel.DEBUG);
        } else {
            this.currentFrame.layout.copyFrom(this.renderParams);
            this.currentFrame.ready = false;
            this.currentFrame.captureRequest.reset();
        }

    }

    /**
     * Creates the render thread and its handler; the state check only logs and does not stop a
     * second start.
     */
    public void start() {
        this.logger.log("start", Logger.LogLevel.DEBUG);
        if(this.state.isAtLeast(State.THREAD_RUNNING)) {
            this.logger.log("state error! the curr state is " + this.state.getName(), Logger.LogLevel.ERROR);
        }

        this.renderThread = new HandlerThread("Render_Thread", Process.THREAD_PRIORITY_FOREGROUND);
        this.renderThread.start();
        this.renderHandler = new RenderHandler(this.renderThread.getLooper());
        this.state = State.THREAD_RUNNING;
    }

    /**
     * Applied on the render thread, so renderParams never changes in the middle of a draw.
     */
    public void setOrientation(int orientation) {
        this.logger.log("new processOrientation:" + orientation, Logger.LogLevel.DEBUG);
        this.post(new Runnable() {
            @Override
            public void run() {
                SurfaceEngine.this.renderParams.setOrientation(orientation);
            }
        });

    }

    /**
     * Normalises to portrait, with the smaller side as viewWidth: 1920x1080 gives viewWidth 1080
     * and viewHeight 1920. It then prepares GL if the surface already exists, or, for an image
     * reader source on KitKat and up, rebuilds the window session when an earlier non-zero size
     * changed.
     */
    public void setPreviewSize(final int width, final int height) {
        this.post(new Runnable() {
            @Override
            public void run() {
                SurfaceEngine.this.sizeReady = true;
                int oldViewWidth = SurfaceEngine.this.viewWidth;
                int oldViewHeight = SurfaceEngine.this.viewHeight;
                if(width > height) {
                    SurfaceEngine.this.viewWidth = height;
                    SurfaceEngine.this.viewHeight = width;
                } else {
                    SurfaceEngine.this.viewWidth = width;
                    SurfaceEngine.this.viewHeight = height;
                }

                if(SurfaceEngine.this.surfaceCreated && SurfaceEngine.this.sizeReady && !SurfaceEngine.this.glPrepared) {
                    SurfaceEngine.this.handlePrepareGL();
                } else if(SurfaceEngine.this.surfaceCreated && oldViewWidth != 0 && oldViewHeight != 0 && (oldViewWidth != SurfaceEngine.this.viewWidth || oldViewHeight != SurfaceEngine.this.viewHeight) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && SurfaceEngine.this.processor instanceof ImageFrameSource && SurfaceEngine.this.windowSurface != null) {
                    SurfaceEngine.this.windowSurface.release();
                    SurfaceEngine.this.windowSurface = SurfaceEngine.this.processor.createRenderSession(SurfaceEngine.this.eglCore, SurfaceEngine.this.getHandler(), SurfaceEngine.this.viewWidth, SurfaceEngine.this.viewHeight);
                    SurfaceEngine.this.windowSurface.makeCurrent();
                }

            }
        });
    }

    /**
     * Runs on the caller's thread. yuvEnabled drops to false at once and returns to true only on
     * the render thread, together with the new view size, so no face result is taken for a frame
     * drawn in between.
     */
    public void initYuvProcessor(final int width, final int height, int format) {
        this.logger.log("initYUV:" + width + "," + height, Logger.LogLevel.DEBUG);
        this.processor.stopRender();
        this.processor.setRenderSize(width, height);
        // stopRender and setRenderSize have already been applied before this throws.
        if(format != ImageFormat.NV21) {
            throw new RuntimeException("YUVProcessor support NV21 format only");
        } else {
            this.yuvEnabled = false;
            this.post(new Runnable() {
                @Override
                public void run() {
                    SurfaceEngine.this.yuvEnabled = true;
                    SurfaceEngine.this.renderParams.setViewSize(width, height);
                }
            });
        }
    }

    /**
     * what 2 skips the first-frame callback, and what 1 keeps the current render size. put()
     * blocks while the queue is full. A null frame is rejected by the queue with a
     * NullPointerException, which is caught below. A frame whose buffer a stop released is
     * dropped, so it never joins the frames that GL was set up with again.
     */
    public void returnFrame(int what, RenderState frame) {
        if(frame != null && frame.buffer.getFrameBuffer() == 0) {
            return;
        }

        if(what != 2 && frame != null) {
            this.notifyFirstFrame(frame);
        }

        try {
            // frameInfo width and height were filled from paramsHolder in fillRenderParams, so the
            // processor's render size follows the last returned frame's output.
            if(what != 1 && frame != null && frame.frameInfo != null) {
                this.processor.setRenderSize(frame.frameInfo.width, frame.frameInfo.height);
            }

            this.produceQueue.put(frame);
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.logger.log("return mFrameBuffer into produce queue failed", Logger.LogLevel.ERROR);
        } catch (NullPointerException e) {
            e.printStackTrace();
            this.logger.log("return mFrameBuffer into produce queue failed ,renderParam is null", Logger.LogLevel.ERROR);
        }

    }

    public void setValidRect(final RectF rect) {
        this.post(new Runnable() {
            @Override
            public void run() {
                SurfaceEngine.this.logger.log("handle setValidRect", Logger.LogLevel.DEBUG);
                SurfaceEngine.this.renderParams.setCropRect(rect);
            }
        });
    }

    public void setCameraHandler(Handler cameraHandler) {
        this.logger.log("setCameraHandler", Logger.LogLevel.DEBUG);
        this.cameraHandler = cameraHandler;
    }

    /**
     * Only queues message 1; nothing happens if start has not run.
     */
    public void onSurfaceCreated(SurfaceHolder holder) {
        this.logger.log("surfaceCreated Surface:" + holder.getSurface(), Logger.LogLevel.DEBUG);
        this.sendMessage(this.obtainMessage(1));
    }

    /**
     * The surface size goes into renderParams as the source size; the view size comes only from
     * setPreviewSize.
     */
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.logger.log("surfaceChanged", Logger.LogLevel.DEBUG);
        this.setScreenSize(width, height);
    }

    public void setFrameRenderedListener(FrameCallbacks.FirstFrameRenderListener frameRendered) {
        this.frameRenderedListener = frameRendered;
    }

    /**
     * Sets the processor's view size directly on the caller's thread; the callback is passed to
     * the processor at the next configureOutput in drawFrame.
     */
    public void setFaceConfig(FrameCallbacks.FrameDataCallback callback, int width, int height) {
        this.faceConfigListener = callback;
        this.processor.setViewSize(width, height);
    }

    /**
     * Duplicates are ignored, so each listener hears once about each SurfaceTexture creation and
     * destruction.
     */
    public void addSurfaceTextureListener(FrameData.RenderCallback listener) {
        this.logger.log("addSurfaceTextureListener", Logger.LogLevel.DEBUG);
        synchronized(this.surfaceTextureListeners) {
            if(this.surfaceTextureListeners.contains(listener)) {
                this.logger.log("stListener is exist, ignore.", Logger.LogLevel.DEBUG);
                return;
            }

            this.surfaceTextureListeners.add(listener);
        }

    }

    public void setErrorCallback(MessageListener callback) {
        this.errorCallback = callback;
    }

    public void setStateListener(GlLifecycle stateListener) {
        this.stateListener = stateListener;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameReturnCallback = frameListener;
    }

    @Override
    public void onError(Exception exception) {
        if(this.errorCallback != null) {
            // Code 16 reports the failure, and the pipeline then falls back to the YUV
            // processor.
            this.errorCallback.onMessage(16, exception.toString());
        }

        this.rebuildPipeline();
    }

    public void post(Runnable r) {
        if(this.renderHandler != null) {
            this.renderHandler.post(r);
        }

    }

    public void setHint(final boolean hint) {
        this.logger.log("setHint", Logger.LogLevel.DEBUG);
        this.post(new Runnable() {
            @Override
            public void run() {
                SurfaceEngine.this.renderParams.setHint(hint);
            }
        });
    }

    /**
     * A null buffer clears the color buffer of whatever GL context is current on the calling
     * thread.
     */
    public void feedYuv(byte[] data) {
        synchronized(this.lock) {
            if(data == null) {
                this.logger.log("yuv data is null!!!", Logger.LogLevel.WARN);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else {
                this.processor.feedData(data);
            }

        }
    }

    /**
     * stopping is set before message 3 is queued, so a drawFrame or finish already queued ahead of
     * the stop returns early; handleStop clears it again.
     */
    public void stop() {
        this.logger.log("stop the curr state is " + this.state.getName(), Logger.LogLevel.DEBUG);
        this.stopping = true;
        this.processor.stop();
        this.sendMessage(this.obtainMessage(3));
    }

    public void setSurfaceTextureSize(final int width, final int height) {
        this.post(new Runnable() {
            @Override
            public void run() {
                SurfaceEngine.this.logger.log("setSurfaceTextureSize w,h:" + width + "," + height, Logger.LogLevel.DEBUG);
                SurfaceEngine.this.renderParams.applySurfaceTextureSize(width, height);
            }
        });
    }

    /**
     * The state check only logs; message 6 is sent in any state.
     */
    public void destroy() {
        this.logger.log("[Lifecycle] destroy", Logger.LogLevel.DEBUG);
        if(!this.state.equals(State.THREAD_RUNNING)) {
            this.logger.log("[Lifecycle] destroy error!, the curr state is " + this.state.getName(), Logger.LogLevel.ERROR);
        }

        this.sendMessage(this.obtainMessage(6));
    }

    public void setScreenSize(final int width, final int height) {
        this.post(new Runnable() {
            @Override
            public void run() {
                SurfaceEngine.this.logger.log("handle setScreenSize", Logger.LogLevel.DEBUG);
                SurfaceEngine.this.renderParams.setSourceSize(width, height);
            }
        });
    }

    /**
     * Each call queues one message 2; drawFrame merges requests that arrive while a frame is out
     * into pendingDraw.
     */
    public void requestDraw() {
        this.sendMessage(this.obtainMessage(2));
    }

    /**
     * Ends a draw: it takes the face result, copies the processor output into currentFrame and
     * hands the frame to the frame listener.
     */
    @Override
    public void finish() {
        if(this.state.equals(State.GL_CREATED) && !this.stopping) {
            this.resolveFaceResult();
            this.fillRenderParams();
            // Checked again because stop may have been called from another thread during the copy.
            if(this.state.equals(State.GL_CREATED) && !this.stopping) {
                this.frameReturnCallback.onFrame(this.currentFrame);
                this.frameDrawn = false;
                if(this.pendingDraw) {
                    this.pendingDraw = false;
                    // A pending draw is re-requested only when no message 2 is already queued, so
                    // requests are not doubled.
                    if(!this.renderHandler.hasMessages(2)) {
                        this.requestDraw();
                    }
                }

            } else {
                this.logger.log("onFaceDataProcessEnd send output frame return .the curr state is " + this.state.getName(), Logger.LogLevel.ERROR);
            }
        } else {
            this.logger.log("onFaceDataProcessEnd startFaceDetect return .the curr state is " + this.state.getName(), Logger.LogLevel.ERROR);
        }
    }

    public Handler getHandler() {
        return this.renderHandler;
    }

    /**
     * The next drawn frame becomes dirty again, so it is finished at once and triggers the
     * first-frame callback when it is returned.
     */
    public void resetFirstFrame() {
        this.post(new Runnable() {
            @Override
            public void run() {
                SurfaceEngine.this.logger.log("handle resetIsFirstFrame", Logger.LogLevel.DEBUG);
                SurfaceEngine.this.firstFrame = true;
            }
        });
    }

    @Override
    public int getOrientation() {
        return this.renderParams != null?this.renderParams.getCorrectedOrientation():90;
    }

    /**
     * The render engine now draws on this thread with an EGL context of its own.
     */
    public void switchToSingleThread() {
        this.singleThread = true;
    }

    /**
     * Posts rather than calling rebuildPipeline directly, so the swap runs on the render thread,
     * where the EGL context is current.
     */
    public void rebuild() {
        this.post(new Runnable() {
            @Override
            public void run() {
                SurfaceEngine.this.rebuildPipeline();
            }
        });
    }

    /**
     * Maps message codes to render-thread work: 1 surface created, 2 draw, 3 stop, 6 destroy,
     * while 4, 5 and others do nothing.
     */
    private class RenderHandler extends Handler {
        public RenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 1:
                    SurfaceEngine.this.handleSurfaceCreated();
                    break;
                case 2:
                    SurfaceEngine.this.drawFrame();
                    break;
                case 3:
                    // There is no break here, so case 3 falls through to the break shared by 4, 5
                    // and default.
                    SurfaceEngine.this.handleStop();
                case 4:
                case 5:
                default:
                    break;
                case 6:
                    SurfaceEngine.this.handleDestroy();
            }

        }
    }
}
