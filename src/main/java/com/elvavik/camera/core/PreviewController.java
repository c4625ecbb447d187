/*
 * Drives a camera preview through its host's lifecycle. Lifecycle, permission and camera-device
 * callbacks become calls on a StateCamera controller and updates to a CameraPreviewLayout. Opening
 * starts in onCreate or onStart once the camera permission is granted. onCameraOpened then commits
 * sizes and modes, the preview starts from onCameraPrepared, and the first frame, posted to the
 * main thread, marks the preview as started and hides the cover. Aspect-ratio changes and camera
 * switches are multi-step transitions: they stop the preview and resume in onPreviewStopped or
 * onCameraClosed, tracked by atomic flags that isCameraProcessing reads to refuse overlapping
 * work. Captured JPEGs get mirror, rotation, EXIF orientation and a crop rectangle, and failed
 * opens lead to a lookup of installed security programs.
 */
package com.elvavik.camera.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elvavik.camera.device.CameraApi;
import com.elvavik.camera.device.StateCamera;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.security.SecurityProgramLoader;
import com.elvavik.camera.util.CameraGestureDetector;
import com.elvavik.camera.util.CameraSettings;
import com.elvavik.camera.util.CameraUtils;
import com.elvavik.camera.util.ExifUtils;
import com.elvavik.camera.widget.CameraPreviewLayout;
import com.elvavik.library.log.Logger;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends CameraCallbackAdapter, whose constructor receives the same StateCamera kept here as
 * cameraController. Subclasses can hook onRawOrientationChanged, onDisplayOrientationChanged,
 * onCameraSwitchStart, onDoubtfulSecurityPrograms and onPermissionDeniedBySecurity, which here do
 * nothing or only log.
 */
class PreviewController extends CameraCallbackAdapter {

    private static final String TAG = "e";

    private Logger logger = LogcatLogger.getInstance();

    /**
     * Fallback order for getSupportedFocusMode when the configured default focus mode is missing
     * or unsupported; the first one the open camera lists wins.
     */
    private static final CameraImpl.FocusMode[] focusModes = new CameraImpl.FocusMode[]{
            CameraImpl.FocusMode.CONTINUOUS_PICTURE, CameraImpl.FocusMode.AUTO, CameraImpl.FocusMode.FIXED};

    private CameraContainer host;
    private StateCamera cameraController;

    private int layoutId;
    private boolean fpsEnabled;
    private CameraGestureDetector gestureHelper;
    private CameraImpl.ConfigProvider config;

    private CameraImpl.CameraInfo cameraInfo;
    /**
     * Current preview params. They start as a default instance, are replaced as a whole by
     * updatePreviewParams, and are handed out only as copies.
     */
    private CameraImpl.PreviewParams previewParams = new CameraImpl.PreviewParams();
    private CameraPreviewLayout previewLayout;
    private OrientationListener orientationListener;
    private OpenCheckHandler handler;

    /**
     * Snapped device orientation, sampled in takePicture and stamped on the next JPEG as
     * deviceOrientation.
     */
    private int lastOrientation;
    /**
     * Id of the camera to open once the current one closes during a switch; set by switchCamera
     * and read by onCameraClosed.
     */
    private String switchCameraId;
    /**
     * Set by the latest takePicture call; onCaptureEnd restarts the preview only when it is true.
     */
    private boolean restartPreview;

    /**
     * Cache filled by loadSecurityPrograms. While it is empty, every call tries to load again.
     */
    private List<CameraImpl.SecurityProgram> securityPrograms = new ArrayList<>();
    /**
     * Filter handed to SecurityProgramLoader; both branches of loadSecurityPrograms end up passing
     * this value.
     */
    private int securityFilter;
    /**
     * When true and the host has an activity, onCreate raises window brightness under automatic
     * brightness mode.
     */
    private boolean highlightScreen;
    /**
     * Caller's mirror option; mirroring is committed only when both this and
     * config.mirrorEnabled() are true.
     */
    private boolean mirrorEnabled;
    /**
     * Cleared when a preview starts and set on each frame. The open check reads it 3500 ms after
     * onPreviewStarted to find a preview that delivered no frames.
     */
    private final AtomicBoolean previewFrameReceived = new AtomicBoolean(false);

    /**
     * Set by switchCamera and cleared by finishCameraSwitch or onStop. While it is set,
     * onPreviewStopped closes the camera and onCameraClosed opens switchCameraId.
     */
    private final AtomicBoolean switchingCamera = new AtomicBoolean(false);
    /**
     * Set when a ratio switch starts and cleared by finishAspectRatioSwitch or onStop. While it is
     * set, onPreviewStopped commits new sizes and restarts the preview.
     */
    private final AtomicBoolean switchingAspectRatio = new AtomicBoolean(false);
    /**
     * True from setPreviewParams until the new params are applied or found unchanged, so
     * isCameraProcessing refuses other work meanwhile.
     */
    private final AtomicBoolean previewParamsPending = new AtomicBoolean(false);

    /**
     * True until the first frame after a preview start is handled; onFrame clears it and
     * onPreviewStopped sets it again.
     */
    private final AtomicBoolean firstFrameWaiting = new AtomicBoolean(true);
    /**
     * When false, onFrame never posts handleFirstFrame; ensureFirstFrame can then mark the preview
     * started directly.
     */
    private final AtomicBoolean firstFrameEnabled = new AtomicBoolean(true);
    /**
     * Set by handleFirstFrame and cleared on open and on stop; switchCamera and setPreviewParams
     * require it.
     */
    private final AtomicBoolean previewStarted = new AtomicBoolean(false);
    /**
     * Read by isCameraProcessing, onPreviewStarted and onPreviewStopped; cleared in onCameraOpened
     * and onPreviewStarted.
     */
    private final AtomicBoolean cameraReopening = new AtomicBoolean(false);
    /**
     * Cleared in onPause so updatePreviewCover will not show the cover; onPreviewStopped and
     * onCameraClosed set it again.
     */
    private final AtomicBoolean resumeEnabled = new AtomicBoolean(true);

    /**
     * Extra gate on showing the preview cover while a camera switch is running; see
     * updatePreviewCover.
     */
    private boolean autoOpenEnabled = true;
    /**
     * Set when onCreate has already requested an open, so onStart does not open again; cleared
     * when that open succeeds or fails.
     */
    private boolean openOnPermission = false;
    /**
     * Set by onCameraOpened and cleared by onCameraClosed; isCameraReady and isCameraOpened
     * combine it with the controller's own open state.
     */
    private boolean cameraOpened;

    /**
     * Kept so that bindSurface can attach a surface that arrived before the controller could take
     * one; bindSurface prefers the holder.
     */
    private SurfaceTexture surfaceTexture;
    private SurfaceHolder surfaceHolder;

    /**
     * Committed as the preview size by onPreviewStopped when a reopen is in progress and this is
     * non-null.
     */
    private CameraImpl.PreviewSize pendingSize;

    /**
     * Copies the options into fields. The orientation listener is created here but only enabled in
     * onResume, and the handler is bound to the main looper.
     */
    public PreviewController(StateCamera controller, CameraImpl.CameraOptions options) {
        super(controller);
        this.host = options.host;

        this.cameraController = controller;

        this.layoutId = options.layoutId;
        this.config = options.defaults;
        this.orientationListener = new OrientationListener(host.getContext());
        this.handler = new OpenCheckHandler(PreviewController.this);

        this.fpsEnabled = options.fpsEnabled;
        this.gestureHelper = options.gestureDetector;
        this.securityFilter = options.securityFilter;
        this.highlightScreen = options.highlightScreen;
        this.mirrorEnabled = options.mirrorEnabled;
        this.autoOpenEnabled = options.autoOpenEnabled;
    }

    protected CameraContainer getHost() {
        return host;
    }

    /**
     * A SurfaceHolder takes precedence over a SurfaceTexture. Nothing is bound until the
     * controller allows a surface to be set.
     */
    protected void bindSurface() {
        // Called from both setPreviewTexture and onCameraOpened, so a surface stored while the
        // controller refuses surfaces gets bound again once the camera opens.
        if (cameraController.canSetSurface()) {
            if (surfaceHolder != null) {
                cameraController.setPreviewDisplay(surfaceHolder);
            } else if (surfaceTexture != null) {
                cameraController.setPreviewTexture(surfaceTexture);
            }
        }
    }

    protected void unbindSurface() {
        // The field is cleared even when the controller cannot take a surface now, so a later
        // bindSurface will not reattach it.
        if (surfaceHolder != null) {
            surfaceHolder = null;
            if (cameraController.canSetSurface()) {
                cameraController.setPreviewDisplay(null);
            }
        } else if (surfaceTexture != null) {
            surfaceTexture = null;
            if (cameraController.canSetSurface()) {
                cameraController.setPreviewTexture(null);
            }
        }
    }

    protected void applyAspectRatio() {
        // cameraInfo is only set in onCameraOpened, so the assert expects it in any state past
        // idle or opening; otherwise the ratio lives only in previewParams.
        if (cameraController.isNotIdleOrOpening()) {
            assert cameraInfo != null : "Camera info must not be null on config aspect ratio.";
            cameraInfo.setAspectRatio(previewParams.aspectRatio);
        }
    }

    public CameraImpl.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /**
     * Any transition in progress, or a controller in a transitional state, counts as busy. This
     * blocks pictures, switches and param changes.
     */
    public boolean isCameraProcessing() {
        // Each flag is cleared by a different step of its transition, and while any is set,
        // canTakePicture, switchCamera and setPreviewParams refuse work.
        return cameraReopening.get() || previewParamsPending.get()
                || switchingCamera.get() || switchingAspectRatio.get()
                || cameraReopening.get() || cameraController.isInTransition();
    }

    public boolean canTakePicture() {
        return !isCameraProcessing() && cameraController.canAdjust();
    }

    public boolean isPreviewStarted() {
        return previewStarted.get();
    }

    /**
     * The controller state and the onCameraOpened callback must agree; cameraOpened alone stays
     * true after a close until onCameraClosed runs.
     */
    public boolean isCameraReady() {
        return cameraController.isCameraOpen() && cameraOpened;
    }

    protected void openCameraOnPermission() {
        logger.log("Open camera on permission granted.", Logger.LogLevel.DEBUG);
        // Opens only while getState() returns 0, so a permission result that arrives with the
        // controller in any other state does nothing.
        if (cameraController.getState() == 0) {
            openCamera();
        }
    }

    protected void onRawOrientationChanged(int orientation) {
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surface) {
        logger.log("onSurfaceChanged() called with: surface = [" + surface + "]", Logger.LogLevel.DEBUG);
        // Stored first so that the surface can still be bound later if the controller cannot take
        // it yet.
        this.surfaceTexture = surface;
        bindSurface();
    }

    @Override
    public void clearPreviewTexture(SurfaceTexture surface) {
        logger.log("onSurfaceDestroyed() called with: surface = [" + surface + "]", Logger.LogLevel.DEBUG);
        // Storing the surface before unbinding makes unbindSurface take the texture branch when no
        // holder is set, which clears the field and detaches the texture from the controller.
        this.surfaceTexture = surface;
        unbindSurface();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.log("onSaveInstanceState() called with: outState = [" + outState + "]", Logger.LogLevel.DEBUG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds and configures the layout found in the created view; for an activity host onCreate
        // does the same.
        CameraPreviewLayout layout = (CameraPreviewLayout) host.findView(layoutId);
        bindPreviewLayout(layout);
        setupPreviewLayout(host, layout, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.log("onCreate", Logger.LogLevel.DEBUG);
        // Brightness is raised only under automatic mode. With manual mode, or when the setting is
        // absent and defaults to manual, the window is left untouched; 0.7f is a window brightness
        // fraction in the 0 to 1 range.
        if (host.getActivity() != null && highlightScreen) {
            logger.log("onCreate high light screen.", Logger.LogLevel.DEBUG);
            Window window = host.getActivity().getWindow();
            int mode = Settings.System.getInt(host.getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = 0.7f;
                window.setAttributes(lp);
            }
        }

        // Opening is requested before the layout is bound, so for an activity host the layout
        // binding follows right after.
        openCameraOnCreate(host, savedInstanceState);

        if (host.isActivity()) {
            CameraPreviewLayout layout = (CameraPreviewLayout) host.findView(layoutId);
            bindPreviewLayout(layout);
            setupPreviewLayout(host, layout, savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        logger.log("onStart", Logger.LogLevel.DEBUG);
        // Shows the cover over the surface until a first frame arrives and finishAspectRatioSwitch
        // hides it.
        updatePreviewCover();

        // Skipped when onCreate already requested an open that has not yet succeeded or failed.
        if (!openOnPermission) {
            if (hasCameraPermission()) {
                logger.log("onStart open camera onStart", Logger.LogLevel.DEBUG);
                openCamera();
            } else {
                logger.log("onStart open camera failed for camera permission denied.", Logger.LogLevel.DEBUG);
            }
        }
    }

    @Override
    public void onResume() {
        logger.log("onResume", Logger.LogLevel.DEBUG);
        // The listener runs only between onResume and onPause, so takePicture reads an orientation
        // sampled while the host is in the foreground.
        orientationListener.enable();

        // Restarts a preview that onPause stopped while the camera stayed open; a camera closed in
        // onStop is instead reopened in onStart and started from onCameraPrepared.
        if (cameraController.canStartPreview()) {
            cameraController.startPreview();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If CAMERA appears more than once, the last index wins. Opening also needs API 23 or
        // newer and a granted result at that index.
        int index = -1;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                index = i;
            }
        }
        if (index != -1
                && grantResults.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            openCameraOnPermission();
        }
    }

    @Override
    public void onPause() {
        logger.log("onPause", Logger.LogLevel.DEBUG);
        orientationListener.disable();
        // Keeps updatePreviewCover from showing the cover until a preview-stop or camera-close
        // callback sets the flag again.
        resumeEnabled.set(false);
        cameraController.stopPreview();
    }

    @Override
    public void onStop() {
        logger.log("onStop", Logger.LogLevel.DEBUG);
        // With the switch flags cleared first, any stop or close callbacks from the close below
        // neither reopen switchCameraId nor commit sizes and restart the preview.
        switchingCamera.set(false);
        switchingAspectRatio.set(false);

        cameraController.clearActions();
        cameraController.closeCamera();
        // resumeEnabled was cleared in onPause, so this shows the cover only if a stop or close
        // callback has already set the flag again.
        updatePreviewCover();
    }

    @Override
    public void onDestroy() {
        logger.log("onDestroy", Logger.LogLevel.DEBUG);
        cameraController.release();
    }

    protected void onDisplayOrientationChanged(int orientation) {
    }

    private int getPreviewFps() {
        return config.previewFps();
    }

    private boolean isMirrorEnabled() {
        return mirrorEnabled && config.mirrorEnabled();
    }

    private int getBeautyLevel() {
        return config.beautyLevel();
    }

    private void refreshPreviewParams() {
        // Config sees a copy of the current params and may return changed ones, which
        // updatePreviewParams applies only if they differ. Nothing happens until the camera is
        // ready.
        if (isCameraReady()) {
            CameraImpl.PreviewParams params = previewParams.copy();
            params = config.getPreviewParams(params);
            logger.log("Config preview params: " + params, Logger.LogLevel.DEBUG);
            updatePreviewParams(params);
        }
    }

    private void updateDisplayRotation() {
        if (host.getActivity() != null) {
            // Needs an activity to read the display rotation; without one the controller keeps its
            // previous display orientation.
            int rotation = CameraUtils.getCameraDisplayRotation(cameraInfo, host.getActivity());
            cameraController.setDisplayOrientation(rotation);
        }
    }

    private void updateDisplayRect() {
        logger.log("updateDisplayRect", Logger.LogLevel.DEBUG);
        // Does nothing when no layout has been bound yet.
        if (previewLayout != null) {
            previewLayout.setPreviewParams(previewParams);
            previewLayout.updateDisplayArea();
        }
    }

    private void updateSurfaceViewRect() {
        logger.log("updateSurfaceViewRect", Logger.LogLevel.DEBUG);
        // Unlike updateDisplayRect, this expects both a bound layout and the cameraInfo of an open
        // camera.
        previewLayout.setPreviewSize(toDisplaySize(cameraInfo.getPreviewSize()));
        previewLayout.updatePreviewRect();
    }

    /**
     * The layout takes the preview size as the display shows it. A display orientation of 90 or
     * 270 turns the camera's 640x480 into 480x640.
     */
    private CameraImpl.Size toDisplaySize(CameraImpl.Size size) {
        return cameraInfo.getRotation() % 180 == 0 ? size : new CameraImpl.Size(size.height, size.width);
    }

    private boolean isPictureSizeChanged() {
        assert cameraInfo != null : "Camera info must not be null on config picture size.";
        CameraImpl.PictureSize newSize = config.getPictureSize(cameraInfo);
        // A null size from config means no preference, which counts as unchanged.
        return newSize != null && !newSize.equals(cameraInfo.getPictureSize());
    }

    private boolean isPreviewSizeChanged() {
        assert cameraInfo != null : "Camera info must not be null on config preview size.";
        CameraImpl.PreviewSize prevSize = cameraInfo.getPreviewSize();
        CameraImpl.PreviewSize newSize = config.getPreviewSize(cameraInfo, config.getPictureSize(cameraInfo));
        // Same fallback as findPreviewSize: a null answer from config becomes 640x480 before the
        // comparison.
        if (newSize == null) {
            newSize = new CameraImpl.PreviewSize(640, 480);
        }
        if (!newSize.equals(prevSize)) {
            logger.log("Preview size changed from " + prevSize + " to " + newSize, Logger.LogLevel.DEBUG);
            return true;
        }
        return false;
    }

    private CameraImpl.PictureSize getChangedPictureSize() {
        // Null means keep the current picture size, either because config has no preference or
        // because it matches the current one.
        CameraImpl.PictureSize newSize = config.getPictureSize(cameraInfo);
        if (newSize != null && !newSize.equals(cameraInfo.getPictureSize())) {
            return newSize;
        }
        return null;
    }

    private CameraImpl.PreviewSize findPreviewSize(CameraImpl.PictureSize size) {
        // Takes the picture size about to be committed, or null when that is unchanged. Returns
        // null when the chosen size equals the current one, so a current 1280x720 with config
        // answering 1280x720 gives null.
        CameraImpl.PreviewSize previewSize = config.getPreviewSize(cameraInfo, size);
        if (previewSize == null) {
            previewSize = new CameraImpl.PreviewSize(640, 480);
        }
        if (!previewSize.equals(cameraInfo.getPreviewSize())) {
            return previewSize;
        }
        return null;
    }

    private CameraImpl.FlashMode getSupportedFlashMode() {
        // Null when the configured mode is not in the camera's flash mode list, which includes the
        // case where no camera info exists yet.
        CameraImpl.FlashMode mode = config.getFlashMode(cameraInfo);
        if (isFlashModeSupported(mode)) {
            return mode;
        }
        return null;
    }

    private CameraImpl.FocusMode getSupportedFocusMode() {
        // Config's choice wins if the camera lists it; otherwise the first supported of
        // CONTINUOUS_PICTURE, AUTO and FIXED is used. A camera listing only AUTO and FIXED gets
        // AUTO, and null comes back when none match.
        CameraImpl.FocusMode mode = config.defaultFocusMode(cameraInfo);
        if (mode != null && isFocusModeSupported(mode)) {
            return mode;
        }
        for (CameraImpl.FocusMode focusMode : focusModes) {
            if (isFocusModeSupported(focusMode)) {
                return focusMode;
            }
        }
        return null;
    }

    public boolean isFlashModeSupported(CameraImpl.FlashMode mode) {
        // False before the first onCameraOpened, since cameraInfo is null until then.
        return cameraInfo != null && CameraUtils.containsItem(mode, cameraInfo.getFlashModes());
    }

    public boolean isFocusModeSupported(CameraImpl.FocusMode mode) {
        return cameraInfo != null && CameraUtils.containsItem(mode, cameraInfo.getFocusModes());
    }

    private boolean updatePreviewParams(CameraImpl.PreviewParams params) {
        // Null or equal params are a no-op that also ends the pending state set by
        // setPreviewParams. The old params are copied before the replacement so the change handler
        // can compare ratios.
        if (params != null && !previewParams.equals(params)) {
            CameraImpl.PreviewParams oldParams = previewParams.copy();
            previewParams = params;
            onPreviewParamsChanged(previewParams, oldParams);
        } else {
            previewParamsPending.set(false);
            return false;
        }
        return true;
    }

    private void bindPreviewLayout(CameraPreviewLayout layout) {
        if (layout != null) {
            // Registers this controller as the layout's callback; a null layout leaves any earlier
            // binding in place.
            layout.setPreviewLayoutCallback(this);
            previewLayout = layout;
        }
    }

    /**
     * During a camera switch, the cover is also gated by autoOpenEnabled. After onPause, it stays
     * hidden until onCameraClosed or onPreviewStopped sets resumeEnabled again.
     */
    private void updatePreviewCover() {
        // The cover is only ever shown from here; hiding goes through hidePreviewCover.
        boolean allow;
        if (switchingCamera.get()) {
            allow = resumeEnabled.get() && autoOpenEnabled;
        } else {
            allow = resumeEnabled.get();
        }
        if (allow) {
            showPreviewCover();
        }
    }

    protected void openCameraOnCreate(CameraContainer container, Bundle savedInstanceState) {
        // Setting openOnPermission before the call makes onStart skip its own open while this one
        // is pending.
        if (hasCameraPermission()) {
            logger.log("onCreate open camera", Logger.LogLevel.DEBUG);
            openOnPermission = true;
            openCamera();
        } else {
            logger.log("onCreate open camera failed for camera permission denied.", Logger.LogLevel.DEBUG);
        }
    }

    protected void setupPreviewLayout(CameraContainer container, CameraPreviewLayout layout, Bundle bundle) {
        // The layout gets the config's view of a copy of the current params, so it can size its
        // display area before any camera opens.
        layout.setFpsEnabled(fpsEnabled);
        layout.setExtraGestureDetector(gestureHelper);
        layout.setPreviewParams(config.getPreviewParams(previewParams.copy()));
        layout.updateDisplayArea();
    }

    @Override
    public void onPreviewStarting(CameraApi camera) {
        // Cleared for each preview start, so the open check counts only frames of this preview.
        previewFrameReceived.set(false);
        assert cameraInfo != null : "Opened camera info must not be null before start preview.";
        checkAspectRatioMatch(camera);
    }

    protected void checkAspectRatioMatch(CameraApi camera) {
        // Read once into a local so that both sizes come from the same info.
        CameraImpl.CameraInfo info = cameraInfo;
        if (info != null) {
            CameraImpl.Size pSize = info.getPictureSize();
            CameraImpl.Size rSize = info.getPreviewSize();
            if (pSize != null && rSize != null) {
                // Only logs. A 4000x3000 picture (1.333) with a 1920x1080 preview (1.778) differs
                // by 0.444, above the 0.05 tolerance, while a 1920x1440 preview matches exactly.
                float pRatio = pSize.width / (float) pSize.height;
                float rRatio = rSize.width / (float) rSize.height;
                float err = Math.abs(pRatio - rRatio);
                if(err > 0.05f) {
                    logger.log("Picture size ratio ["
                            + pSize + ", " + pRatio + "] must equal to preview size ratio ["
                            + rSize + ", " + rRatio + "].", Logger.LogLevel.DEBUG);
                }
            }
        }
    }

    /**
     * This may arrive off the main thread, so the flags are atomics and first-frame handling is
     * posted to the main handler. firstFrameWaiting makes this fire once per resume, because
     * onPreviewStopped sets it back to true.
     */
    @Override
    public void onFrame(byte[] bytes) {
        previewFrameReceived.set(true);
        // firstFrameWaiting is cleared before the post, so later frames of the same preview do not
        // post again.
        if (firstFrameEnabled.get() && firstFrameWaiting.get()) {
            firstFrameWaiting.set(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFirstFrame();
                }
            });
        }
    }

    @Override
    public void onPreviewStarted(CameraApi camera) {
        // A switch finishes here and a reopen clears its flag; only a plain start arms the 3500 ms
        // no-frame check.
        if (switchingCamera.get()) {
            finishCameraSwitch();
        } else if (cameraReopening.get()) {
            cameraReopening.set(false);
            checkAspectRatioMatch(camera);
        } else {
            scheduleOpenCheck();
        }
        // Re-enables the layout animation that onCameraClosed turned off; this needs a bound
        // layout.
        previewLayout.setAnimEnabled(true);
    }

    @Override
    public void onPreviewStopping(CameraApi camera) {
        super.onPreviewStopping(camera);
    }

    @Override
    public void onCameraPrepared(CameraApi camera) {
        // The preview starts once the camera reports it is prepared, not directly in
        // onCameraOpened.
        if (cameraController.canStartPreview()) {
            cameraController.startPreview();
        }
    }

    protected void finishCameraSwitch() {
        // Only clears the flag; the cover is hidden by the first-frame handling of the new
        // camera's preview.
        switchingCamera.set(false);
        logger.log("afterSwitchCamera", Logger.LogLevel.DEBUG);
        logger.log("------ Switch Camera Finish ------", Logger.LogLevel.DEBUG);
    }

    protected void finishAspectRatioSwitch(CameraImpl.AspectRatio ratio, int delayMills) {
        // The cover is hidden, after delayMills on the main handler, only if a preview is running
        // and its first frame was seen. The flags are cleared either way.
        if (isPreviewing() && isPreviewStarted()) {
            hidePreviewCoverDelayed(delayMills);
        }
        switchingAspectRatio.set(false);
        previewParamsPending.set(false);
        logger.log("------ Switch Aspect Ratio Finish ------", Logger.LogLevel.DEBUG);
    }

    private void onPreviewParamsChanged(CameraImpl.PreviewParams newParams,
                                        CameraImpl.PreviewParams oldParams) {
        logger.log("On preview params changed:\nNewParams: "
                + newParams + "\nOldParams: " + oldParams, Logger.LogLevel.DEBUG);
        // Only an aspect ratio change needs a camera-level switch; any other change just refreshes
        // the layout's display area and ends the pending state.
        if (!newParams.aspectRatio.equals(oldParams.aspectRatio)) {
            logger.log("Aspect ratio changed from "
                    + oldParams.aspectRatio + " to " + newParams.aspectRatio, Logger.LogLevel.DEBUG);
            startAspectRatioSwitch(newParams.aspectRatio, oldParams.aspectRatio);
        } else {
            updateDisplayRect();
            logger.log("Aspect ratio no changed.", Logger.LogLevel.DEBUG);
            previewParamsPending.set(false);
        }
    }

    protected void startAspectRatioSwitch(
            final CameraImpl.AspectRatio newRatio, CameraImpl.AspectRatio oldRatio) {
        // Without an open camera only the layout is updated; applyAspectRatio in the next
        // onCameraOpened carries the new ratio into the camera info.
        if (isCameraReady()) {
            logger.log("------ Switch Aspect Ratio Start ------", Logger.LogLevel.DEBUG);
            logger.log("Switch aspect ratio from " + oldRatio + " to " + newRatio, Logger.LogLevel.DEBUG);
            switchingAspectRatio.set(true);
            // The ratio is set on cameraInfo before the size checks, so config receives the
            // updated info when choosing picture and preview sizes.
            applyAspectRatio();

            final boolean previewSizeChanged = isPreviewSizeChanged();
            final boolean pictureSizeChanged = isPictureSizeChanged();
            // The cover is shown before the posted layout update runs, and finishAspectRatioSwitch
            // hides it again.
            updateCoverForSwitch(oldRatio, previewSizeChanged, pictureSizeChanged);
            // Posted to the main handler, so the layout work runs on the main thread after this
            // call returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateDisplayRect();

                    // If a size changed, the camera must go through onPreviewStopped, which commits
                    // the new sizes and reopens. If only the layout rect changed, the switch can
                    // finish here.
                    if (isPreviewing() && (previewSizeChanged || pictureSizeChanged) ) {
                        cameraController.stopPreview();
                    } else if (isPreviewing()) {
                        // With no size change, only the surface rect is refreshed if needed and
                        // the cover hides after 100 ms.
                        if (previewLayout.isPreviewRectChanged()) {
                            updateSurfaceViewRect();
                        }
                        finishAspectRatioSwitch(newRatio, 100);
                    }
                }
            });
        } else {
            updateDisplayRect();
            logger.log("Switch aspect ratio failed for camera is not opened", Logger.LogLevel.DEBUG);
        }
    }

    protected void updateCoverForSwitch(CameraImpl.AspectRatio oldRatio, boolean previewSizeChanged, boolean pictureSizeChanged) {
        // The cover is used only when something visible changes; a ratio change that leaves the
        // rect and both sizes alone skips it.
        if (previewLayout.isPreviewRectChanged() || previewSizeChanged || pictureSizeChanged) {
            updatePreviewCover();
        }
    }

    @Override
    public void onError(CameraImpl.CameraError error) {
        super.onError(error);
        // A failure to read camera info is handled like a denied open and leads to the security
        // program check.
        if (error == CameraImpl.CameraError.FAILED_TO_GET_CAMERA_INFO) {
            checkSecurityPrograms();
        }
    }

    @Override
    public void onJpegPictureTaken(CameraImpl.JpegPicture picture) {
        // On one device model, a JPEG whose decoded pixel count differs from the configured
        // picture size returns here without mirror, rotation or crop data. For example a 4000x3000
        // setting (12,000,000 pixels) with a decoded 1920x1080 image returns early.
        if ("GN151".equalsIgnoreCase(Build.MODEL) && isCameraOpened() && picture.data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(picture.data);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decodes only the header to fill outWidth and outHeight, without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, new Rect(), opts);

            CameraImpl.Size pSize = cameraInfo.getPictureSize();
            assert pSize != null;
            if (pSize.width * pSize.height != opts.outWidth * opts.outHeight) {
                return;
            }
        }

        Context context = host.getContext();
        if (context != null) {
            // Mirroring needs both the info's mirrored flag and the EXIF helper's decision for a
            // front camera; rotation comes from the JPEG data, the facing and the sensor
            // orientation.
            picture.mirror = cameraInfo.isMirrored() && ExifUtils.shouldMirrorImage(context,
                    cameraInfo.getFacing() == CameraImpl.Facing.FRONT);
            picture.rotation = ExifUtils.computeImageRotation(context, picture.data,
                    cameraInfo.getFacing() == CameraImpl.Facing.FRONT, cameraInfo.getOrientation());
        } else {
            // Without a context the image is treated as upright and unmirrored.
            picture.mirror = false;
            picture.rotation = 0;
            logger.log("Init mirror flag and rotation for context is null.", Logger.LogLevel.DEBUG);
        }
        // The orientation tag is derived from the values computed above, while exifRotation is
        // what the JPEG data itself carries.
        picture.exifOrientation = ExifUtils.getExifOrientation(picture.rotation, picture.mirror);
        picture.exifRotation = ExifUtils.readExifRotation(picture.data);
        picture.aspectRatio = cameraInfo.getAspectRatio();
        picture.deviceOrientation = lastOrientation;

        RectF displayRect = previewLayout.getDisplayRectOnSurface();
        int orientation = CameraSettings.getImageOrientation(context, cameraInfo.getFacing());
        // getImageOrientation may return a quarter-turn count from 1 to 3 or a degree value.
        // Counts are scaled, so 1 becomes 90, while 0 and degree values pass through unchanged.
        if (orientation == 1 || orientation == 2 || orientation == 3) {
            orientation *= 90;
        }

        // At 90 or 270 degrees the image axes are swapped relative to the display, so the crop
        // rect swaps x and y. With orientation 90 and device orientation 180 the sum is 270, so a
        // display rect (0, 100, 1080, 1540) becomes (100, 0, 1540, 1080).
        int degrees = (orientation + picture.deviceOrientation) % 360;
        if (degrees == 0 || degrees == 180) {
            picture.cropRect = new RectF(displayRect.left, displayRect.top,
                    displayRect.right, displayRect.bottom);
        } else {
            picture.cropRect = new RectF(displayRect.top, displayRect.left,
                    displayRect.bottom, displayRect.right);
        }
        logger.log("On jpeg picture taken: " + picture, Logger.LogLevel.DEBUG);
    }

    @Override
    public void onPreviewSizeChanged(CameraImpl.PreviewSize size) {
        logger.log("On preview size changed: " + size, Logger.LogLevel.DEBUG);
        // Sizes from the camera are rotated for the display before they reach the layout.
        previewLayout.setPreviewSize(toDisplaySize(size));
        previewLayout.updatePreviewRect();
    }

    protected void onPermissionDeniedBySecurity() {
        logger.log("Camera permission denied by unknown security programs.", Logger.LogLevel.DEBUG);
    }

    /**
     * Outside a camera switch, closing disables layout animation; onPreviewStarted turns it back
     * on. resumeEnabled is restored here after onPause cleared it.
     */
    @Override
    public void onCameraClosed(CameraApi camera) {
        // During a switch, the close is the midpoint: the other camera is opened with the same
        // 5000L argument that openCamera passes.
        if (switchingCamera.get() && !TextUtils.isEmpty(switchCameraId)) {
            logger.log("onCameraClosed switch to the other one camera.", Logger.LogLevel.DEBUG);
            cameraController.openCamera(switchCameraId, 5000L);
        } else {
            previewLayout.setAnimEnabled(false);
        }
        cameraOpened = false;
        resumeEnabled.set(true);
        // With resumeEnabled restored, the cover is shown while no camera is open, still subject
        // to autoOpenEnabled during a switch.
        updatePreviewCover();
    }

    @Override
    public void onCameraOpenFailed(CameraApi camera, CameraImpl.CameraError error) {
        // Cleared so that a later onStart may try to open again.
        openOnPermission = false;

        // Only permission and generic open errors lead to the security program check; other errors
        // are ignored here.
        switch (error) {
            case CAMERA_PERMISSION_DENIED:
            case OPEN_CAMERA_ERROR:
                checkSecurityPrograms();
                break;
        }
    }

    @Override
    public void onCameraOpened(CameraApi camera, CameraImpl.CameraInfo info) {
        // cameraOpened is set first so that refreshPreviewParams sees the camera as ready.
        cameraOpened = true;
        openOnPermission = false;
        cameraInfo = info;
        refreshPreviewParams();
        applyAspectRatio();
        updateDisplayRotation();
        // Binds any surface that arrived before the camera opened.
        bindSurface();

        // Sizes and modes are chosen after the ratio is applied to cameraInfo and committed
        // together in one settings batch; unchanged sizes are passed as null.
        CameraImpl.PictureSize pictureSize = getChangedPictureSize();
        CameraImpl.PreviewSize previewSize = findPreviewSize(pictureSize);
        CameraImpl.FlashMode flashMode = getSupportedFlashMode();
        CameraImpl.FocusMode focusMode = getSupportedFocusMode();
        int beautyLevel = getBeautyLevel();
        boolean mirror = isMirrorEnabled();
        int previewFps = getPreviewFps();

        cameraController.getSettings()
                .setPictureSize(pictureSize)
                .setPreviewSize(previewSize)
                .setFlashMode(flashMode)
                .setFocusMode(focusMode)
                .setBeautyLevel(beautyLevel)
                .setMirror(mirror)
                .setPreviewFps(previewFps)
                .commit();

        // The layout's preview rect is then recomputed from the committed preview size, rotated
        // for the display.
        previewLayout.setCameraOpened(true);
        updateSurfaceViewRect();

        Context context = host.getContext();
        if (context != null) {
            // Supported sizes are saved per facing, and only when a context exists.
            CameraSettings.saveSupportedPictureSizes(context,
                    info.getFacing(), info.getPictureSizes());
            CameraSettings.saveSupportedPreviewSizes(context,
                    info.getFacing(), info.getPreviewSizes());
        }
        // A freshly opened camera has no started preview until its first frame, and any reopen is
        // over.
        previewStarted.set(false);
        cameraReopening.set(false);
    }

    private void checkSecurityPrograms() {
        // The returned list is the cached field itself, so securityPrograms below is the same
        // list.
        List<CameraImpl.SecurityProgram> programs = loadSecurityPrograms();
        if (!programs.isEmpty()) {
            onDoubtfulSecurityPrograms(securityPrograms);
        } else {
            onPermissionDeniedBySecurity();
        }
    }

    private List<CameraImpl.SecurityProgram> loadSecurityPrograms() {
        Context context = host.getContext();
        // Loads only when the cache is empty and a context exists; a null list from the loader
        // leaves the cache empty for the next attempt.
        if (securityPrograms.isEmpty() && context != null) {
            List<CameraImpl.SecurityProgram> list;
            SecurityProgramLoader provider = new SecurityProgramLoader(context);

            if (securityFilter != 0) {
                list = provider.loadSecurityPrograms(securityFilter);
                if (list != null) {
                    securityPrograms.addAll(list);
                }
            } else {
                list = provider.loadSecurityPrograms(0);
                if (list != null) {
                    securityPrograms.addAll(list);
                }
            }
        }
        return securityPrograms;
    }

    protected void onDoubtfulSecurityPrograms(List<CameraImpl.SecurityProgram> programs) {
        logger.log("Doubtful security programs: " + programs, Logger.LogLevel.DEBUG);
    }

    @Override
    public void autoFocus(List<CameraImpl.FocusArea> focusAreas, List<CameraImpl.FocusArea> meteringAreas) {
        // Ignored when the controller cannot focus in its current state.
        if (cameraController.canAutoFocus()) {
            cameraController.autoFocus(focusAreas, meteringAreas);
        }
    }

    @Override
    public boolean applyZoom(int level) {
        // Returns whatever commit reports; no state check happens before committing.
        return cameraController.getSettings().setZoom(level).commit();
    }

    @Override
    public void setVideoStabilization(boolean enabled) {
        if (cameraController.isPreviewActive()) {
            cameraController.getSettings().setVideoStabilization(enabled).commit();
        }
    }

    /**
     * The orientation is sampled here, so the picture callback stamps the orientation at shutter
     * time. restartPreview is read later in onCaptureEnd.
     */
    @Override
    public void takePicture(boolean enableShutter, boolean restartPreview) {
        // A refused capture is reported through onCaptureFailed instead of being dropped.
        if (canTakePicture()) {
            assert orientationListener != null : "Orientation updater must not be null on take picture.";
            assert cameraInfo != null : "Opened camera info must not be null on take picture.";
            if (cameraController.canAdjust()) {
                this.restartPreview = restartPreview;

                lastOrientation = orientationListener.getLastOrientation();
                // Turns the snapped device orientation into a picture rotation for this camera
                // using cameraInfo.
                int rotation = CameraUtils.getRotationForOrientation(cameraInfo, lastOrientation);
                cameraController.takePicture(rotation, false, enableShutter);
            }
        } else {
            logger.log("Take picture failed for current camera state is not allow", Logger.LogLevel.DEBUG);
            onCaptureFailed();
        }
    }

    @Override
    public void onPreviewStopped(CameraApi camera) {
        super.onPreviewStopped(camera);

        // Every stop re-arms first-frame handling and cancels the pending open check, which uses
        // message what 0.
        firstFrameWaiting.set(true);
        previewStarted.set(false);
        resumeEnabled.set(true);
        handler.removeMessages(0);

        // A camera switch continues by closing, which makes onCameraClosed open the other camera.
        // A ratio switch commits sizes chosen against the updated cameraInfo, refreshes the
        // surface rect and restarts, and its first frame then finishes the switch with a 50 ms
        // delay.
        if (switchingCamera.get()) {
            cameraController.closeCamera();
        } else if (switchingAspectRatio.get()) {
            CameraImpl.PictureSize pictureSize = getChangedPictureSize();
            CameraImpl.PreviewSize previewSize = findPreviewSize(pictureSize);
            cameraController.getSettings()
                    .setPictureSize(pictureSize)
                    .setPreviewSize(previewSize)
                    .commit();

            updateSurfaceViewRect();
            cameraController.startPreview();
        } else if (cameraReopening.get() && pendingSize != null) {
            cameraController.getSettings().setPreviewSize(pendingSize).commit();
            cameraController.startPreview();
        }
    }

    @Override
    public void onCaptureEnd() {
        // Restarts only when the last takePicture asked for it.
        if (restartPreview) {
            cameraController.startPreview();
        }
    }

    @Override
    public void onAutoFocusStart() {

    }

    @Override
    public void onAutoFocusSuccess() {

    }

    @Override
    public void onAutoFocusFailure() {

    }

    @Override
    public void onAutoFocusCancel() {

    }

    /**
     * This is synchronized with setPreviewParams, so a ratio change and a camera switch cannot
     * both start at once. The camera chosen is the other one of previous and target, relative to
     * whichever is open.
     */
    @Override
    public synchronized boolean switchCamera() {
        // Needs a running preview whose first frame was seen and no transition in progress.
        if (!isPreviewing() || isCameraProcessing() || !isPreviewStarted()) {
            logger.log("Switch camera failed for preview not start yet.", Logger.LogLevel.DEBUG);
            return false;
        }

        if (!isCameraProcessing()) {
            switchingCamera.set(false);
            switchCameraId = null;
            // If the previous camera is open, the target one is chosen, and the other way round.
            // With neither pair available, switchCameraId stays null and nothing starts.
            if (cameraController.isPreviousOpen() && cameraController.hasTargetCamera()) {
                switchCameraId = cameraController.getTargetCameraId();
            } else if (cameraController.isTargetOpen() && cameraController.hasPreviousCamera()) {
                switchCameraId = cameraController.getPreviousCameraId();
            }
            if (!TextUtils.isEmpty(switchCameraId)) {
                onCameraSwitchStart();
                logger.log("------ Switch Camera Start ------", Logger.LogLevel.DEBUG);
                logger.log("Switch camera from front facing to back facing.", Logger.LogLevel.DEBUG);
                switchingCamera.set(true);
                logger.log("Close current opened camera.", Logger.LogLevel.DEBUG);
                // Stopping first lets onPreviewStopped close the camera; without a preview the
                // camera is closed directly. Either way onCameraClosed then opens switchCameraId.
                if (cameraController.isPreviewing()) {
                    cameraController.stopPreview();
                } else {
                    cameraController.closeCamera();
                }
                return true;

            }
        } else {
            logger.log("Switch camera failed for camera is processing.", Logger.LogLevel.DEBUG);
        }
        return false;
    }

    protected void onCameraSwitchStart() {
    }

    @Override
    public boolean isPreviewing() {
        return cameraController.isPreviewing();
    }

    @Override
    public boolean isCameraOpened() {
        return cameraController.isCameraOpen() && cameraOpened;
    }

    @Override
    public void reset() {
        cameraController.startPreview();
    }

    /**
     * Holds the controller weakly, so a delayed message does not keep it alive; messages arriving
     * after it is collected are ignored.
     */
    private static class OpenCheckHandler extends Handler {

        private WeakReference<PreviewController> cameraRef;

        public OpenCheckHandler(PreviewController camera) {
            super(Looper.getMainLooper());
            cameraRef = new WeakReference<>(camera);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewController camera = cameraRef.get();
            if (camera != null) {
                switch (msg.what) {
                    // The delayed open check: a preview that is running but has delivered no frame
                    // is reported as a permission denial, but only when one specific security
                    // package is installed.
                    case 0:
                        StateCamera cc = camera.cameraController;
                        Context context = camera.host.getContext();
                        boolean fp = camera.previewFrameReceived.get();
                        if (context != null && cc != null && cc.isPreviewing() && !fp) {
                            if (CameraUtils.isPackageInstalled(context, "com.iqoo.secure")) {
                                camera.logger.log("Open camera failed, maybe the camera permission is denied.", Logger.LogLevel.DEBUG);
                                // Goes through onCameraOpenFailed, which clears openOnPermission
                                // and runs the security program check.
                                camera.onCameraOpenFailed(cc, CameraImpl.CameraError.CAMERA_PERMISSION_DENIED);
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public boolean setFlashMode(CameraImpl.FlashMode flashMode) {
        // Refused while the controller is inactive or a switch is running; otherwise the result of
        // the commit is returned.
        if (cameraController.isActive() && !switchingCamera.get()
                && !switchingAspectRatio.get()) {
            return cameraController.getSettings().setFlashMode(flashMode).commit();
        } else {
            logger.log("set flash mode failed for current state is not allow.", Logger.LogLevel.DEBUG);
        }
        return false;
    }

    private void hidePreviewCoverDelayed(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hidePreviewCover();
            }
        }, delay);
    }

    @Override
    public Handler getHandler() {
        // Returns the controller's camera handler, not the main-thread handler used for the open
        // check and cover timing.
        return cameraController.getCameraHandler();
    }

    protected void showPreviewCover() {
        logger.log("onShowPreviewCover", Logger.LogLevel.DEBUG);
        if (previewLayout != null) {
            previewLayout.showPreviewCover();
        }
    }

    protected void hidePreviewCover() {
        logger.log("onHidePreviewCover", Logger.LogLevel.DEBUG);
        if (previewLayout != null) {
            previewLayout.hidePreviewCover();
        }
    }

    @Override
    public synchronized boolean setPreviewParams(CameraImpl.PreviewParams params) {
        // Synchronized with switchCamera, and accepted only while previewing, after the first
        // frame and with no transition running.
        boolean busy = isCameraProcessing();
        boolean prev = isPreviewing();
        if (!busy && prev && isPreviewStarted()) {
            if (params != null
                    && params.aspectRatio == CameraImpl.AspectRatio.FULL_SCREEN) {
                if (params.previewMarginTop != 0) {
                    params.previewMarginTop = 0;
                    logger.log("Rest preview margin top 0.", Logger.LogLevel.DEBUG);
                }
                if (params.previewMarginBottom != 0) {
                    params.previewMarginBottom = 0;
                    logger.log("Rest preview margin bottom 0.", Logger.LogLevel.DEBUG);
                }
                if (params.previewMarginLeft != 0) {
                    params.previewMarginLeft = 0;
                    logger.log("Rest preview margin left 0.", Logger.LogLevel.DEBUG);
                }
                if (params.previewMarginRight != 0) {
                    params.previewMarginRight = 0;
                    logger.log("Rest preview margin right 0.", Logger.LogLevel.DEBUG);
                }
            }
            logger.log("Set preview params: " + params, Logger.LogLevel.DEBUG);
            // Marked pending before the update; updatePreviewParams, onPreviewParamsChanged or
            // finishAspectRatioSwitch clears it.
            previewParamsPending.set(true);
            return updatePreviewParams(params);
        } else {
            logger.log("Failed to set preview params: isCameraProcessing = "
                    + busy + "; isPreviewing = " + prev, Logger.LogLevel.DEBUG);
        }
        return false;
    }

    private void openCamera() {
        // Does nothing when the controller has no camera id to offer.
        String id = getSwitchCameraId();
        if (!TextUtils.isEmpty(id)) {
            cameraController.openCamera(id, 5000L);
        }
    }

    private boolean hasCameraPermission() {
        Context context = host.getContext();
        // False when the host has no context.
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private String getSwitchCameraId() {
        boolean hasTarget = cameraController.hasTargetCamera();
        boolean hasPrev = cameraController.hasPreviousCamera();
        // Config picks a facing first. If it returns null, FRONT is assumed when a previous camera
        // exists, otherwise BACK when a target exists; so config null with both present yields the
        // previous camera id. A facing with no matching camera falls back to previous, then
        // target.
        CameraImpl.Facing face = config.getCameraFacing(hasPrev, hasTarget);
        if (face == null) {
            if (hasPrev) {
                face = CameraImpl.Facing.FRONT;
            } else if (hasTarget) {
                face = CameraImpl.Facing.BACK;
            }
        }
        if (face == CameraImpl.Facing.FRONT && hasPrev) {
            return cameraController.getPreviousCameraId();
        } else if (face == CameraImpl.Facing.BACK && hasTarget) {
            return cameraController.getTargetCameraId();
        } else if (hasPrev) {
            return cameraController.getPreviousCameraId();
        } else if (hasTarget) {
            return cameraController.getTargetCameraId();
        }
        return null;
    }

    /**
     * A 3500 ms grace period for the first frame. onPreviewStopped cancels it with
     * removeMessages(0).
     */
    private void scheduleOpenCheck() {
        handler.sendEmptyMessageDelayed(0, 3500);
    }

    protected void handleFirstFrame() {
        logger.log("onFirstFrameAvailable", Logger.LogLevel.DEBUG);
        // A frame handled after the preview stopped is ignored and previewStarted stays false.
        if (!cameraController.isPreviewing()) {
            logger.log("onFirstFrameAvailable preview not start yet.", Logger.LogLevel.DEBUG);
            return;
        }

        previewStarted.set(true);
        // After a ratio switch the cover hides 50 ms later, while on a normal start it hides at
        // once; both paths clear the ratio-switch and pending flags.
        if (switchingAspectRatio.get()) {
            finishAspectRatioSwitch(cameraInfo.getAspectRatio(), 50);
        } else { // normal start preview
            finishAspectRatioSwitch(cameraInfo.getAspectRatio(), 0);
        }
    }

    @Override
    void setFirstFrameEnabled(boolean enabled) {
        firstFrameEnabled.set(enabled);
    }

    @Override
    void ensureFirstFrame() {
        // Runs the first-frame path directly when no frame has marked the preview started, for
        // example while first-frame callbacks are disabled.
        if (!previewStarted.get()) {
            handleFirstFrame();
        }
    }

    /**
     * Snaps raw degrees to 0, 90, 180 or 270, with dead zones of 41-49, 131-139, 221-229 and
     * 311-319 where the last snapped value is kept.
     */
    private class OrientationListener extends OrientationEventListener {

        /**
         * Starts at 0, so a dead-zone reading before any band has been hit yields 0.
         */
        private int lastOrientation;

        public OrientationListener(Context context) {
            super(context);
        }

        private int snapOrientation(int orientation, int prevSnap) {
            // Bands around each right angle: 100 snaps to 90 and 330 snaps to 0, while values such
            // as 45 fall through to the dead-zone rule.
            if ((orientation >= 0 && orientation <= 40) || (orientation < 360 && orientation >= 320)) {
                return 0;
            } else if (orientation >= 50 && orientation <= 130) {
                return 90;
            } else if (orientation >= 140 && orientation <= 220) {
                return 180;
            } else if (orientation >= 230 && orientation <= 310) {
                return 270;
            }
            // In the dead zone between two orientations, keep the previous snapped orientation.
            return prevSnap;
        }

        public int getLastOrientation() {
            return lastOrientation;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                // Only a change of the snapped value reaches onDisplayOrientationChanged, while
                // every known raw value reaches onRawOrientationChanged.
                int snapped = snapOrientation(orientation, lastOrientation);
                if (lastOrientation != snapped) {
                    lastOrientation = snapped;
                    onDisplayOrientationChanged(snapped);
                }
                onRawOrientationChanged(orientation);
            }
        }
    }

    /**
     * Returns a copy, so changes must go through setPreviewParams to take effect.
     */
    @Override
    public CameraImpl.PreviewParams getPreviewParams() {
        return previewParams.copy();
    }

    @Override
    public int getSensorOrientation() {
        // Requires an opened camera, since cameraInfo is null until onCameraOpened.
        return cameraInfo.getOrientation();
    }
}
