/*
 * Runs a camera preview render loop on its own HandlerThread. The post methods send prepare,
 * output add and remove, frame, stop and destroy messages, and MessageHandler runs them on that
 * thread. Prepare builds an EglCore, prepares each output, makes a new ping-pong buffer, builds
 * the programs and sets state to GL_CREATED. Each frame goes into a two-slot blocking queue, and a
 * matching message polls one frame. That frame's camera texture is drawn into framebuffer A, the
 * processors run, and each output gets texture A; capture frames instead get bitmaps read back.
 * Stop frees the GL resources and returns to THREAD_RUNNING, and destroy quits the thread.
 */
package com.elvavik.camera.preview.core;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.RestrictTo;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.constant.GlConstants;
import com.elvavik.camera.preview.core.output.RenderPipeline;
import com.elvavik.camera.preview.core.processor.FrameProcessor;
import com.elvavik.camera.preview.core.render.CaptureCallback;
import com.elvavik.camera.preview.core.render.CaptureInfo;
import com.elvavik.camera.preview.core.render.FrameResult;
import com.elvavik.camera.preview.core.render.PingPongFrameBuffer;
import com.elvavik.camera.preview.core.render.PreviewLayout;
import com.elvavik.camera.preview.core.render.RenderState;
import com.elvavik.camera.preview.core.render.SingleFrameBuffer;
import com.elvavik.camera.preview.core.render.SyncLock;
import com.elvavik.camera.preview.gles.EglContext;
import com.elvavik.camera.preview.gles.EglCore;
import com.elvavik.camera.preview.gles.GlProgram;
import com.elvavik.camera.preview.gles.exception.EglCheckRuntimeException;
import com.elvavik.library.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RenderEngine {
  private static final String TAG = "h";
  
  /**
   * Bounds the frame queue at two frames, so enqueueFrame blocks its caller in put() while two
   * frames are still waiting to be consumed.
   */
  private final int queueCapacity = 2;

  private HandlerThread renderThread;

  private Handler controlHandler;
  private Handler callbackHandler;

  private EngineLifeListener engineListener;

  /**
   * Makes start() return early on a second call, so only one render thread is created.
   */
  private volatile boolean started;

  private PrepareParams prepareParams;

  private Logger logger = LogcatLogger.getInstance();

  private PingPongFrameBuffer pingPongBuffer;
  private ArrayBlockingQueue<RenderState> frameQueue;

  private final List<FrameProcessor> frameProcessors = new ArrayList<>();
  private final List<RenderPipeline> outputReceivers = new ArrayList<>();

  private final FrameBufferPool frameBuffers = new FrameBufferPool();

  private GlPrograms programs;

  private EglCore eglCore;

  private ErrorCallback errorCallback;
  /**
   * Last raw orientation passed to updatePreviewSize. start sets it to 90, so a first frame with
   * raw orientation 90 counts as no rotation change.
   */
  private int rotation;

  /**
   * Volatile because setStopping may run on another thread. handleFrameAvailable checks it between
   * draw stages, so a frame already in progress can end early.
   */
  private volatile boolean stopping = false;

  /**
   * Moves THREAD_QUITED to THREAD_RUNNING in start, to GL_CREATED in handlePrepare, back to
   * THREAD_RUNNING in handleStop, and to THREAD_QUITED in handleDestroy.
   */
  private State state = State.THREAD_QUITED;
  
  /**
   * While set, only frames whose ready flag is true are drawn. Both handlePrepare and any capture
   * frame clear it.
   */
  private volatile boolean forceRefresh = false;

  /**
   * addAll copies the element references, so later changes to the caller's lists do not change the
   * engine's lists.
   */
  public RenderEngine(List<FrameProcessor> frameProcessors, List<RenderPipeline> outputReceivers) {
    this.frameProcessors.addAll(frameProcessors);
    this.outputReceivers.addAll(outputReceivers);
    this.frameQueue = new ArrayBlockingQueue<>(queueCapacity);
  }

  public void start() {
    logger.log("start", Logger.LogLevel.DEBUG);
    if (started) {
      return;
    }
    started = true;
    renderThread = new HandlerThread("Render_Control_Thread", Process.THREAD_PRIORITY_FOREGROUND);
    renderThread.start();

    controlHandler = new MessageHandler(renderThread.getLooper());

    // Every post method except destroy sends through callbackHandler, which starts as the control
    // handler until setCallbackHandler replaces it.
    callbackHandler = controlHandler;

    rotation = 90;

    // Only the holder is made here; its GL programs are built later, in handlePrepare.
    programs = new GlPrograms();

    state =  State.THREAD_RUNNING;
  }

  public void setCallbackHandler(Handler handler) {
    this.callbackHandler = handler;
  }

  public void enqueueFrame(RenderState frame) {
    try {
      // put() blocks while the queue is full. One message is sent per queued frame, so each
      // message polls exactly one frame. If the thread is interrupted, the frame is not queued and
      // no message is sent.
      frameQueue.put(frame);
      Message message = callbackHandler.obtainMessage(MSG_ON_FRAME_AVAILABLE, frame);
      callbackHandler.sendMessage(message);
    } catch (InterruptedException e) {
      e.printStackTrace();
      logger.log("put in consume queue failed", Logger.LogLevel.ERROR);
    }
  }

  public void postAddOutputReceiver(RenderPipeline outputReceiver) {
    Message message = callbackHandler.obtainMessage(MSG_ADD_OUTPUT_RECEIVER, outputReceiver);
    callbackHandler.sendMessage(message);
  }

  public void postPrepare(PrepareParams params) {
    logger.log("prepare", Logger.LogLevel.DEBUG);
    Message message = callbackHandler.obtainMessage(MSG_PREPARE, params);
    callbackHandler.sendMessage(message);
  }

  public void setEngineLifeListener(EngineLifeListener engineListener) {
    this.engineListener = engineListener;
  }

  public void setErrorCallback(ErrorCallback errorCallback) {
    this.errorCallback = errorCallback;
  }

  /**
   * Posts nothing before start, while callbackHandler is still null.
   */
  public void runOnCallbackThread(Runnable runnable) {
    if (callbackHandler != null){
      callbackHandler.post(runnable);
    }
  }

  public void setStopping(boolean stopping) {
    this.stopping = stopping;
  }

  public void stop() {
    logger.log("stop", Logger.LogLevel.DEBUG);
    // Only logs when the state is wrong and still sends MSG_STOP. handleStop then skips the
    // release, because nothing was prepared.
    if (!this.state.equals(State.GL_CREATED)) {
      logger.log("try stop error, state error! the curr state is " + state.getName(), Logger.LogLevel.ERROR);
    }
    Message message = callbackHandler.obtainMessage(MSG_STOP);
    callbackHandler.sendMessage(message);
  }

  /**
   * Must run on the GL thread. It draws synchronously, without a message; frames already filling
   * the queue are drawn first, since put() would wait for this very thread.
   */
  void enqueueAndConsume(RenderState frame) {
    try {
      // Each consumeFrame polls one frame, so this loop ends as soon as one slot is free. With an
      // empty queue the loop does nothing, the frame is put, and the closing consumeFrame draws it
      // at once.
      while (frameQueue.remainingCapacity() == 0) {
        consumeFrame();
      }
      frameQueue.put(frame);
      consumeFrame();
    } catch (InterruptedException e) {
      e.printStackTrace();
      logger.log("put in consume queue failed", Logger.LogLevel.ERROR);
    }
  }

  public void postRemoveOutputReceiver(RenderPipeline renderPipeline) {
    Message message = callbackHandler.obtainMessage(MSG_REMOVE_OUTPUT_RECEIVER, renderPipeline);
    callbackHandler.sendMessage(message);
  }

  /**
   * Runs prepare directly on the calling thread, bypassing the message queue, so it must be called
   * on the render thread.
   */
  void runPrepare(PrepareParams params) {
    handlePrepare(params);
  }
  
  public void setForceRefresh( boolean needForceRefreshMode) {
    this.forceRefresh = needForceRefreshMode;
  }

  public void destroy() {
    logger.log("[Lifecycle] destroy,the curr state is " + state.getName(), Logger.LogLevel.DEBUG);
    // Logs if stop has not brought the state back to THREAD_RUNNING, but sends the message anyway.
    // This message goes through controlHandler, not callbackHandler.
    if (!this.state.equals(State.THREAD_RUNNING)) {
      logger.log("[Lifecycle] destroy error! current state error", Logger.LogLevel.ERROR);
    }
    Message message = controlHandler.obtainMessage(MSG_DESTROY);
    controlHandler.sendMessage(message);
  }

  /**
   * Any Thread
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY)
  public CaptureInfo getLatestFrame(){
    // Delegates to the frame buffer pool, which supplies the latest captured frame info.
    if (frameBuffers == null){
      return null;
    }
    return frameBuffers.getLatestFrame();
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY)
  public FrameBufferPool getFrameBuffers() {
    return frameBuffers;
  }

  public GlPrograms getPrograms() {
    return programs;
  }

  /**
   * GL Thread
   */
  private void handlePrepare(PrepareParams params) {
    logger.log("handlePrepare  mState:" + this.state.getName(), Logger.LogLevel.DEBUG);
    // Cleared first, so frames after a new prepare are drawn even if they are not marked ready.
    setForceRefresh(false);
    EglContext sharedContext = params.getSharedContext();
    logger.log("handlePrepare  " + sharedContext + " output size:" + this.outputReceivers.size(), Logger.LogLevel.DEBUG);
    this.prepareParams = params;
      /*
       * Do we already have an EGL context?
       */
    if (this.eglCore != null) {
      // On a repeat prepare the previous EglCore is released before a new one is built, so only
      // one context is held at a time.
      this.eglCore.release();
      this.eglCore = null;
    }
    EglCore.EglCoreBuilder builder = new EglCore.EglCoreBuilder();
    try {
      this.eglCore = builder.setEglContext(sharedContext).build();
    } catch (EglCheckRuntimeException e) {
      logger.log("egl core build error!" + e.getEglErrorCode(), Logger.LogLevel.ERROR);
      e.printStackTrace();
      // EGL_BAD_MATCH is reported to errorCallback with code 1, and prepare returns with the state
      // left as it was, not GL_CREATED. Any other EGL error is rethrown on this thread.
      if (e.getEglErrorCode() == EGL14.EGL_BAD_MATCH) {
        this.errorCallback.onError(1, e.toString());
        return;
      }
      throw e;
    }

    logger.log("[EGLLifecycle] EglCore build:" + eglCore, Logger.LogLevel.DEBUG);

    for (int i = 0, size = this.outputReceivers.size(); i < size; i++) {
      RenderPipeline outputReceiver = this.outputReceivers.get(i);
      // Each output is paused, then prepared against the new EglCore with the caller's user data
      // from params.
      outputReceiver.pause();
      Object userOutputSurface = params.getUserData();
      outputReceiver.prepare(this.eglCore, userOutputSurface);
    }
    // A fresh ping-pong buffer is made on each prepare; updatePreviewSize gives it its size on the
    // first frame.
    this.pingPongBuffer = new PingPongFrameBuffer();
    this.programs.initPrograms();
    // Drops frames queued before this prepare. Their pending messages then poll an empty queue and
    // report -1.
    this.frameQueue.clear();
    notifyPrepared(sharedContext);
    // Set after notifyPrepared, so onPrepared still sees the earlier state.
    this.state = State.GL_CREATED;
  }

  /**
   * GL Thread
   */
  private void handleAddOutputReceiver(RenderPipeline outputReceiver) {
    logger.log("handleAddOutputReceiver", Logger.LogLevel.DEBUG);
    // A receiver already in the list is ignored, so none is added or prepared twice.
    if (this.outputReceivers.contains(outputReceiver)) {
      logger.log("handleAddOutputReceiver failed, it was added!", Logger.LogLevel.DEBUG);
      return;
    }
    this.outputReceivers.add(outputReceiver);
    // Before prepare or after stop, the receiver is only listed; the next handlePrepare prepares
    // it along with the others.
    if (!this.state.equals(State.GL_CREATED)) {
      logger.log("the curr state is " + state.getName() + ",it isn't required to release the output gl resource", Logger.LogLevel.DEBUG);
      return;
    }
    // Prepared at once with the user data stored by the last prepare, so it can render the next
    // frame.
    outputReceiver.prepare(this.eglCore, this.prepareParams.getUserData());
  }

  /**
   * GL Thread
   */
  private void handleRemoveOutputReceiver(RenderPipeline outputReceiver) {
    logger.log("handleRemoveOutputReceiver", Logger.LogLevel.DEBUG);
    if (!this.outputReceivers.remove(outputReceiver)) {
      logger.log("handleRemoveOutputReceiver failed, it is not exist!", Logger.LogLevel.DEBUG);
      return;
    }
    // Outside GL_CREATED its GL resources were either never made or already released by
    // handleStop, so only removal from the list is needed.
    if (!this.state.equals(State.GL_CREATED)) {
      logger.log("the curr state is " + state.getName() + ",it isn't required to release the output gl resource", Logger.LogLevel.DEBUG);
      return;
    }
    outputReceiver.releaseGlResources();
  }

  /**
   * GL Thread
   *
   */
  private void consumeFrame() {
    int code;
    RenderState frame;
    try {
      // A queue that prepare or stop has cleared gives a null frame at once, as an interrupt
      // does, which yields -1. The listener is still told, with a null frame.
      frame = frameQueue.poll(0, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
      logger.log("take mFrameBuffer from consume queue failed", Logger.LogLevel.ERROR);
      frame = null;
    }
    // The listener receives -1 for a skipped frame, 0 for a drawn frame, CODE_DIRTY for a drawn
    // dirty frame and CODE_CAPTURE for a capture.
    code = handleFrameAvailable(frame);
    if (engineListener != null) {
      engineListener.onFrameResult(code, frame);
    }
  }

  /**
   * GL Thread
   */
   private int handleFrameAvailable(RenderState frame) {
    SingleFrameBuffer singleFrameBuffer = frame == null ? null : frame.buffer;
    if (singleFrameBuffer == null) {
      return -1;
    }
    FrameData.FrameSlot frameInfo = frame.frameInfo;
    // Attaches the shared ping-pong buffer to the slot before any check, since processors, outputs
    // and capture all read it through frameInfo.frameBuffer.
    frameInfo.frameBuffer = this.pingPongBuffer;

    // in force refresh mode only capture frames are drawn
    if (!this.state.equals(State.GL_CREATED) || stopping || (forceRefresh && !frame.ready)) {
      // Skips frames that arrive before prepare, during a stop, or while force refresh waits for a
      // ready frame.
      logger.log("handleMessage MSG_ON_FRAME_AVAILABLE error, the curr state is " + state.getName() + " mIsStopping:" + stopping, Logger.LogLevel.DEBUG);
      return -1;
    }

    PreviewLayout previewLayout = frame.layout;
    int rawOrientation = previewLayout.getRawOrientation();
    // Resizing runs under SyncLock.LOCK, so it cannot interleave with other code synchronized on
    // that lock.
    synchronized (SyncLock.LOCK) {
      this.updatePreviewSize(this.pingPongBuffer, rawOrientation, previewLayout.getCropWidth(), previewLayout.getCropHeight());
    }

    // A width of 0 means the buffer has no size yet. The default framebuffer is bound and its
    // color cleared, and the frame is skipped.
    if (frameInfo.frameBuffer.getWidth() == 0) {
      logger.log("doubleBuffer mWidth is null, return", Logger.LogLevel.ERROR);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      return -1;
    }

    // Ready frames are captures. Force refresh is cleared here, so later preview frames are drawn
    // again.
    if (frame.ready) {
      setForceRefresh(false);
      handleCapture(frame, singleFrameBuffer);
      return CODE_CAPTURE;
    }

    // The viewport is set before drawing into A, so the copy matches the preview layout.
    previewLayout.getViewport().apply();

    // The camera texture is copied into framebuffer A. Processors then work on it and leave
    // the latest result in A, which the outputs read.
    drawToTexture(singleFrameBuffer.getTexture(), frameInfo.frameBuffer.getFrameBufferA());

    // Checked again between stages because another thread can set stopping while this frame is
    // being drawn.
    if (stopping) {
      logger.log("draw dispatcherDrawTexture begin, return .the curr state is stopping", Logger.LogLevel.ERROR);
      return -1;
    }
    dispatchFrameProcessors(previewLayout, frameInfo);

    // Read after the processors, so outputs receive whatever result the processors left in A.
    int outputInputTexture = frameInfo.frameBuffer.getTextureA();

    if (stopping) {
      logger.log("draw dispatcherOutputTexture begin, return .the curr state is stopping", Logger.LogLevel.ERROR);
      return -1;
    }
     dispatchOutputTextures(previewLayout, frameInfo, outputInputTexture);
    return frame.dirty ? CODE_DIRTY : 0;
  }

  private void drawToTexture(int textureId, int targetFrameBuffer) {
    GlProgram drawProgram = this.programs.getTextureProgram();
    int[] textureIds = this.programs.getTextureIds();
    // Reuses the shared one-slot array, so nothing is allocated per frame.
    textureIds[0] = textureId;
    // Draws the whole texture into the target framebuffer with the fixed vertex and texture
    // coordinates and matrices.
    drawProgram.draw(GlConstants.VERTEX_COORDS, GlConstants.TEXTURE_COORDS, textureIds, GLES20.GL_TEXTURE_2D, targetFrameBuffer, GlConstants.VERTEX_MATRIX, GlConstants.TEXTURE_MATRIX);
  }

  /**
   * GL Thread
   */
  private void dispatchFrameProcessors(PreviewLayout previewLayout, FrameData.FrameSlot frameSlot) {
    // Processors run in list order on the same slot; each one receives the engine itself.
    for (int i = 0, size = frameProcessors.size(); i < size; i++) {
      FrameProcessor frameProcessor = frameProcessors.get(i);
      frameProcessor.onDrawTexture(this, previewLayout, frameSlot);
    }
  }

  /**
   * GL Thread
   */
  private void dispatchOutputTextures(PreviewLayout previewLayout, FrameData.FrameSlot frameSlot, int textureId) {
    // Outputs render in list order, each from the same texture id.
    for (int i = 0, size = outputReceivers.size(); i < size; i++) {
      RenderPipeline outputReceiver = outputReceivers.get(i);
      outputReceiver.render(this, previewLayout, frameSlot, textureId);
    }
  }

  /**
   * GL Thread  Stop final step
   */
  private void handleStop() {
    logger.log("[Lifecycle] handleStop", Logger.LogLevel.DEBUG);

    if (!this.state.equals(State.GL_CREATED)){
      logger.log("the curr state is " + state.getName() + ", try stop error!", Logger.LogLevel.ERROR);
    }
    // The old state is kept so listeners and the release step can tell whether GL resources
    // existed.
    State stateBeforeChange = state;
    // State changes and stopping is cleared before anything is released, and onStateChanged
    // receives the state from before the stop.
    state = State.THREAD_RUNNING;
    setStopping(false);
    notifyStateChanged(stateBeforeChange);

    logger.log("[Lifecycle] handleStop notifyStopBefore end", Logger.LogLevel.DEBUG);

    // GL objects are released only if prepare had completed; in any other state, onStopped is
    // still called.
    if (stateBeforeChange.equals(State.GL_CREATED)) {
      for (RenderPipeline outputReceiver : outputReceivers) {
        outputReceiver.releaseGlResources();
      }
      if (pingPongBuffer != null){
        pingPongBuffer.release();
      }
      if (programs != null){
        programs.release();
      }
      if (frameQueue != null) {
        frameQueue.clear();
      }
      if (frameBuffers != null){
        frameBuffers.release();
      }
      // The EglCore goes last, after the outputs, buffers and programs created under it.
      if (eglCore != null){
        eglCore.release();
        eglCore = null;
      }
    }
    notifyStopped(stateBeforeChange);
    logger.log("[Lifecycle] handleStop end", Logger.LogLevel.DEBUG);
  }

  /**
   * GL Thread  Stop final step
   */
  void stopOnRenderThread() {
    handleStop();
  }


  private void handleDestroy() {
    logger.log("[Lifecycle] handleDestroy", Logger.LogLevel.DEBUG);
    // Releases no GL resources; handleStop frees those. Pending control messages are dropped
    // before the thread quits.
    state = State.THREAD_QUITED;
    controlHandler.removeCallbacksAndMessages(null);
    // quitSafely is used from API 18 on, and plain quit on older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      renderThread.quitSafely();
    } else {
      renderThread.quit();
    }
    renderThread = null;
    controlHandler = null;
  }

  private void updatePreviewSize(PingPongFrameBuffer doubleBuffer, int rotation, int previewWidth, int previewHeight){
    if (doubleBuffer == null) {
      logger.log("not initialized", Logger.LogLevel.ERROR);
      return;
    }
    // For example, with a stored 90 and a raw orientation of 0, this is true: 0 is stored and
    // resize is told about the change. The next frame at 0 gives false.
    boolean rotationChange = this.rotation != rotation;
    if (rotationChange) {
      this.rotation = rotation;
      logger.log("see this log only if using 1:1 resolution and rotating the device", Logger.LogLevel.WARN);
    }
    doubleBuffer.resize(previewWidth, previewHeight, rotationChange);
  }

  /**
   * GL Thread
   */
  private void handleCapture(RenderState captureRenderState,  final SingleFrameBuffer singleFrameBuffer) {
    logger.log("takeCapture", Logger.LogLevel.DEBUG);
    FrameData.FrameSlot frameInfo = captureRenderState.frameInfo;
    CaptureCallback callback = captureRenderState.captureRequest;
    PreviewLayout previewLayout = captureRenderState.layout;

    // Mirroring is applied only when the layout is both valid and hinted.
    boolean mirror = previewLayout.isValid() && previewLayout.isHint();
    int rotation;
    // For facing 0 the rotation is 90 minus the layout orientation, so an orientation of 270 gives
    // -180. Any other facing uses 0.
    if (callback.facing == 0){
      rotation = 90 - previewLayout.getOrientation();
    } else {
      rotation = 0;
    }
    FrameResult frameResult = frameInfo.result;
    Object extra = null;
    if (frameResult != null) {
      extra = frameInfo.result.data;
    }
    // A FrameReader built from the texture program renders the source framebuffer and texture into
    // a bitmap described by frameConfig.
    FrameReader frameReader = new FrameReader(this.programs.getTextureProgram());
    FrameReader.FrameConfig frameConfig = new FrameReader.FrameConfig();
    frameConfig.rotation = rotation;
    frameConfig.mirrored = mirror;
    frameConfig.width = pingPongBuffer.getWidth();
    frameConfig.height = pingPongBuffer.getHeight();

    // Adds the pool's texture as an overlay, using the latest frame's rotation and size.
    if (callback.useLatestFrame) {
      CaptureInfo latestFrame = frameBuffers.getLatestFrame();
      frameConfig.overlayTexture = frameBuffers.getTextureId();
      // With no latest frame yet, overlayRotation falls back to 0 and overlaySize to null.
      frameConfig.overlayRotation = (latestFrame == null) ? 0 : latestFrame.getRotation();
      frameConfig.overlaySize = (latestFrame == null) ? null : latestFrame.getSize();
    }

    if (callback.forceRefresh) {
      // Size comes from the slot's buffer. The camera texture is redrawn into A, so the original
      // image is read before any processor runs.
      frameConfig.width = frameInfo.frameBuffer.getWidth();
      frameConfig.height = frameInfo.frameBuffer.getHeight();
      logger.log("capture buffer w,h:" + frameConfig.width + "," + frameConfig.height
                      + " SurfaceTextureSize w,h:" + previewLayout.getSurfaceTextureSize().width + " " + previewLayout.getSurfaceTextureSize().height + " isForceRefresh:" + callback.forceRefresh
              , Logger.LogLevel.DEBUG);
      previewLayout.getViewport().apply();
      drawToTexture(singleFrameBuffer.getTexture(), frameInfo.frameBuffer.getFrameBufferA());

      logger.log("takeCapture draw2DTextureToTarget end", Logger.LogLevel.DEBUG);

      if (callback.originalImageCallback != null) {
        frameConfig.sourceFrameBuffer = frameInfo.frameBuffer.getFrameBufferA();
        frameConfig.sourceTexture = frameInfo.frameBuffer.getTextureA();
        Bitmap bitmap = frameReader.renderToBitmap(frameConfig);
        logger.log("takeCapture originalImage readFromFrameBuffer end", Logger.LogLevel.DEBUG);
        callback.originalImageCallback.onCaptureCompleted(bitmap, extra);
        logger.log("takeCapture originalImage onCaptureCompleted end", Logger.LogLevel.DEBUG);
      }

      // With no effect callback, the capture finishes straight after the original image.
      if (callback.effectImageCallback == null) {
        callback.finish();
        logger.log("takeCapture end", Logger.LogLevel.DEBUG);
        return;
      }
      // Processors run again so A holds the effect image for this capture. Without force refresh,
      // A is read as the last preview pass left it.
      dispatchFrameProcessors(captureRenderState.layout, frameInfo);
      logger.log("takeCapture mOnCaptureEffectImageCallback dispatcherDrawTexture end", Logger.LogLevel.DEBUG);

    } else {

      if (callback.originalImageCallback != null) {
        frameConfig.sourceFrameBuffer = frameInfo.frameBuffer.getFrameBufferA();
        frameConfig.sourceTexture = frameInfo.frameBuffer.getTextureA();
        Bitmap bitmap = frameReader.renderToBitmap(frameConfig);
        logger.log("takeCapture originalImage readFromFrameBuffer end", Logger.LogLevel.DEBUG);
        callback.originalImageCallback.onCaptureCompleted(bitmap, extra);
        logger.log("takeCapture originalImage onCaptureCompleted end", Logger.LogLevel.DEBUG);
      }

      if (callback.effectImageCallback == null) {
        callback.finish();
        logger.log("takeCapture end", Logger.LogLevel.DEBUG);
        return;
      }
    }

    // The effect image is read from framebuffer A and texture A, where the processors left it.
    frameConfig.sourceFrameBuffer = frameInfo.frameBuffer.getFrameBufferA();
    frameConfig.sourceTexture = frameInfo.frameBuffer.getTextureA();
    // The bitmap uses the size, rotation, mirroring and overlay set above. Every exit path calls
    // finish exactly once.
    Bitmap bitmap = frameReader.renderToBitmap(frameConfig);
    logger.log("takeCapture mOnCaptureEffectImageCallback readFromFrameBuffer end", Logger.LogLevel.DEBUG);
    callback.effectImageCallback.onCaptureCompleted(bitmap, extra);
    logger.log("takeCapture mOnCaptureEffectImageCallback onCaptureCompleted end", Logger.LogLevel.DEBUG);
    callback.finish();
    logger.log("takeCapture end", Logger.LogLevel.DEBUG);
  }

  /**
   * Each notify helper calls the listener if one is set, and otherwise only logs.
   */
  private void notifyPrepared(EglContext sharedContext) {
    if (this.engineListener != null) {
      engineListener.onPrepared(sharedContext);
    } else {
      logger.log("notifyPrepareSuccess OnEngineLifeListener is null", Logger.LogLevel.DEBUG);
    }
  }

  private void notifyStateChanged(State state){
    if (this.engineListener != null) {
      engineListener.onStateChanged(state);
    } else {
      logger.log("notifyPrepareSuccess OnEngineLifeListener is null", Logger.LogLevel.DEBUG);
    }
  }

  private void notifyStopped(State state) {
    if (this.engineListener != null) {
      engineListener.onStopped(state);
    } else {
      logger.log("notifyStopAfter OnEngineLifeListener is null", Logger.LogLevel.DEBUG);
    }
  }

  /**
   * Carries the context to share with and an opaque user object, which each output's prepare
   * receives.
   */
  public static class PrepareParams {
    private EglContext sharedContext;

    private Object userData;

    public Object getUserData() {
      return this.userData;
    }

    public void setSharedContext(EglContext sharedContext) {
      this.sharedContext = sharedContext;
    }

    public void setUserData(Object surfaceHolder) {
      this.userData = surfaceHolder;
    }

    public EglContext getSharedContext() {
      return sharedContext;
    }
  }

  /**
   * Called from the thread that runs handlePrepare, consumeFrame and handleStop. onStateChanged
   * and onStopped receive the state from before the stop.
   */
  public interface EngineLifeListener {

    void onFrameResult(int code, RenderState frame);

    void onStateChanged(State stateBeforeChange);

    void onPrepared(EglContext sharedContext);

    void onStopped(State stateBeforeChange);
  }

  /**
   * This class reports only code 1, for an EGL_BAD_MATCH during prepare.
   */
  public interface ErrorCallback {
    void onError(int code, String message);
  }

  private class MessageHandler extends Handler {
    MessageHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message inputMessage) {
      // Maps each message code to its handler; unknown codes are ignored.
      super.handleMessage(inputMessage);
      switch (inputMessage.what) {
        case MSG_PREPARE:
          handlePrepare((PrepareParams) inputMessage.obj);
          break;
        case MSG_ADD_OUTPUT_RECEIVER:
          handleAddOutputReceiver((RenderPipeline) inputMessage.obj);
          break;
        case MSG_REMOVE_OUTPUT_RECEIVER:
          handleRemoveOutputReceiver((RenderPipeline) inputMessage.obj);
          break;
        case MSG_ON_FRAME_AVAILABLE:
          consumeFrame();
          break;
        case MSG_STOP:
          handleStop();
          break;
        case MSG_DESTROY:
          handleDestroy();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Message codes, matched in MessageHandler.
   */
  private static final int MSG_PREPARE = 1;
  private static final int MSG_ON_FRAME_AVAILABLE = 2;
  private static final int MSG_STOP = 3;
  private static final int MSG_DESTROY = 4;
  private static final int MSG_ADD_OUTPUT_RECEIVER = 5;
  private static final int MSG_REMOVE_OUTPUT_RECEIVER = 6;

  /**
   * Frame result codes, used alongside 0 for a drawn frame and -1 for a skipped one.
   */
  private static final int CODE_DIRTY = 1;
  private static final int CODE_CAPTURE = 2;

}
