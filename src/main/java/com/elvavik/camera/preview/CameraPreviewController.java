/*
 * Connects the camera behaviour to a GL preview renderer created in onCreate, feeding it camera
 * frames, sizes and orientation and forwarding its callbacks. Each SurfaceTexture frame requests a
 * render pass, in which onRenderFrame updates the FPS display, notifies render listeners and runs
 * the active ProcessorStage chain over a ping-pong frame buffer, dispatching a texture for display
 * before or between stages. SurfaceTexture creation and release are bound to the camera on the
 * main thread and reported to texture listeners, GL start and stop reach lifecycle listeners, and
 * frame data goes to frame listeners. Calls such as onViewCreated and onContainerDestroyed rely on
 * objects made in onCreate, so it must run first.
 */
package com.elvavik.camera.preview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.elvavik.camera.core.CameraBehavior;
import com.elvavik.camera.core.CameraContainer;
import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.core.FrameCallbacks;
import com.elvavik.camera.preview.core.FrameData;
import com.elvavik.camera.preview.core.PreviewController;
import com.elvavik.camera.preview.core.callback.MessageListener;
import com.elvavik.camera.preview.core.render.FrameResult;
import com.elvavik.camera.preview.core.render.PingPongFrameBuffer;
import com.elvavik.camera.util.FrameRateCounter;
import com.elvavik.camera.util.ObjectPool;
import com.elvavik.camera.widget.CameraPreviewLayout;
import com.elvavik.library.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraPreviewController extends CameraBehavior implements FrameRateCounter.FpsListener {

  private static final String TAG = "a";

  private Logger                   logger             = LogcatLogger.getInstance();
  private int                      displayOrientation;
  private AudioManager             audioManager;
  private MessageListener          messageListener;
  private PreviewBase              previewCallback;
  private TimestampListener        timestampListener;
  private float                    zoom               = 1.0F;
  private int                      orientationHint    = -1;
  private CameraImpl.PreviewSize          surfaceSize;
  private boolean                  started            = false;
  private int                      skippedFrames      = 0;
  private int                      droppedFrames      = 0;

  /**
   * Set when setProcessors receives a different stage list; the next render pass rebuilds
   * activeProcessors from it and clears the flag.
   */
  private boolean                  processorsDirty    = true;
  private List<ProcessorStage> activeProcessors   = new ArrayList<>();
  private ProcessorStage[]     processors;

  private ProcessorStage[]     fallbackProcessors;
  /**
   * Position in activeProcessors after which the frame is dispatched for display; -2 means the
   * unprocessed frame is dispatched before the first stage.
   */
  private int                      fallbackIndex      = -2;
  private boolean                  indexDirty         = true;

  /**
   * Read only by canUseImageReader during onCreate, so changes made afterwards do not reach the
   * existing renderer.
   */
  private boolean                  useImageReader     = true;
  private PreviewController      renderCore;

  private final Handler            mainHandler        = new Handler(Looper.getMainLooper());
  private FrameCounter          frameCounter;
  private int[]                    textureIds         = null;
  private int                      textureWidth       = 0;
  private int                      textureHeight      = 0;
  /**
   * Cleared by switchFilter to skip every stage while frames are still dispatched; atomic so that
   * a change made on another thread is seen by the render pass.
   */
  private AtomicBoolean            processingEnabled  = new AtomicBoolean(true);

  /**
   * fpsMeter counts rendered frames and reports to onFpsUpdate; inputFpsMeter counts frames
   * arriving from the SurfaceTexture and has no listener.
   */
  private final FrameRateCounter fpsMeter      = new FrameRateCounter(this, null);
  private final FrameRateCounter inputFpsMeter = new FrameRateCounter(null, null);

  private ObjectPool<FrameResult> bufferPool = new ObjectPool<>(4);

  private final List<LifecycleListener>     lifecycleListeners = new ArrayList<>(10);
  private final List<Object>                lockObjects        = new ArrayList<>(10);
  private final List<TextureListener>       textureListeners   = new ArrayList<>(10);
  private final List<FrameListener>         frameListeners     = new ArrayList<>(10);
  private final List<RenderListener>        renderListeners    = new ArrayList<>(10);

  /**
   * GL start fans out to the lifecycle listeners' onStart; GL stop goes through releaseTextures,
   * which deletes textures before calling their onStop.
   */
  private final FrameData.GLLifecycleListener stateListener = new FrameData.GLLifecycleListener() {

    @Override
    public void onGlStart() {
      notifyLifecycleStart();
    }

    @Override
    public void onGlStop() {
      releaseTextures();
    }

  };

  /**
   * Posts refreshCamera to the main looper rather than running it on the renderer's callback
   * thread.
   */
  private final FrameCallbacks.FirstFrameRenderListener firstFrameListener = new FrameCallbacks.FirstFrameRenderListener() {
    @Override
    public void onFirstFrameRendered() {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          refreshCamera();
        }
      });
    }
  };

  private final FrameData.RenderCallback surfaceTextureListener = new FrameData.RenderCallback() {

    // Kept from creation so that the destroyed callback, which gets no argument, can release the
    // same texture.
    private SurfaceTexture surfaceTexture;

    @Override
    public void onSurfaceTextureDestroyed() {
      onSurfaceTextureReleased(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureCreated(SurfaceTexture texture) {
      surfaceTexture = texture;
      onSurfaceTextureAvailable(surfaceTexture);

      // From API 21 frame-available callbacks run on the camera handler's thread; earlier versions
      // cannot take a handler.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        surfaceTexture.setOnFrameAvailableListener(frameAvailableListener, getCamera().getHandler());
      } else {
        surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
      }
    }

  };

  private final FrameCallbacks.FrameDataCallback frameProvider = new FrameCallbacks.FrameDataCallback() {
    @Override
    public FrameResult onFrameData(FrameCallbacks.FrameConfig data) {
      return processFrame(data);
    }
  };

  private final FrameData.TextureModifierHook renderCallback = new FrameData.TextureModifierHook() {
    @Override
    public void onRenderFrame(FrameData.FrameSlot slot) {
      CameraPreviewController.this.onRenderFrame(slot);
    }
  };

  private final SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
      // Each new camera frame asks the renderer for a pass and, when a preview layout exists,
      // shows the input frame rate.
      if (renderCore != null) {
        renderCore.requestRender();

        CameraPreviewLayout layout = getPreviewLayout();

        long fps = inputFpsMeter.onFrame();
        if (layout != null) {
          layout.setInputFps(fps);
        }

      }
    }
  };

  /**
   * Only orientation and callback can be set. Zoom starts at 1.0, and the timestamp listener and
   * message listener stay null.
   */
  public static final class Builder {
    private TimestampListener timestampListener;
    private PreviewBase callback;
    private MessageListener messageListener;
    private float initialZoom = 1.0F;
    private int orientation = -1;

    public Builder setOrientation(int orientation) {
      this.orientation = orientation;
      return this;
    }

    public Builder setCallback(PreviewBase callback) {
      this.callback = callback;
      return this;
    }

    public CameraPreviewController build() {
      return new CameraPreviewController(this);
    }

  }

  private CameraPreviewController(Builder builder) {
    this.messageListener = builder.messageListener;
    this.zoom = builder.initialZoom;
    this.timestampListener = builder.timestampListener;
    this.orientationHint = builder.orientation;
    this.previewCallback = builder.callback;
  }

  /**
   * Each stage gets the A and B framebuffers and textures plus the frame size, and its return
   * value goes to swapIfResult. With fallbackIndex -2, texture A is dispatched before stage 0;
   * otherwise it is dispatched after stage fallbackIndex unless that is the last stage. With no
   * active stages nothing is dispatched here, and with processing off the stages are skipped but
   * dispatches still happen.
   */
  private void renderFrame(PingPongFrameBuffer frameBuffer) {
    refreshActiveProcessors();
    updateFallbackIndex();

    final int count = activeProcessors.size();

    for (int i = 0; i < count; i++) {
      final ProcessorStage processor = activeProcessors.get(i);
      if (i == 0 && fallbackIndex == -2) {
        dispatchFrame(frameBuffer, frameBuffer.getTextureA());
      }

      if (processingEnabled.get()) {
        final int result = processor.process(frameBuffer.getFrameBufferA(), frameBuffer.getFrameBufferB(), frameBuffer.getTextureA(), frameBuffer.getTextureB(),
            frameBuffer.getWidth(), frameBuffer.getHeight());
        frameBuffer.swapIfResult(result);
      }

      if (i == fallbackIndex && i != count - 1) {
        dispatchFrame(frameBuffer, frameBuffer.getTextureA());
      }
    }
  }

  private void dispatchFrame(PingPongFrameBuffer frameBuffer, int textureId) {
    if (renderCore != null) {
      renderCore.renderFrameRequest(frameBuffer, textureId);
    }
  }

  private void notifyRenderListeners(FrameData.FrameSlot slot) {
    for (int i = 0; i < renderListeners.size(); i++) {
      renderListeners.get(i).onRender(slot);
    }
  }

  /**
   * Shrinks the size so the shorter side is 480 while keeping the aspect ratio; sizes whose
   * shorter side is already at most 480 pass through unchanged. For 1920x1080 the ratio is
   * 480/1080, giving about 853x480, because the compound multiply truncates to int.
   */
  private int[] computeReducedSize(CameraImpl.PreviewSize size) {
    int w = size.width;
    int h = size.height;

    final int minDimen = Math.min(w, h);

    if (minDimen <= 480) {
      return new int[] {w, h};
    }

    float ratio = 480.0F / minDimen;

    w *= ratio;
    h *= ratio;

    return new int[] {w, h};
  }

  /**
   * Scales the camera preview size by ratio and resizes the surface texture only when the result
   * differs from the last size applied, returning true when it did. For 1280x720 at ratio 1.5 the
   * size becomes 1920x1080. Does nothing without camera info, renderer or preview size.
   */
  private boolean updateSurfaceTextureSize(float ratio) {
    final CameraImpl.CameraInfo cameraInfo = getCameraInfo();
    if (cameraInfo != null && renderCore != null) {
      CameraImpl.PreviewSize previewSize = cameraInfo.getPreviewSize();
      if (previewSize != null) {
        int w = (int) (previewSize.width * ratio);
        int h = (int) (previewSize.height * ratio);

        if (surfaceSize == null || surfaceSize.width != w || surfaceSize.height != h) {
          logger.log("Set surface texture size: " + w + "x" + h, Logger.LogLevel.DEBUG);
          renderCore.setSurfaceTextureSize(w, h);
          surfaceSize = new CameraImpl.PreviewSize(w, h);

          return true;
        }
      }
    }

    return false;
  }

  private FrameResult obtainFrame() {
    FrameResult frame = bufferPool.acquire();
    if (frame == null) {
      frame = new FrameResult();
      frame.data = new Object();
    }
    return frame;
  }

  private void updateOrientation() {
    if (renderCore != null) {
      if (orientationHint == -1) {
        // With no orientation hint the device orientation is used, offset by 90; for example, 270
        // gives (270 + 90) % 360 = 0.
        displayOrientation = (getDeviceOrientation() + 90) % 360;
        renderCore.setProcessOrientation(displayOrientation);
        logger.log("Update process orientationA: " + displayOrientation, Logger.LogLevel.DEBUG);
      } else {
        displayOrientation = (orientationHint + 90) % 360;
        renderCore.setProcessOrientation(displayOrientation);
        logger.log("Update process orientationB: " + displayOrientation, Logger.LogLevel.DEBUG);
      }
    }
  }

  /**
   * isActive is sampled only when the list is rebuilt, so a stage that changes its own flag takes
   * effect only after a later setProcessors call marks the list dirty.
   */
  private void refreshActiveProcessors() {
    if (processorsDirty) {
      activeProcessors.clear();
      if (processors != null) {
        for (int i = 0; i < processors.length; i++) {
          final ProcessorStage processor = processors[i];
          if (processor.isActive()) {
            activeProcessors.add(processor);
          }
        }
      }

      indexDirty = true;
      processorsDirty = false;
    }
  }

  /**
   * Scans fallbackProcessors from the end for the first active stage and stores that stage's
   * position in activeProcessors; if the stage is missing from a non-empty active list, or no
   * fallback stage is active, the index becomes -2. With no fallback stages the index keeps its
   * value. For example, fallback stages [X, Y] with Y active and third in the active list give
   * fallbackIndex 2.
   */
  private void updateFallbackIndex() {
    if (indexDirty) {
      if (fallbackProcessors != null && fallbackProcessors.length > 0) {
        for (int i = fallbackProcessors.length - 1; i >= 0; i--) {
          ProcessorStage target = fallbackProcessors[i];
          if (target.isActive()) {
            for (int j = 0; j < activeProcessors.size(); j++) {
              if (activeProcessors.get(j) == target) {
                fallbackIndex = j;
                break;
              }
              if (j == activeProcessors.size() - 1) {
                fallbackIndex = -2;
              }
            }
            break;
          }
          if (i == 0) {
            fallbackIndex = -2;
          }
        }
      }

      indexDirty = false;
    }
  }

  /**
   * Drops the stage array, then clears activeProcessors and sets it to null; called from
   * onContainerDestroyed after the renderer is destroyed.
   */
  private void releaseProcessors() {
    if (processors != null) {
      processors = null;
    }

    if (activeProcessors != null) {
      activeProcessors.clear();
      activeProcessors = null;
    }
  }

  private boolean canUseImageReader() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && useImageReader;
  }

  /**
   * Called by the renderer through frameProvider, which onPreviewStarting registers with the
   * reduced size. A pooled FrameResult gets format 0 and a front-camera mirror flag only when data
   * is present, while frame listeners are called in every case, possibly with null data.
   */
  protected FrameResult processFrame(FrameCallbacks.FrameConfig data) {
    final FrameResult frame = obtainFrame();

    if (data.data != null) {
      frame.format = 0;
      frame.mirror = getCameraInfo().getFacing() == CameraImpl.Facing.FRONT;
    }

    for (int i = 0; i < frameListeners.size(); i++) {
      FrameListener listener = frameListeners.get(i);
      listener.onFrame(data.data, data.width, data.height, data.rotation);
    }

    return frame;
  }

  /**
   * Called by fpsMeter; the value is handed to the timestamp listener on the main thread.
   */
  @Override
  public void onFpsUpdate(final long fps) {
    if (timestampListener != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          timestampListener.onTimestamp(fps);
        }
      });
    }
  }

  /**
   * Pushes the layout's display rectangle on the surface into the renderer as its valid rect;
   * onDisplayAreaChanged does the same.
   */
  @Override
  protected void onPreviewRectChanged(Rect oldBounds, Rect newBounds) {
    super.onPreviewRectChanged(oldBounds, newBounds);

    final CameraPreviewLayout layout = getPreviewLayout();
    if (layout != null) {
      RectF rect = layout.getDisplayRectOnSurface();
      renderCore.setValidRect(rect);
    }
  }

  /**
   * The camera is bound later on the main thread, while texture listeners are called right away on
   * the calling thread, so they may run before the camera has the texture.
   */
  protected void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        getCamera().setPreviewTexture(surfaceTexture);
      }
    });
    for (int i = 0; i < textureListeners.size(); i++) {
      textureListeners.get(i).onTextureAttached(surfaceTexture);
    }
  }

  @Override
  protected void onPreviewSizeChanged(CameraImpl.PreviewSize previewSize) {
    super.onPreviewSizeChanged(previewSize);
    renderCore.setPreviewSize(previewSize.width, previewSize.height);
  }

  /**
   * Sets the sensor orientation as the process orientation; updateOrientation replaces it when the
   * preview starts.
   */
  @Override
  protected void onCameraOpened(CameraImpl camera, CameraImpl.CameraInfo cameraInfo) {
    super.onCameraOpened(camera, cameraInfo);
    setCameraEnabled(false);
    if (renderCore != null) {
      renderCore.setProcessOrientation(camera.getSensorOrientation());
    }
  }

  @Override
  protected void onCreate(CameraContainer container, Bundle savedInstanceState) {
    super.onCreate(container, savedInstanceState);
    Context context = getContext();
    renderCore = new PreviewController(context, canUseImageReader(), messageListener);

    renderCore.setCameraHandler(getCamera().getHandler());
    renderCore.setOnSurfaceTextureLifeCycleListener(surfaceTextureListener);
    renderCore.setOnFirstFrameRenderListener(firstFrameListener);
    renderCore.setOnGLLifeCycleListener(stateListener);
    renderCore.setOnTextureModifierListener(renderCallback);
    // updateOrientation stores nothing while renderCore is null, so on a first onCreate
    // displayOrientation is still 0 here.
    renderCore.setProcessOrientation(displayOrientation);
    renderCore.setErrorCallback(messageListener);

    // onContainerDestroyed calls release on this counter, so destroying the container needs
    // onCreate to have run.
    frameCounter = new FrameCounter();
    frameCounter.setCount(0);
    audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
  }

  @Override
  protected void onViewCreated(CameraContainer container, CameraPreviewLayout previewLayout, Bundle savedInstanceState) {
    super.onViewCreated(container, previewLayout, savedInstanceState);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    // Needs renderCore, so onCreate must come first; the renderer's view fills the preview layout.
    previewLayout.setPreviewView(renderCore.getView(), params);
  }

  /**
   * Called through renderCallback for each render pass; render listeners see the slot before the
   * processor chain runs on its frame buffer.
   */
  public void onRenderFrame(FrameData.FrameSlot slot) {
    final PingPongFrameBuffer buffer = slot.frameBuffer;
    final CameraPreviewLayout   layout = getPreviewLayout();
    if (layout != null && layout.isFpsEnabled()) {
      layout.setFps(fpsMeter.onFrame());
    }
    notifyRenderListeners(slot);
    renderFrame(buffer);
  }

  public void postToRenderThread(Runnable taskOnRenderThread) {
    renderCore.runOnRenderThread(taskOnRenderThread);
  }

  @Override
  protected void onFrame(byte[] data) {
    super.onFrame(data);
    if (renderCore != null) {
      renderCore.feedFrame(data);
    }
  }

  /**
   * An empty call is ignored, so the stage list cannot be cleared this way. Stages are compared by
   * identity, and a new array holding the same stages replaces the stored one without forcing a
   * rebuild.
   */
  public void setProcessors(ProcessorStage... processors) {
    if (processors.length == 0) return;

    // The same stages in the same order keep the current active list.
    if (this.processors != null && this.processors.length == processors.length) {
      int i = 0;
      for (; i < this.processors.length; i++) {
        if (this.processors[i] != processors[i]) {
          break;
        }
      }
      if (i >= this.processors.length) {
        this.processors = processors;
        return;
      }
    }

    processorsDirty = true;
    this.processors = processors;
  }

  public boolean addLifecycleListener(LifecycleListener listener) {
    // Null listeners and listeners already registered (by equals) are rejected with false.
    if (listener != null && !lifecycleListeners.contains(listener)) {
      return lifecycleListeners.add(listener);
    }
    return false;
  }

  /**
   * The factor scales the surface texture size, not the camera zoom; before camera info or the
   * renderer exist only the stored value changes, and onPreviewStarting applies it later.
   */
  public void setScale(float zoom) {
    this.zoom = zoom;
    this.updateSurfaceTextureSize(this.zoom);
  }

  @Override
  protected void setDeviceOrientation(int displayMode) {
    super.setDeviceOrientation(displayMode);
    updateOrientation();
  }

  @Override
  protected void onDisplayAreaChanged(Rect oldBounds, Rect newBounds) {
    super.onDisplayAreaChanged(oldBounds, newBounds);

    final CameraPreviewLayout  layout = getPreviewLayout();
    if (layout != null) {
      RectF rect = layout.getDisplayRectOnSurface();
      renderCore.setValidRect(rect);
    }
  }

  /**
   * Mirrors onSurfaceTextureAvailable: unbinding the camera is posted to the main thread, while
   * texture listeners are told at once.
   */
  protected void onSurfaceTextureReleased(final SurfaceTexture surfaceTexture) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        getCamera().clearPreviewTexture(surfaceTexture);
      }
    });
    for (int i = 0; i < textureListeners.size(); i++) {
      textureListeners.get(i).onTextureDetached(surfaceTexture);
    }
  }

  @Override
  protected void onContainerResumed(CameraContainer container) {
    super.onContainerResumed(container);
    if (renderCore != null) {
      renderCore.onResume();
    }
  }

  @Override
  protected void onPreviewStarting(CameraImpl camera) {
    super.onPreviewStarting(camera);
    updateOrientation();
    final CameraImpl.CameraInfo cameraInfo = getCameraInfo();
    if (cameraInfo != null) {
      CameraImpl.PreviewSize previewSize = cameraInfo.getPreviewSize();
      if (previewSize == null) {
        logger.log("Failed to setup preview size.", Logger.LogLevel.ERROR);
        return;
      }

      // Clearing the last size forces updateSurfaceTextureSize to reapply it for the new preview
      // even if the numbers match.
      surfaceSize = null;

      // The renderer's YUV input uses the full preview size in NV21, while frame data callbacks
      // use the reduced size computed below.
      renderCore.initYUV(previewSize.width, previewSize.height, ImageFormat.NV21);

      int[] res = computeReducedSize(previewSize);

      renderCore.setFrameDataCallback(frameProvider, res[0], res[1]);

      updateSurfaceTextureSize(zoom);
    }
  }

  @Override
  protected void onContainerPaused(CameraContainer container) {
    super.onContainerPaused(container);
    if (renderCore != null) {
      renderCore.onPause();
    }
  }

  /**
   * Turns the processor chain on or off; frames keep being displayed either way.
   */
  public void switchFilter(boolean enabled) {
    processingEnabled.set(enabled);
  }

  @Override
  protected void onPreviewStarted(CameraImpl camera) {
    super.onPreviewStarted(camera);
    renderCore.resetIsFirstFrame();
  }

  public void setUseImageReader(boolean useImageReader) {
    logger.log("setEnableImageReader=" + useImageReader, Logger.LogLevel.DEBUG);
    this.useImageReader = useImageReader;
  }

  @Override
  protected void onContainerDestroyed(CameraContainer container) {
    super.onContainerDestroyed(container);
    if (renderCore != null) {
      renderCore.onDestroy();
    }
    releaseProcessors();
    frameCounter.release();
  }

  protected void notifyLifecycleStart() {
    for (int i = 0; i < lifecycleListeners.size(); i++) {
      LifecycleListener listener = lifecycleListeners.get(i);
      listener.onStart();
    }
  }

  /**
   * Deletes the two texture names if they are allocated, zeroes the recorded size, then calls
   * onStop on the lifecycle listeners.
   */
  protected void releaseTextures() {
    if (textureIds != null) {
      GLES20.glDeleteTextures(2, textureIds, 0);
      textureIds = null;
    }

    textureWidth = 0;
    textureHeight = 0;

    for (int i = 0; i < lifecycleListeners.size(); i++) {
      LifecycleListener listener = lifecycleListeners.get(i);
      listener.onStop();
    }
  }

  /**
   * Receives the values reported by the output frame rate counter, on the main thread.
   */
  public interface TimestampListener {

    void onTimestamp(long timestamp);
  }

  public interface RenderListener {

    /**
     * Called on render.
     *
     * @param slot the frame slot while rendering.
     */
    void onRender(FrameData.FrameSlot slot);
  }

  /**
   * process gets the ping-pong pair, A first, together with the frame size; its return value goes
   * to PingPongFrameBuffer.swapIfResult.
   */
  public interface ProcessorStage {

    int process(int fbo0, int fbo1, int tex0, int tex1, int width, int height);

    boolean isActive();

  }

  public interface FrameListener {

    void onFrame(byte[] data, int width, int height, int rotation);

  }

  public interface LifecycleListener {

    void onStart();

    void onStop();

  }

  public abstract static class PreviewBase {

  }

  /**
   * Notified synchronously from the SurfaceTexture lifecycle callbacks, possibly before the camera
   * binding or unbinding posted to the main thread has run.
   */
  public interface TextureListener {

    void onTextureAttached(SurfaceTexture surfaceTexture);

    void onTextureDetached(SurfaceTexture surfaceTexture);

  }

}
