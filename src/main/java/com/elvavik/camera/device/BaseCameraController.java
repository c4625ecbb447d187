/*
 * Abstract base for camera controllers that keeps the list of known cameras, the opened, target
 * and previous camera slots, and the listener lists that subclasses notify. It owns two Handlers:
 * one on the main looper, and one on a dedicated HandlerThread that subclasses reach through
 * postToCameraThread. Nearly every notify method posts its callback to the main handler, so
 * listeners run on the main thread in posting order. The constructor starts the camera thread, and
 * release closes any open camera before queueing quitCameraThread on that same thread, after which
 * posts to it are dropped.
 */
package com.elvavik.camera.device;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.core.CameraImpl.CameraError;
import com.elvavik.camera.core.CameraImpl.FlashMode;
import com.elvavik.camera.core.CameraImpl.FocusMode;
import com.elvavik.camera.core.CameraImpl.JpegPicture;
import com.elvavik.camera.core.CameraImpl.PictureSize;
import com.elvavik.camera.core.CameraImpl.PreviewSize;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.library.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * CameraInfo is the concrete descriptor type a subclass stores in cameraInfos and in the three
 * camera slots.
 */
public abstract class BaseCameraController<CameraInfo extends CameraImpl.CameraInfo> implements CameraApi {

    private static final String TAG = "a";

    private Handler mainHandler;
    /**
     * The opened, previous and target slots are compared by reference in the is...Open methods, so
     * they must hold the very instances kept in cameraInfos, not equal copies.
     */
    protected CameraInfo openedCamera;
    protected CameraInfo previousCamera;
    private Handler cameraHandler;
    private HandlerThread cameraThread;
    protected CameraInfo targetCamera;
    /**
     * Filled by addCameraInfo with no duplicate check; findCameraById returns the first entry
     * whose id matches.
     */
    protected List<CameraInfo> cameraInfos;

    private Logger logger = LogcatLogger.getInstance();
    /**
     * Listener lists are written by the add methods on the caller's thread and read by posted
     * tasks on the main thread; the class has no remove methods.
     */
    private List<ErrorListener> errorListeners = new ArrayList<>();
    private List<EventListener> eventListeners = new ArrayList<>();
    private List<CaptureListener> captureListeners = new ArrayList<>();
    private List<FrameListener> frameListeners = new ArrayList<>();
    private List<AutoFocusListener> autoFocusListeners = new ArrayList<>();
    private List<ShutterEventListener> shutterEventListeners = new ArrayList<>();

    /**
     * Sets up the thread eagerly, so every controller owns a live camera thread from construction
     * until the quit task queued by release runs.
     */
    public BaseCameraController() {
        super();
        this.cameraInfos = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        initCameraThread();
    }

    /**
     * Linear scan over cameraInfos; returns null when no entry matches.
     */
    protected CameraInfo findCameraById(String cameraId) {
        for (CameraInfo info : cameraInfos) {
            if (info.getId().equals(cameraId)) {
                return info;
            }
        }

        return null;
    }

    @Override
    public void release() {
        // Closing is requested before the quit task is queued, so any camera-thread work that
        // closeCamera posts runs ahead of the quit.
        if (isCameraOpen()) {
            closeCamera();
        }
        // If the camera thread is already gone, postToCameraThread drops this task and nothing is
        // logged.
        postToCameraThread(new Runnable() {
            @Override
            public void run() {
                logger.log("Release camera completed", Logger.LogLevel.DEBUG);
                quitCameraThread();
            }
        });
    }

    @Override
    public void addAutoFocusListener(AutoFocusListener listener) {
        if (listener != null) {
            autoFocusListeners.add(listener);
        }
    }

    @Override
    public void addErrorListener(ErrorListener listener) {
        if (listener != null) {
            errorListeners.add(listener);
        }
    }

    @Override
    public void addEventListener(EventListener listener) {
        if (listener != null) {
            eventListeners.add(listener);
        }
    }

    @Override
    public void addFrameListener(FrameListener listener) {
        if (listener != null) {
            frameListeners.add(listener);
        }
    }

    @Override
    public void addShutterEventListener(ShutterEventListener listener) {
        // Only this list rejects duplicates; the other add methods accept the same listener again,
        // and it is then called once per registration.
        if (listener != null && !shutterEventListeners.contains(listener)) {
            shutterEventListeners.add(listener);
        }
    }

    @Override
    public void addCaptureListener(CaptureListener listener) {
        if (listener != null) {
            captureListeners.add(listener);
        }
    }

    /**
     * Callable from any thread; the runnable always runs later on the main looper, never inline,
     * even when the caller is already on the main thread.
     */
    protected void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    protected void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Like every notify method here except notifyFrame, it only posts: listeners see the event
     * after the caller has moved on, and the list is read when the task runs, so listeners added
     * in between are included.
     */
    protected void notifyPreviewStarted() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onPreviewStarted(BaseCameraController.this);
                }
            }
        });
    }

    /**
     * Reaches ErrorListeners only. notifyCameraOpenFailed is a separate channel to EventListeners,
     * and neither calls the other.
     */
    protected void notifyError(final CameraError error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // This loop and the one in notifyCaptureStart use an iterator, so adding to the
                // same list from inside a callback throws ConcurrentModificationException, whereas
                // the indexed loops elsewhere reach the newly added listener.
                for (ErrorListener errorListener : errorListeners) {
                    errorListener.onError(error);
                }
            }
        });
    }

    protected void notifyCameraOpenFailed(final CameraError error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onCameraOpenFailed(BaseCameraController.this, error);
                }
            }
        });
    }

    // Delivered synchronously on the calling thread.
    protected void notifyFrame(byte[] data) {
        // Each listener receives the same array instance, in registration order, before this
        // method returns.
        for (int i = 0; i < frameListeners.size(); i++) {
            frameListeners.get(i).onFrame(data);
        }
    }

    protected void notifyCaptureStart() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CaptureListener captureListener : captureListeners) {
                    captureListener.onCaptureStart();
                }
            }
        });
    }

    protected void notifyCaptureFailed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < captureListeners.size(); i++) {
                    captureListeners.get(i).onCaptureFailed();
                }
            }
        });
    }

    protected void notifyAutoFocusStart() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < autoFocusListeners.size(); i++) {
                    autoFocusListeners.get(i).onAutoFocusStart();
                }
            }
        });
    }

    protected void notifyFlashModeChanged(final FlashMode flashMode) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onFlashModeChanged(flashMode);
                }
            }
        });
    }

    protected void notifyFocusModeChanged(final FocusMode focusMode) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onFocusModeChanged(focusMode);
                }
            }
        });
    }

    protected void notifyAutoFocusSuccess() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < autoFocusListeners.size(); i++) {
                    autoFocusListeners.get(i).onAutoFocusSuccess();
                }
            }
        });
    }

    protected void notifyAutoFocusFailure() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < autoFocusListeners.size(); i++) {
                    autoFocusListeners.get(i).onAutoFocusFailure();
                }
            }
        });
    }

    protected void notifyAutoFocusCancel() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < autoFocusListeners.size(); i++) {
                    autoFocusListeners.get(i).onAutoFocusCancel();
                }
            }
        });
    }

    protected void notifyPreviewStopped() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onPreviewStopped(BaseCameraController.this);
                }
            }
        });
    }

    protected void notifyCameraPrepared() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onCameraPrepared(BaseCameraController.this);
                }
            }
        });
    }

    protected void notifyCameraClosed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onCameraClosed(BaseCameraController.this);
                }
            }
        });
    }

    protected void notifyPreviewStarting() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onPreviewStarting(BaseCameraController.this);
                }
            }
        });
    }

    /**
     * cameraInfo is captured when the task is posted, so listeners get the descriptor passed here
     * even if openedCamera changes before the task runs.
     */
    protected void notifyCameraOpened(final CameraInfo cameraInfo) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onCameraOpened(BaseCameraController.this, cameraInfo);
                }
            }
        });
    }

    protected void notifyJpegPictureTaken(final JpegPicture jpegPicture) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < captureListeners.size(); i++) {
                    captureListeners.get(i).onJpegPictureTaken(jpegPicture);
                }
            }
        });
    }

    protected void notifyPictureSizeChanged(final PictureSize pictureSize) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onPictureSizeChanged(pictureSize);
                }
            }
        });
    }

    protected void notifyPreviewSizeChanged(final PreviewSize previewSize) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onPreviewSizeChanged(previewSize);
                }
            }
        });
    }

    protected void notifyCaptureEnd() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < captureListeners.size(); i++) {
                    captureListeners.get(i).onCaptureEnd();
                }
            }
        });
    }

    protected void notifyPreviewStopping() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < eventListeners.size(); i++) {
                    eventListeners.get(i).onPreviewStopping(BaseCameraController.this);
                }
            }
        });
    }

    protected void notifyShutter() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < shutterEventListeners.size(); i++) {
                    shutterEventListeners.get(i).onShutter();
                }
            }
        });
    }

    @Override
    public String getTargetCameraId() {
        // Null when no target has been set.
        if (targetCamera != null) return targetCamera.getId();
        else return null;
    }

    @Override
    public String getPreviousCameraId() {
        if (previousCamera != null) return previousCamera.getId();
        else return null;
    }

    @Override
    public boolean isCameraOpen() {
        return openedCamera != null;
    }

    @Override
    public boolean hasPreviousCamera() {
        return previousCamera != null;
    }

    @Override
    public boolean hasTargetCamera() {
        return targetCamera != null;
    }

    /**
     * Compares references, so this is also true when both openedCamera and targetCamera are null.
     */
    @Override
    public boolean isTargetOpen() {
        return openedCamera == targetCamera;
    }

    @Override
    public boolean isPreviousOpen() {
        // Same reference comparison as isTargetOpen, so this is also true when no camera is open
        // and no previous camera is set.
        return openedCamera == previousCamera;
    }

    /**
     * Once quitCameraThread has cleared the handler, tasks are silently dropped, so work posted
     * after release never runs.
     */
    protected void postToCameraThread(Runnable task) {
        if (cameraHandler != null) {
            cameraHandler.post(task);
        }
    }

    // Blocks until the main thread has handled everything posted before this call.
    protected boolean flushMainThread() {
        // A fresh lock per call, so concurrent flushes never wake each other.
        final Object lock = new Object();
        final Runnable notifier = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };

        // The lock is held while posting; the notifier needs the same monitor, so it cannot call
        // notifyAll until wait has released it, and the wakeup cannot be lost.
        synchronized (lock) {
            // If Handler.post fails, as it does when the main looper is exiting, the method
            // returns true without waiting.
            if (mainHandler.post(notifier)) {
                try {
                    // Called on the main thread this would wait forever, since the notifier queued
                    // behind it could never run.
                    lock.wait();
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait early and reports false; the notifier still runs
                    // later on the main thread.
                    return false;
                }
            }
        }
        return true;
    }

    protected void setTargetCamera(CameraInfo targetCamera) {
        this.targetCamera = targetCamera;
    }

    protected void setPreviousCamera(CameraInfo previousCamera) {
        this.previousCamera = previousCamera;
    }

    /**
     * Only removes runnables the caller still holds; the notify methods post fresh anonymous
     * runnables, which cannot be removed this way.
     */
    protected void removeMainThreadCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    protected void addCameraInfo(CameraInfo cameraInfo) {
        this.cameraInfos.add(cameraInfo);
    }

    @Override
    public Handler getCameraHandler() {
        return cameraHandler;
    }

    /**
     * HandlerThread.getLooper blocks until the started thread has prepared its looper, so the new
     * Handler is bound to that thread's queue from the start.
     */
    public void initCameraThread() {
        cameraThread = new HandlerThread("Camera_Thread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    public void quitCameraThread() {
        // A second release posts a second quit task before the first has run; the thread is
        // already gone when it runs.
        if (cameraThread == null) {
            return;
        }
        // quitSafely, available from API 18, lets messages already due run before the looper
        // stops; older releases fall back to quit, which discards pending messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cameraThread.quitSafely();
        } else {
            cameraThread.quit();
        }
        // Clearing both fields makes later postToCameraThread calls no-ops and makes
        // getCameraHandler return null.
        cameraThread = null;
        cameraHandler = null;
    }

}
