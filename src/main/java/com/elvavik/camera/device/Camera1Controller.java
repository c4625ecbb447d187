/*
 * Controls one device camera at a time through the legacy android.hardware.Camera API and reports
 * each step through the notify methods inherited from BaseCameraController. The constructor
 * enumerates the cameras. openCamera waits on a lock shared by all controllers, then selectCamera
 * opens the hardware and loads its parameters into openedCamera. Preview starts only once a
 * surface and a committed preview size are both present, and frames flow through three reused
 * callback buffers. Setting changes are gathered in a PendingSettings and written in one
 * setParameters call on commit, while closeCamera turns flash off, releases the camera and reopens
 * the shared lock.
 */
package com.elvavik.camera.device;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.elvavik.camera.core.CameraImpl.CameraError;
import com.elvavik.camera.core.CameraImpl.Facing;
import com.elvavik.camera.core.CameraImpl.FlashMode;
import com.elvavik.camera.core.CameraImpl.FocusArea;
import com.elvavik.camera.core.CameraImpl.FocusMode;
import com.elvavik.camera.core.CameraImpl.JpegPicture;
import com.elvavik.camera.core.CameraImpl.PictureSize;
import com.elvavik.camera.core.CameraImpl.PreviewSize;
import com.elvavik.camera.core.CameraImpl.Size;
import com.elvavik.camera.device.CameraApi.SettingsBuilder;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.util.CameraUtils;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.Logger.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a device through the android.hardware.Camera API. Camera work is posted to the camera
 * thread, while the guard checks in the public methods run on the caller's thread.
 */
@SuppressWarnings("deprecation")
public class Camera1Controller extends BaseCameraController<CameraDescriptor> {

    private static final String TAG = "b";
    /**
     * Always true, so every AssertionError check guarded by !assertionsOff is skipped and
     * execution continues into the code after it.
     */
    private static final boolean assertionsOff = true;
    /**
     * Static, so all controllers share it; it is open while no camera is held. openCamera waits on
     * it and closes it. Only onCameraClosed, onCameraOpenFailed and an open refused for an empty
     * id open it again, so one camera is opened only after the previous one is released.
     */
    private static final ConditionVariable cameraCloseLock = new ConditionVariable(true);
    /**
     * Written on the camera thread and read by the guard checks on the caller's thread; volatile
     * makes the latest write visible there. Null means no camera is held, which is what
     * isCameraOpen reports.
     */
    private volatile Camera camera;
    private Logger logger = LogcatLogger.getInstance();
    /**
     * Used only to reach the AudioManager through the application context when the ringer is
     * silenced around a capture.
     */
    private Context context;
    /**
     * The surface last handed to the camera. The setters compare against it by reference, so
     * passing the same object again makes no hardware call; onCameraClosed clears both surface
     * fields.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;
    /**
     * A flag indicating whether preview has started.
     */
    private boolean previewStarted;
    /**
     * A flag indicating whether preview size has set.
     */
    private boolean previewSizeSet;
    /**
     * A flag indicating whether camera surface has set.
     */
    private boolean surfaceSet;
    /**
     * Set for each capture from takePicture's enableShutter; beforeTakePicture and
     * afterTakePicture both read it and must see the same value.
     */
    private boolean shutterEnabled;
    /**
     * True from startAutoFocus until the focus result, a cancel, or close. cancelPendingAutoFocus,
     * closeCamera and setFocusMode read it to decide whether camera.cancelAutoFocus must be
     * called.
     */
    private boolean autoFocusing;

    /**
     * TRUE if the camera prepared event has been dispatched.
     */
    private boolean prepareNotified;
    /**
     * Stamped just before camera.takePicture; PictureListener subtracts it from the arrival time
     * to log how long the capture took.
     */
    private long pictureStartTime = 0;
    /**
     * Ringer mode read in beforeTakePicture and written back in afterTakePicture; only touched
     * when the shutter callback is disabled on API level 23 or lower.
     */
    private int savedRingerMode;

    /**
     * Holds at most one pending fallback for autoFocus: a new request removes the old one first,
     * and the real focus callback removes it when it arrives.
     */
    private Runnable autoFocusTimeoutTask;

    /**
     * Enumeration runs in the constructor, so the camera list and the target and previous cameras
     * are filled before any open is requested.
     */
    public Camera1Controller(Context context) {
        this.context = context;
        enumerateCameras();
    }

    /**
     * Registers a CameraDescriptor for each index from 0 to getNumberOfCameras() - 1 and picks the
     * default cameras by facing.
     */
    private void enumerateCameras() {
        try {
            int count = Camera.getNumberOfCameras();
            for (int i = 0; i < count; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                CameraDescriptor camera = new CameraDescriptor(i, cameraInfo);
                addCameraInfo(camera);

                // Update and get previous camera and target camera.
                if (camera.getFacing() == Facing.FRONT) {
                    // With several cameras of one facing, the last one enumerated wins. For index
                    // 0 facing back and index 1 facing front, the target is 0 and the previous is
                    // 1; cameras of any other facing are only registered.
                    setPreviousCamera(camera);
                } else if (camera.getFacing() == Facing.BACK) {
                    setTargetCamera(camera);
                }
            }
        } catch (Exception e) {
            // Cameras registered before the failure stay in the list; the failure is reported only
            // through notifyError.
            e.printStackTrace();
            notifyError(CameraError.FAILED_TO_GET_CAMERA_INFO);
        }
    }

    /**
     * The flag is set before the listeners are told, so a listener that queries state already sees
     * focus in progress.
     */
    private void startAutoFocus() {
        logger.log("Start to auto focus", LogLevel.DEBUG);
        autoFocusing = true;
        notifyAutoFocusStart();
    }

    private void cancelAutoFocusState() {
        logger.log("Cancel auto focus", LogLevel.DEBUG);
        autoFocusing = false;
        notifyAutoFocusCancel();
    }

    /**
     * Precondition: camera is non-null whenever autoFocusing is true. Called before a capture and
     * before a new focus request so neither overlaps a focus cycle still in flight.
     */
    private void cancelPendingAutoFocus() {
        if (autoFocusing) {
            camera.cancelAutoFocus();
            cancelAutoFocusState();
        }
    }

    private void onAutoFocusSuccess() {
        logger.log("onAutoFocusSuccess", LogLevel.DEBUG);
        notifyAutoFocusSuccess();
    }

    private void onAutoFocusFailed() {
        logger.log("onAutoFocusFailed", LogLevel.DEBUG);
        notifyAutoFocusFailure();
    }

    /**
     * Runs on the camera thread after release. openedCamera is reset before it is dropped.
     * cameraCloseLock is opened last, so a waiting openCamera goes on only after all per-camera
     * state is cleared.
     */
    private void onCameraClosed() {
        logger.log("onCameraClosed", LogLevel.DEBUG);
        camera = null;
        openedCamera.reset();
        openedCamera = null;
        // Clearing these flags means a reopened camera must again receive a surface and a
        // committed preview size before startPreview proceeds or the prepared event fires.
        previewStarted = false;
        surfaceSet = false;
        previewSizeSet = false;
        prepareNotified = false;
        autoFocusing = false;

        // Dropping the stored surfaces lets the next camera accept the same SurfaceHolder or
        // SurfaceTexture object, which the setters would otherwise skip as unchanged.
        surfaceHolder = null;
        surfaceTexture = null;

        notifyCameraClosed();
        cameraCloseLock.open();
    }

    /**
     * Must run before camera.startPreview so the buffers and the frame listener are in place for
     * the first frame. The buffer size comes from openedCamera's preview size and the camera's
     * current preview format.
     */
    private void beforeCameraStartPreview() {
        logger.log("beforeCameraStartPreview", LogLevel.DEBUG);
        notifyPreviewStarting();

        Camera.Parameters params = getCameraParameters();
        if (params != null) {
            Size previewSize = openedCamera.getPreviewSize();
            int width = previewSize.width;
            int height = previewSize.height;
            int previewFormat = params.getPreviewFormat();
            PixelFormat pixelFormat = new PixelFormat();
            PixelFormat.getPixelFormatInfo(previewFormat, pixelFormat);
            // Bytes per frame of the recorded preview size. For example, 1280x720 at 12 bits per
            // pixel gives 1280 * 720 * 12 / 8 = 1,382,400. Multiplying before dividing keeps
            // 12-bit formats exact. The size comes from openedCamera, so it must match the preview
            // size committed to the camera.
            int size = width * height * pixelFormat.bitsPerPixel / 8;
            // Three buffers are queued. PreviewFrameListener hands each one back after dispatch,
            // so at most three frames are outstanding at a time.
            byte[] buffer = new byte[size];
            camera.addCallbackBuffer(buffer);

            buffer = new byte[size];
            camera.addCallbackBuffer(buffer);

            buffer = new byte[size];
            camera.addCallbackBuffer(buffer);

            // A new listener is installed on each start, replacing whatever callback was set
            // before.
            PreviewFrameListener previewFrameListener = new PreviewFrameListener();
            camera.setPreviewCallbackWithBuffer(previewFrameListener);
        } else {
            // Without parameters no buffers or listener are installed, so the preview can still
            // start but no frames are dispatched.
            logger.log("Set preview buffer and listener for camera parameters is null.", LogLevel.DEBUG);
        }
    }

    /**
     * previewStarted gates stopPreview, takePicture and autoFocus.
     */
    private void afterCameraStartPreview() {
        logger.log("afterCameraStartPreview", LogLevel.DEBUG);
        previewStarted = true;
        notifyPreviewStarted();
    }

    /**
     * Cancelling a running focus cycle first keeps the capture from overlapping it;
     * notifyCaptureStart follows the ringer change.
     */
    private void beforeTakePicture() {
        logger.log("beforeTakePicture", LogLevel.DEBUG);
        cancelPendingAutoFocus();
        // Only when the caller asked for no shutter callback, and only on API level 23 (M) and
        // below; on later versions the ringer is left as it is.
        if (!shutterEnabled && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                try {
                    // Silence the device unless it is already silent or vibrating; restored after the picture.
                    savedRingerMode = audioManager.getRingerMode();
                    if (savedRingerMode != AudioManager.RINGER_MODE_SILENT &&
                            savedRingerMode != AudioManager.RINGER_MODE_VIBRATE) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        notifyCaptureStart();
    }

    private void onTakePictureFailed() {
        logger.log("onTakePictureFailed", LogLevel.DEBUG);
        notifyCaptureFailed();
    }

    /**
     * Runs after a delivered picture and also on the failure path in takePicture, so the ringer is
     * restored and capture end is reported either way.
     */
    private void afterTakePicture() {
        logger.log("afterTakePicture", LogLevel.DEBUG);
        if (!shutterEnabled && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                try {
                    // If the ringer still equals the saved mode, nothing is written. Otherwise the
                    // saved mode is written back, whatever made the change in between.
                    if (audioManager.getRingerMode() != savedRingerMode){
                        audioManager.setRingerMode(savedRingerMode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        notifyCaptureEnd();
    }

    /**
     * The frame callback is removed before the preview stops, so no frame is dispatched once
     * stopping has begun.
     */
    private void beforeCameraStopPreview() {
        logger.log("beforeCameraStopPreview", LogLevel.DEBUG);
        camera.setPreviewCallbackWithBuffer(null);
        notifyPreviewStopping();
    }

    /**
     * With previewStarted false, takePicture, autoFocus and stopPreview return early until the
     * next successful start.
     */
    private void afterCameraStopPreview() {
        logger.log("afterCameraStopPreview", LogLevel.DEBUG);
        previewStarted = false;
        notifyPreviewStopped();
    }

    /**
     * Notify camera ready if preview size set and surface set.
     */
    private void maybeNotifyPrepared() {
        // Called from both surface setters and from commit, so whichever of the two arrives last
        // fires the event. prepareNotified keeps it to one event until a surface is cleared, the
        // camera closes, or selectCamera resets it.
        if (previewSizeSet && surfaceSet && !prepareNotified) {
            onCameraPrepared();
            prepareNotified = true;
        }
    }

    private void onCameraPrepared() {
        logger.log("onCameraPrepared", LogLevel.DEBUG);
        notifyCameraPrepared();
    }

    /**
     * Reports the auto focus result and restores the given focus mode.
     */
    private void applyFocusMode(final FocusMode focusMode, Camera.Parameters parameters, boolean triggerResult) {
        try {
            if (camera != null) {
                // A false result counts as failure only when the camera supports focus, so a
                // metering-only camera always reports success. The timeout task passes true, so a
                // missing callback is also reported as success.
                if (!triggerResult && openedCamera.isFocusSupported()) {
                    onAutoFocusFailed();
                } else {
                    onAutoFocusSuccess();
                }
                autoFocusing = false;
                camera.cancelAutoFocus();
            }
        } catch (Exception e) {
            autoFocusing = false;
            e.printStackTrace();
        } finally {
            // AUTO is never replaced by autoFocus, so only other modes need restoring. The
            // parameters object is the one captured in autoFocus, so it writes back that call's
            // other values together with the original mode.
            if (focusMode != FocusMode.AUTO) {
                parameters.setFocusMode(focusMode.toString());
                if (applyParameters(parameters)) {
                    logger.log("Resume to " + focusMode + " mode and clear areas.", LogLevel.DEBUG);
                } else {
                    logger.log("Failed to resume to " + focusMode + " mode.", LogLevel.ERROR);
                }
            }
        }
    }

    /**
     * Reports the descriptor that selectCamera has already filled from the camera's parameters.
     */
    private void onCameraOpenSuccess(String cameraId, Camera camera) {
        logger.log("onCameraOpenSuccess", LogLevel.DEBUG);
        notifyCameraOpened(openedCamera);
    }

    /**
     * The single point where parameters reach the camera. It returns false when no camera is held,
     * when the parameters are null, or when setParameters throws, which the Camera API does for
     * values the driver rejects.
     */
    private boolean applyParameters(Camera.Parameters parameters) {
        if (camera != null && parameters != null) {
            try {
                camera.setParameters(parameters);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Listeners get the callback buffer itself, which PreviewFrameListener queues back to the
     * camera as soon as this returns.
     */
    private void dispatchPreviewFrame(byte[] data) {
        notifyFrame(data);
    }

    /**
     * Releases a camera that was opened before the failure, so the next open starts from no camera
     * held.
     */
    private void onCameraOpenFailed(CameraError error) {
        logger.log("onCameraOpenFailed", LogLevel.DEBUG);
        try {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opening the lock here lets the next openCamera continue at once instead of waiting out
        // its timeout.
        cameraCloseLock.open();
        notifyCameraOpenFailed(error);
        notifyError(error);
    }

    /**
     * Both descriptor checks are skipped because assertionsOff is true; only the JPEG bytes are
     * placed in the JpegPicture.
     */
    private void onJpegPictureTaken(byte[] data) {
        logger.log("onJpegPictureTaken", LogLevel.DEBUG);
        CameraDescriptor camera = this.openedCamera;
        if (!assertionsOff && camera == null) {
            throw new AssertionError("Opened camera info must not be null on jpeg picture taken.");
        }

        if (!assertionsOff && camera.getAspectRatio() == null) {
            throw new AssertionError("Preview ratio must not be null on jpeg picture taken.");
        }

        JpegPicture picture = new JpegPicture();
        picture.data = data;
        notifyJpegPictureTaken(picture);
    }

    /**
     * Reads the current camera parameters and loads them into the opened camera info.
     *
     * @return Camera Parameters, or null if they could not be read
     */
    public Camera.Parameters getCameraParameters() {
        // Returns null when no camera is held or the read throws; callers treat null as a failed
        // step and skip their parameter changes.
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                // Every successful read also reloads openedCamera, so each caller refreshes the
                // descriptor as a side effect.
                openedCamera.loadParameters(params);
                return params;
            } catch (Exception e) {
                e.printStackTrace();
                logger.log("Getting camera parameters failed detail:/n", LogLevel.ERROR, e);
                return null;
            }
        }
        return null;
    }

    /**
     * The guard, the focus cancel and the flash change run on the caller's thread; only the
     * release is posted to the camera thread.
     */
    @Override
    public void closeCamera() {
        if (camera == null) {
            logger.log("closeCamera and mCamera == null", LogLevel.DEBUG);
            return;
        }
        if (autoFocusing) {
            camera.cancelAutoFocus();
            cancelAutoFocusState();
        }
        // Flash is turned off through a commit with now=false, so the descriptor is updated but no
        // flash-changed event fires. This is skipped when OFF is not in the supported list.
        if (CameraUtils.containsItem(FlashMode.OFF, openedCamera.getFlashModes())) {
            createSettings()
                    .setFlashModeInternal(FlashMode.OFF, false)
                    .commit();
        }

        postToCameraThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the camera thread, since a close queued earlier may already
                // have released the camera.
                if (camera == null) {
                    return;
                }
                try {
                    camera.release();
                    // onCameraClosed, and with it the reopening of the shared lock, runs only
                    // after release returns normally.
                    onCameraClosed();
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(CameraError.CLOSE_CAMERA_ERROR);
                }
            }
        });
    }

    /**
     * All three preconditions are checked on the caller's thread before anything is posted. A
     * missing one only logs, and the call does nothing.
     */
    @Override
    public void startPreview() {
        if (camera == null) {
            logger.log("Start preview failed for mCamera == null.", LogLevel.DEBUG);
            return;
        }
        if (!surfaceSet) {
            logger.log("Start preview failed for surface not set.", LogLevel.DEBUG);
            return;
        }
        if (!previewSizeSet) {
            logger.log("Start preview failed for preview size not set", LogLevel.DEBUG);
            return;
        }
        postToCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    beforeCameraStartPreview();
                    camera.startPreview();
                    flushMainThread();
                    // afterCameraStartPreview runs only when startPreview did not throw, so
                    // previewStarted stays false after a failed start.
                    afterCameraStartPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log("Start preview failed:/n", LogLevel.DEBUG, e);
                    notifyError(CameraError.START_PREVIEW_ERROR);
                }
            }
        });
    }

    @Override
    public void stopPreview() {
        // Does nothing unless the preview was started.
        if (!previewStarted) {
            logger.log("Stop preview and preview not start yet.", LogLevel.DEBUG);
            return;
        }
        postToCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The frame callback is removed before camera.stopPreview;
                    // afterCameraStopPreview runs only when stopPreview returns, so previewStarted
                    // stays true after a failure.
                    beforeCameraStopPreview();
                    flushMainThread();
                    camera.stopPreview();
                    afterCameraStopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log("Stop preview failed:/n", LogLevel.ERROR, e);
                    notifyError(CameraError.STOP_PREVIEW_ERROR);
                }
            }
        });
    }

    /**
     * Each call returns a fresh builder, so values recorded in one builder are never seen by
     * another and reach the camera only when that builder commits.
     */
    public PendingSettings createSettings() {
        return new PendingSettings();
    }

    @Override
    public SettingsBuilder getSettings() {
        return createSettings();
    }

    /**
     * Runs directly on the caller's thread rather than being posted to the camera thread.
     */
    @Override
    public void setDisplayOrientation(int displayOrientation) {
        if (camera == null) {
            logger.log("set display orientation failed for mCamera == null", LogLevel.ERROR);
            return;
        }
        CameraDescriptor camera = this.openedCamera;
        if (!assertionsOff && camera == null) {
            throw new AssertionError("Opened camera info must not be null on set display orientation.");
        }
        try {
            this.camera.setDisplayOrientation(displayOrientation);
            // Here camera is the local descriptor, which shadows the field. The same degrees value
            // goes to the hardware as display orientation and to the descriptor as rotation.
            camera.setRotation(displayOrientation);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log("set display orientation failed see detail:/n", LogLevel.ERROR, e);
        }
    }

    /**
     * Only previewStarted is checked on the caller's thread; the rotation change and the capture
     * run on the camera thread.
     */
    @Override
    public void takePicture(final int rotation, boolean longClick, final boolean enableShutter) {
        if (!previewStarted) {
            logger.log("take Jpeg Picture failed for preview not start.", LogLevel.DEBUG);
            return;
        }
        postToCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    shutterEnabled = enableShutter;

                    beforeTakePicture();
                    flushMainThread();
                    Camera.Parameters params = getCameraParameters();
                    if (params != null) {
                        // The rotation is recorded in the descriptor even when applyParameters
                        // then fails, so the descriptor can hold a rotation the camera did not
                        // accept.
                        params.setRotation(rotation);
                        openedCamera.setPictureRotation(rotation);
                        if (!applyParameters(params)) {
                            logger.log("Set camera rotation failed before take picture.", LogLevel.DEBUG);
                        } else {
                            logger.log("Set camera rotation: " + rotation, LogLevel.DEBUG);
                        }
                    } else {
                        logger.log("set camera rotation for mCamera == null", LogLevel.ERROR);
                    }

                    pictureStartTime = System.currentTimeMillis();
                    // The raw-image callback is null. The shutter callback is passed only when
                    // enableShutter is true, and PictureListener receives the JPEG data.
                    camera.takePicture((enableShutter ? new ShutterListener() : null), null, new PictureListener());
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log("Failed to take picture:/n ", LogLevel.ERROR, e);
                    // The failure path runs afterTakePicture as well, so a silenced ringer is
                    // restored and listeners still get capture end.
                    onTakePictureFailed();
                    afterTakePicture();
                }
            }
        });
    }

    /**
     * Passing the same texture object again changes nothing. If the camera throws, the stored
     * texture and surfaceSet keep their previous values and SET_SURFACE_ERROR is reported.
     */
    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        if (camera == null) {
            logger.log("Set surfaceTexture failed for mCamera == null.", LogLevel.ERROR);
            return;
        }
        if (surfaceTexture != null && surfaceTexture != this.surfaceTexture) {
            try {
                camera.setPreviewTexture(surfaceTexture);
                this.surfaceTexture = surfaceTexture;
                surfaceSet = true;
                maybeNotifyPrepared();
            } catch (Exception e) {
                e.printStackTrace();
                logger.log("set preview surface texture failed see detail:/n", LogLevel.ERROR, e);
                notifyError(CameraError.SET_SURFACE_ERROR);
            }
        } else if (surfaceTexture == null) {
            // Clearing only resets the stored state and does not call the camera; the reset
            // prepareNotified lets the next surface fire the prepared event again.
            logger.log("Clear camera preview surface.", LogLevel.DEBUG);
            this.surfaceTexture = null;
            surfaceSet = false;
            prepareNotified = false;
        }
    }

    /**
     * Follows the same rules as setPreviewTexture: reference comparison, no camera call on clear,
     * and prepared re-armed after a clear.
     */
    @Override
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        if (camera == null) {
            logger.log("Set surfaceHolder failed for mCamera == null.", LogLevel.ERROR);
            return;
        }
        if (surfaceHolder != null && surfaceHolder != this.surfaceHolder) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                this.surfaceHolder = surfaceHolder;
                surfaceSet = true;
                maybeNotifyPrepared();
            } catch (Exception e) {
                e.printStackTrace();
                logger.log("Set surfaceHolder failed see detail:/n", LogLevel.ERROR, e);
                notifyError(CameraError.SET_SURFACE_ERROR);
            }
        } else if (surfaceHolder == null) {
            this.surfaceHolder = null;
            surfaceSet = false;
            prepareNotified = false;
        }
    }

    /**
     * Opening takes two hops on the camera thread: this task waits for the previous camera to be
     * released, then selectCamera posts a second task that performs the open.
     */
    @Override
    public void openCamera(final String cameraId, final long timeout) {
        postToCameraThread(new Runnable() {
            @Override
            public void run() {
                // block waits up to timeout milliseconds for the lock to open. When it times out,
                // onCameraOpenFailed reports OPEN_CAMERA_TIMEOUT and no camera is opened.
                long openStart = System.currentTimeMillis();
                // Wait until the previously opened camera has been released.
                if (!cameraCloseLock.block(timeout)) {
                    logger.log("Open camera timeout.", LogLevel.ERROR);
                    onCameraOpenFailed(CameraError.OPEN_CAMERA_TIMEOUT);
                    return;
                } else {
                    // Closing the lock right after passing it makes a later openCamera wait until
                    // this camera is released or its open fails.
                    cameraCloseLock.close();
                    // If the lock was already open the cost is normally 0 and nothing is logged; a
                    // wait of 120 ms logs "Takes 120ms to close previous camera."
                    long openCost = System.currentTimeMillis() - openStart;
                    if (openCost > 0) {
                        logger.log("Takes " + openCost + "ms to close previous camera.", LogLevel.WARN);
                    }
                }
                selectCamera(cameraId);
            }
        });
    }

    /**
     * Runs on the caller's thread. It swaps the focus mode to AUTO if needed, starts the driver's
     * focus cycle, and schedules a fallback that restores the mode if no result arrives.
     */
    @Override
    public void autoFocus(List<FocusArea> focusAreas, List<FocusArea> meteringAreas) {

        LogLevel logLevel = LogLevel.ERROR;
        if (!previewStarted) {
            logger.log("Could not auto focus before preview start.", logLevel);
            return;
        }
        if (openedCamera == null) {
            logger.log("Could not auto focus before camera open", logLevel);
            return;
        }
        if (!openedCamera.isFocusSupported() && !openedCamera.isMeteringSupported()) {
            logger.log("This camera do not support focus and metering", logLevel);
            return;
        }
        FocusMode focusMode = openedCamera.getFocusMode();
        if (focusMode == null) {
            logger.log("Count not auto focus for focusMode == null", LogLevel.ERROR);
            return;
        }

        try {
            // A running cycle is cancelled first, so the parameter change and the new cycle do not
            // overlap an older one.
            cancelPendingAutoFocus();
            final Camera.Parameters parameters = getCameraParameters();
            if (parameters == null) {
                logger.log("Count not auto focus for parameters == null", LogLevel.DEBUG);
                return;
            }
            // Areas are written only for what the camera supports. An empty or null list writes
            // null, which in the Camera API lets the driver choose the area itself.
            if (openedCamera.isFocusSupported()) {
                if (focusAreas != null && !focusAreas.isEmpty()) {
                    List<Camera.Area> focusList = new ArrayList<>();
                    for (FocusArea focusArea : focusAreas) {
                        Camera.Area area = new Camera.Area(focusArea.rect, focusArea.weight);
                        focusList.add(area);

                    }
                    parameters.setFocusAreas(focusList);
                } else {
                    parameters.setFocusAreas(null);
                }
            }
            if (openedCamera.isMeteringSupported()) {
                if (meteringAreas != null && !meteringAreas.isEmpty()) {
                    List<Camera.Area> meteringList = new ArrayList<>();
                    for (FocusArea focusArea : meteringAreas) {
                        Camera.Area area = new Camera.Area(focusArea.rect, focusArea.weight);
                        meteringList.add(area);
                    }
                    parameters.setMeteringAreas(meteringList);
                } else {
                    parameters.setMeteringAreas(null);
                }
            }
            final CameraDescriptor cameraInfo = openedCamera;
            List<FocusMode> supportedFocusModes = cameraInfo.getFocusModes();
            // The mode is switched to AUTO only when it is not already AUTO and AUTO is supported;
            // otherwise focus runs in the current mode. applyFocusMode later restores the original
            // focusMode.
            if (focusMode != FocusMode.AUTO && CameraUtils.containsItem(FocusMode.AUTO, supportedFocusModes)) {
                logger.log("Change focus mode to auto-focus", LogLevel.DEBUG);
                parameters.setFocusMode(FocusMode.AUTO.toString());
            }
            if (applyParameters(parameters)) {
                startAutoFocus();
                // Any fallback left from an earlier request is removed, so at most one timeout is
                // pending.
                if (autoFocusTimeoutTask != null) {
                    removeMainThreadCallbacks(autoFocusTimeoutTask);
                    autoFocusTimeoutTask = null;
                }
                final FocusMode finalFocusMode = focusMode;
                // Fallback in case the auto focus callback does not arrive in time.
                autoFocusTimeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        logger.log("Execute autoFocus callback main thread.", LogLevel.DEBUG);
                        applyFocusMode(finalFocusMode, parameters, true);
                    }
                };
                // After 3000 ms without a focus result, the fallback reports success and restores
                // the focus mode.
                runOnMainThreadDelayed(autoFocusTimeoutTask, 3000);
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // The real result removes the pending fallback first, so applyFocusMode is
                        // not run a second time by the timeout.
                        if (autoFocusTimeoutTask != null) {
                            removeMainThreadCallbacks(autoFocusTimeoutTask);
                            autoFocusTimeoutTask = null;
                        }
                        applyFocusMode(finalFocusMode, parameters, success);
                    }
                });
            } else {
                logger.log("Trigger auto focus failed for apply camera parameters failed.", LogLevel.ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the error is reported, the fallback is removed, and, if startAutoFocus
            // had already run, a focus failure is reported and the driver's cycle is cancelled.
            try {
                logger.log("Trigger auto focus failed:/n", LogLevel.ERROR, e);
                notifyError(CameraError.TRIGGER_AUTO_FOCUS_ERROR);
                removeMainThreadCallbacks(autoFocusTimeoutTask);
                if (autoFocusing) {
                    onAutoFocusFailed();
                    autoFocusing = false;
                    camera.cancelAutoFocus();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * The open itself is posted again to the camera thread, so it always runs there whether
     * selectCamera is reached from openCamera or called directly.
     */
    @Override
    public void selectCamera(final String id) {
        postToCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A held camera blocks a new open; the caller must close it first.
                    if (camera != null) {
                        logger.log("Open camera and mCamera != null should close old camera before start a new camera.", LogLevel.ERROR);
                        return;
                    }
                    if (TextUtils.isEmpty(id)) {
                        logger.log("Open camera failed with empty camera id.", LogLevel.ERROR);
                        // No camera will be held after this return, so the lock is opened again
                        // for the next openCamera.
                        cameraCloseLock.open();
                        return;
                    }

                    prepareNotified = false;
                    // A non-numeric id makes parseInt throw; the catch below reports
                    // OPEN_CAMERA_ERROR through onCameraOpenFailed, which also reopens the lock.
                    camera = Camera.open(Integer.parseInt(id));
                    // openedCamera must be assigned before getCameraParameters, which loads into
                    // it. A null descriptor makes that load throw inside getCameraParameters,
                    // which then returns null, so the open is reported as failed.
                    openedCamera = findCameraById(id);
                    Camera.Parameters params = getCameraParameters();
                    if (camera != null && params != null) {
                        openedCamera.loadParameters(params);
                        onCameraOpenSuccess(id, camera);
                    } else {
                        logger.log("Open camera failed for camera parameters is null", LogLevel.ERROR);
                        onCameraOpenFailed(CameraError.OPEN_CAMERA_ERROR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log("Open camera failed see detail:/n", LogLevel.ERROR, e);
                    onCameraOpenFailed(CameraError.OPEN_CAMERA_ERROR);
                }
            }
        });
    }

    @Override
    public boolean isCameraOpen() {
        return camera != null;
    }

    /**
     * Collects changes and applies them in one setParameters call on commit. A setter records a
     * value only when it differs from what openedCamera holds. null and -1 mean "leave unchanged",
     * so -1 itself can never be committed for zoom.
     */
    public class PendingSettings implements SettingsBuilder {
        /**
         * Shadows the outer constant with the same value, so the assertion checks in the setters
         * are skipped as well.
         */
        private final static boolean assertionsOff = true;

        private FlashMode flashMode = null;
        private FocusMode focusMode = null;
        private PreviewSize previewSize = null;
        private PictureSize pictureSize = null;
        /**
         * -1 marks "unset", so a zoom of -1 can never be recorded or committed.
         */
        private int zoom = -1;
        /**
         * Frames per second; applyToParameters matches it against fixed ranges that the Camera API
         * reports in thousandths.
         */
        private int previewFps = -1;
        private int exposureCompensation = -1;
        private Boolean oisEnabled = null;
        private int[] previewFpsRange = null;
        private int beautyLevel = -1;
        private Boolean videoStabilization = null;
        private Boolean mirror = null;
        /**
         * True only through the public setFlashMode. closeCamera passes false, so commit updates
         * the descriptor without firing a flash-changed event.
         */
        private boolean applyFlashNow;

        /**
         * Private, so builders are created only through createSettings and getSettings.
         */
        private PendingSettings() {
        }

        /**
         * An unsupported mode is logged and dropped. A mode equal to the descriptor's is not
         * recorded, so commit neither writes nor announces it, and applyFlashNow changes only when
         * a value is recorded.
         */
        private SettingsBuilder setFlashModeInternal(FlashMode flashMode, boolean now) {
            if (camera == null) {
                logger.log("Set flash mode failed for mCamera == null", LogLevel.ERROR);
                return this;
            }
            CameraDescriptor camera = openedCamera;
            if (!assertionsOff && camera == null) {
                throw new AssertionError("Opened camera info must not be null on set flash mode.");
            }
            if (!CameraUtils.containsItem(flashMode, camera.getFlashModes())) {
                logger.log("Flash mode [" + flashMode + "] is not supported.", LogLevel.ERROR);
            } else {
                FlashMode currentFlashMode = camera.getFlashMode();
                if (currentFlashMode == null || !currentFlashMode.equals(flashMode)) {
                    this.flashMode = flashMode;
                    applyFlashNow = now;
                }
            }
            return this;
        }

        /**
         * Starts from freshly read parameters, which also reloads openedCamera, and overlays only
         * the values recorded in this builder.
         */
        private boolean applyToParameters() {
            Camera.Parameters params = getCameraParameters();
            if (params != null) {
                if (flashMode != null) {
                    params.setFlashMode(flashMode.toString());
                }
                if (focusMode != null) {
                    params.setFocusMode(focusMode.toString());
                }
                if (pictureSize != null) {
                    params.setPictureSize(pictureSize.width, pictureSize.height);
                    // The picture format is set to JPEG whenever a picture size is committed.
                    params.setPictureFormat(ImageFormat.JPEG);
                }
                if (previewSize != null) {
                    params.setPreviewSize(previewSize.width, previewSize.height);
                }
                if (zoom != -1) {
                    params.setZoom(zoom);
                }
                if (previewFps != -1) {
                    List<int[]> previewFps = params.getSupportedPreviewFpsRange();
                    if (previewFps != null && !previewFps.isEmpty()) {
                        for (int[] range : previewFps) {
                            // Only fixed ranges match. A request of 30 fps selects {30000, 30000};
                            // if no such range is listed, nothing is written for fps.
                            if (range[0] == range[1] && range[0] == this.previewFps * 1000) {
                                params.setPreviewFpsRange(range[0], range[1]);
                                break;
                            }
                        }
                    }
                }
                if (exposureCompensation != -1) {
                    params.setExposureCompensation(exposureCompensation);
                }
                if (oisEnabled != null) {
                    // Written under a vendor parameter key as 1 for enabled or 0 for disabled.
                    params.set("meitu-ois-onoff", oisEnabled ? 1 : 0);
                }
                if (previewFpsRange != null && previewFpsRange.length == 2) {
                    // Written after the fps match, so an explicit range overrides a matched fixed
                    // range when both are recorded.
                    params.setPreviewFpsRange(previewFpsRange[0], previewFpsRange[1]);
                }
                if (beautyLevel != -1) {
                    // A vendor parameter key; only non-negative levels reach it, since
                    // setBeautyLevel ignores negative values.
                    params.set("face-beauty", beautyLevel);
                }
                if (videoStabilization != null) {
                    params.setVideoStabilization(videoStabilization);
                }

                // All recorded values go to the camera in one setParameters call, so a rejection
                // drops every one of them together.
                return applyParameters(params);
            }
            return false;
        }

        /**
         * There is no range check here; a value equal to the descriptor's current zoom is not
         * recorded.
         */
        @Override
        public SettingsBuilder setZoom(int zoom) {
            if (camera == null) {
                logger.log("Set zoom failed for mCamera == null", LogLevel.ERROR);
                return this;
            }
            CameraDescriptor camera = openedCamera;
            if (!assertionsOff && camera == null) {
                throw new AssertionError("Opened camera info must not be null on set zoom");
            }
            if (camera.getZoom() != zoom) {
                this.zoom = zoom;
            }
            return this;
        }

        @Override
        public SettingsBuilder setFlashMode(FlashMode flashMode) {
            return setFlashModeInternal(flashMode, true);
        }

        /**
         * A running focus cycle is cancelled for any supported mode, even one equal to the current
         * mode, which is then left unrecorded.
         */
        @Override
        public SettingsBuilder setFocusMode(FocusMode focusMode) {
            if (camera == null) {
                logger.log("Set focus mode failed for mCamera == null", LogLevel.ERROR);
                return this;
            }
            CameraDescriptor camera = openedCamera;
            if (!assertionsOff && camera == null) {
                throw new AssertionError("Opened camera info must not be null on set focus mode.");
            }
            if (!CameraUtils.containsItem(focusMode, camera.getFocusModes())) {
                logger.log("Focus mode [" + focusMode + "] is not supported.", LogLevel.ERROR);
            } else {
                // Cancel a running auto focus before changing the focus mode.
                if (autoFocusing) {
                    // The outer field is named explicitly because the local camera here is the
                    // descriptor.
                    Camera1Controller.this.camera.cancelAutoFocus();
                    cancelAutoFocusState();
                }
                FocusMode currentFocusMode = camera.getFocusMode();
                if (currentFocusMode == null || !currentFocusMode.equals(focusMode)) {
                    this.focusMode = focusMode;
                }
            }
            return this;
        }

        /**
         * A null size is logged and ignored. A size equal to the descriptor's picture size is not
         * recorded, so commit leaves it alone.
         */
        @Override
        public SettingsBuilder setPictureSize(PictureSize size) {
            if (camera == null) {
                logger.log("Set picture size failed for mCamera == null", LogLevel.ERROR);
                return this;
            }
            if (size == null) {
                logger.log("Set picture failed for pictureSize == null", LogLevel.ERROR);
                return this;
            }
            CameraDescriptor camera = openedCamera;
            if (!assertionsOff && camera == null) {
                throw new AssertionError("Opened camera info must not be null on set picture size");
            }
            Size currentPictureSize = camera.getPictureSize();
            if (currentPictureSize == null || !currentPictureSize.equals(size)) {
                this.pictureSize = size;
            }
            return this;
        }

        /**
         * A size equal to the descriptor's preview size is not recorded, so its commit neither
         * sets previewSizeSet nor fires the prepared event.
         */
        @Override
        public SettingsBuilder setPreviewSize(PreviewSize size) {
            if (size == null) {
                logger.log("Set preview size failed for previewSize == null", LogLevel.ERROR);
                return this;
            }
            if (camera == null) {
                logger.log("Set preview size failed for mCamera == null", LogLevel.ERROR);
                return this;
            }
            CameraDescriptor camera = openedCamera;
            if (!assertionsOff && camera == null) {
                throw new AssertionError("Opened camera info must not be null on set preview size.");
            }
            Size currentSize = camera.getPreviewSize();
            if (currentSize == null || !currentSize.equals(size)) {
                this.previewSize = size;
            }
            return this;
        }

        /**
         * Only the manufacturer named in the check can record a value, and only for a camera not
         * facing back; on any other device the call records nothing.
         */
        @Override
        public SettingsBuilder setOisEnabled(boolean enable) {
            if (camera == null) {
                logger.log("Set meitu osi enable failed for mCamera == null", LogLevel.ERROR);
                return this;
            }
            CameraDescriptor camera = openedCamera;
            if (!assertionsOff && camera == null) {
                throw new AssertionError("Opened camera info must not be null on setMeiosOisEnabled");
            }
            // OIS is only toggled on Meitu devices, and never for the back camera.
            String brand = Build.MANUFACTURER;
            if ("Meitu".equalsIgnoreCase(brand)) {
                if (camera.getFacing() == Facing.BACK) {
                    return this;
                }
                oisEnabled = enable;
            }
            return this;
        }

        /**
         * The descriptor is updated and the change events fire only after the camera accepts the
         * parameters. On failure the descriptor keeps its old values and
         * INIT_CAMERA_PARAMETERS_ERROR is reported.
         */
        @Override
        public boolean commit() {
            boolean result = applyToParameters();
            CameraDescriptor info = openedCamera;
            if (result) {
                if (info != null) {
                    if (flashMode != null) {
                        info.setFlashMode(flashMode);
                        if (applyFlashNow) {
                            notifyFlashModeChanged(flashMode);
                        }
                        logger.log("Set flash mode: " + flashMode, LogLevel.DEBUG);
                    }
                    if (focusMode != null) {
                        info.setFocusMode(focusMode);
                        notifyFocusModeChanged(focusMode);
                        logger.log("Set focus mode: " + focusMode, LogLevel.DEBUG);
                    }
                    if (previewSize != null) {
                        info.setPreviewSize(previewSize);
                        // previewSizeSet is set before maybeNotifyPrepared, so the prepared event,
                        // if due, fires before the preview-size-changed event.
                        previewSizeSet = true;
                        maybeNotifyPrepared();
                        notifyPreviewSizeChanged(previewSize);
                        logger.log("Set preview size: " + previewSize, LogLevel.DEBUG);
                    }
                    if (pictureSize != null) {
                        info.setPictureSize(pictureSize);
                        notifyPictureSizeChanged(pictureSize);
                        logger.log("Set picture size: " + pictureSize, LogLevel.DEBUG);
                    }
                    if (zoom != -1) {
                        info.setZoom(zoom);
                        logger.log("Set zoom value: " + zoom, LogLevel.DEBUG);
                    }
                    if (previewFps != -1) {
                        logger.log("Set preview fps: " + previewFps, LogLevel.DEBUG);
                    }
                    if (exposureCompensation != -1) {
                        logger.log("Set exposure value: " + exposureCompensation, LogLevel.DEBUG);
                    }
                    if (videoStabilization != null) {
                        logger.log("Set video stabilization: " + videoStabilization, LogLevel.DEBUG);
                    }
                    if (mirror != null) {
                        // Mirror is stored only after a successful commit, even though it is never
                        // sent to the camera.
                        info.setMirror(mirror);
                        logger.log("Set mirror: " + mirror, LogLevel.DEBUG);
                    }
                }
            } else {
                if (flashMode != null) {
                    logger.log("Failed to set flash mode: " + flashMode, LogLevel.DEBUG);
                }
                if (focusMode != null) {
                    logger.log("Failed to set focus mode: " + focusMode, LogLevel.DEBUG);
                }
                if (previewSize != null) {
                    logger.log("Failed to set preview size: " + previewSize, LogLevel.DEBUG);
                }
                if (pictureSize != null) {
                    logger.log("Failed to set picture size: " + pictureSize, LogLevel.DEBUG);
                }
                if (zoom != -1) {
                    logger.log("Failed to set zoom value: " + zoom, LogLevel.DEBUG);
                }
                if (previewFps != -1) {
                    logger.log("Failed to set preview fps: " + previewFps, LogLevel.DEBUG);
                }
                if (exposureCompensation != -1) {
                    logger.log("Failed to set exposure value: " + exposureCompensation, LogLevel.DEBUG);
                }
                if (videoStabilization != null) {
                    logger.log("Failed to set video stabilization: " + videoStabilization, LogLevel.DEBUG);
                }

                notifyError(CameraError.INIT_CAMERA_PARAMETERS_ERROR);
            }

            return result;
        }

        /**
         * Unlike most setters, this records the value without comparing it to the descriptor; it
         * takes effect only if a matching fixed range exists.
         */
        @Override
        public SettingsBuilder setPreviewFps(int fps) {
            if (camera == null) {
                logger.log("Set preview fps range failed for mCamera == null", LogLevel.ERROR);
                return this;
            }
            previewFps = fps;
            return this;
        }

        /**
         * Nothing is recorded when the descriptor reports no video stabilization support.
         */
        @Override
        public SettingsBuilder setVideoStabilization(boolean enable) {
            if (camera == null) {
                logger.log("Set video stabilization failed for mCamera == null", LogLevel.ERROR);
                return this;
            }
            if (openedCamera.isVideoStabilizationSupported()) {
                videoStabilization = enable;
            }
            return this;
        }

        /**
         * The camera has no mirror parameter; the choice is kept in the camera info, which the
         * picture reads.
         */
        @Override
        public SettingsBuilder setMirror(boolean enable) {
            // Recorded even when no camera is held; it reaches the descriptor only through a
            // successful commit.
            mirror = enable;
            return this;
        }

        @Override
        public SettingsBuilder setBeautyLevel(int level) {
            if (camera == null) {
                logger.log("Set meitu beauty level failed for mCamera == null", LogLevel.ERROR);
                return this;
            }
            // The beauty level is only applied on Meitu devices.
            String brand = Build.MANUFACTURER;
            // On any other manufacturer the call records nothing.
            if (!"Meitu".equalsIgnoreCase(brand)) {
                return this;
            }
            // Negative levels are ignored, which keeps the -1 "unset" marker from being recorded.
            if (level < 0) {
                return this;
            }
            beautyLevel = level;
            return this;
        }
    }

    /**
     * Passed to takePicture only when enableShutter is true, so notifyShutter fires only for those
     * captures.
     */
    private class ShutterListener implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
            notifyShutter();
        }
    }

    /**
     * Preview frame data listener.
     */
    private class PreviewFrameListener implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            dispatchPreviewFrame(data);
            // Handing the buffer back keeps the queue filled; without it the three queued buffers
            // run out and frame callbacks stop arriving.
            camera.addCallbackBuffer(data); // should call for every frame data
        }
    }

    private class PictureListener implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // If pictureStartTime was stamped 450 ms before this callback, the log reads "Takes
            // 450ms to take picture(...)".
            long cost = System.currentTimeMillis() - pictureStartTime;
            logger.log("Takes " + cost + "ms to take picture(" + openedCamera.getPictureSize() + ").",
                    LogLevel.DEBUG);

            onJpegPictureTaken(data);
            // The picture is delivered before afterTakePicture, so listeners get the JPEG before
            // the ringer is restored and capture end is reported.
            afterTakePicture();
        }
    }

}
