/*
 * Builds one camera for the camera screen and passes its events on to an attached view. onAttach
 * fills camera options with the listener objects below, a beauty filter, an effect filter, a
 * preview controller, and focus and zoom behaviors, then builds the camera. The action and
 * lifecycle methods then forward to that camera. A CameraParamsModel is shared state: the config
 * provider reads facing, aspect ratio and flash mode from it, and the setters and the
 * opened-camera callback write them back. attachView can come at any time, because every callback
 * checks for a listener first.
 */
package com.elvavik.kawaiicam.camera.model;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.filter.SkinBeautyFilter;
import com.elvavik.camera.filter.RealTimeFilterCompat;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.camera.focus.FocusController;
import com.elvavik.camera.preview.CameraPreviewController;
import com.elvavik.camera.zoom.ZoomController;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.camera.CameraContract;
import com.elvavik.kawaiicam.camera.util.CameraSizes;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;

import java.util.List;

public class CameraViewModel implements CameraContract.IModule {

    private static final String TAG = "CameraViewModel";
    private Logger logger = LoggerFactory.forTag(CameraViewModel.TAG);

    /**
     * Null until onAttach builds it. While it is null, the action methods return early or return
     * false.
     */
    private CameraImpl camera;

    private Context context = null;
    private CameraContract.IModule.ModuleView listener = null;
    /**
     * Holds the chosen facing, aspect ratio, flash mode and filter. It is created in the
     * constructor, so it is already non-null when the provider hooks read it.
     */
    private CameraParamsModel params = null;

    /**
     * The preview and the two filters are created in setupPipeline during onAttach. Before that,
     * setFilter and setFilterStrength do nothing.
     */
    private CameraPreviewController preview;
    private SkinBeautyFilter beautyFilter;
    private RealTimeFilterCompat effectFilter;

    /**
     * Answers the configuration queries registered through setConfigProvider. Facing, preview
     * layout and flash mode are read from params on each query, so values written by the setters
     * and callbacks are used the next time the camera asks.
     */
    private CameraImpl.ConfigProvider paramsProvider = new CameraImpl.ConfigProvider() {
        @Override
        protected CameraImpl.Facing getCameraFacing(boolean isCameraAvailable, boolean hasPermission) {
            return params.mCameraFacing;
        }

        @Override
        protected CameraImpl.PreviewParams getPreviewParams(CameraImpl.PreviewParams previewParams) {
            return adjustLayout(previewParams, params.mAspectRatio);
        }

        @Override
        protected CameraImpl.PreviewSize getPreviewSize(CameraImpl.CameraInfo cameraInfo, CameraImpl.PictureSize pictureSize) {
            // Without a picture size there is no ratio to match. A fixed 640x480 preview is used,
            // and the preview scale is left unchanged.
            if (pictureSize == null) {
                return new CameraImpl.PreviewSize(640, 480);
            }
            // Picks the preview size closest to the picture's ratio. It then scales the preview by
            // the display height over the preview height; for example, a display height of 1440
            // over a preview height of 720 gives a scale of 2.0.
            CameraImpl.PreviewSize previewSize = CameraSizes.findPreviewSize(
                    cameraInfo.getPreviewSizes(), pictureSize.width * 1.0f / pictureSize.height);
            CameraImpl.PreviewSize outSize = CameraSizes.getDisplaySize(pictureSize.width * 1.0f / pictureSize.height);
            if (outSize != null && preview != null) {
                preview.setScale(outSize.height * 1.0f / previewSize.height * 1.0f);
            }
            return previewSize;
        }

        @Override
        protected CameraImpl.FlashMode getFlashMode(CameraImpl.CameraInfo cameraInfo) {
            return params.mFlashMode;
        }

        @Override
        protected CameraImpl.PictureSize getPictureSize(CameraImpl.CameraInfo cameraInfo) {
            CameraImpl.AspectRatio targetRatio = cameraInfo.getAspectRatio();
            final boolean isFullScreen =
                    CameraImpl.AspectRatio.FULL_SCREEN == targetRatio;
            // 16:9 for full screen, otherwise 4:3
            float targetRatioToSet;
            if (isFullScreen) {
                targetRatioToSet = isFullScreen ?
                        1.7777778f : 1.3333334f;
            } else {
                targetRatioToSet = 1.3333334f;
            }

            // fall back to 4:3 when no preview size is close enough to 16:9
            if (isFullScreen) {
                final CameraImpl.PreviewSize previewSize =
                        CameraSizes.findPreviewSize(cameraInfo.getPreviewSizes(), targetRatioToSet);
                if (previewSize != null) {
                    final float ratio = previewSize.width * 1f / previewSize.height;
                    // The target is about 1.778. A best preview of 1280x720 (1.778) keeps 16:9,
                    // while 1280x960 (1.333) differs by about 0.444 and switches the picture to
                    // 4:3.
                    if (Math.abs(targetRatioToSet - ratio) > 0.05f) {
                        targetRatioToSet = 1.3333334f;
                    }
                }
            }

            CameraImpl.PictureSize pictureSize =
                    CameraSizes.findPictureSize(cameraInfo.getPictureSizes(), targetRatioToSet);
            // When no picture size matches, 640x480 is used, so this hook never returns null.
            if (pictureSize == null) {
                pictureSize = new CameraImpl.PictureSize(640, 480);
            }
            return pictureSize;
        }
    };

    /**
     * Camera state callbacks. Each one calls the superclass first, then updates params or notifies
     * the listener if one is attached.
     */
    private CameraImpl.UiListener stateListener = new CameraImpl.UiListener() {
        @Override
        protected void onCameraOpened(
                CameraImpl camera, CameraImpl.CameraInfo model) {
            super.onCameraOpened(camera, model);
            // Records the facing that actually opened, so getCameraFacing returns it on the next
            // open.
            params.mCameraFacing = model.getFacing();
            if (CameraViewModel.this.listener != null) {
                CameraViewModel.this.listener.onStateChanged(model);
            }
        }

        @Override
        protected void onAspectRatioUpdated(CameraImpl.AspectRatio ratio) {
            super.onAspectRatioUpdated(ratio);
        }

        @Override
        protected void onFlashModeChanged(CameraImpl.FlashMode mode) {
            super.onFlashModeChanged(mode);
            if (CameraViewModel.this.listener != null) {
                CameraViewModel.this.listener.showFlashMode(mode);
            }
        }

        @Override
        protected void onPreviewStarted(CameraImpl camera, CameraImpl.CameraInfo info) {
            super.onPreviewStarted(camera, info);
            // Video stabilization is turned on only when the device reports support for it.
            if (info.isVideoStabilizationSupported()) {
                camera.setVideoStabilization(true);
            }
        }
    };

    /**
     * Passes the security denial and the reported security program list straight to the listener,
     * if one is attached.
     */
    private CameraImpl.SecurityListener securityListener = new CameraImpl.SecurityListener() {
        @Override
        protected void onCameraDeniedBySecurity() {
            if (CameraViewModel.this.listener != null) {
                CameraViewModel.this.listener.onCameraDeniedBySecurity();
            }
        }

        @Override
        protected void onSecurityPrograms(List<CameraImpl.SecurityProgram> provider) {
            if (CameraViewModel.this.listener != null) {
                CameraViewModel.this.listener.showSecurityPrograms(provider);
            }
        }
    };

    private CameraImpl.GestureListener gestureListener = new CameraImpl.GestureListener() {
        @Override
        protected boolean onDoubleTap(MotionEvent down,
                                      MotionEvent up,
                                      MotionEvent tap) {
            // Switches camera only when both the down and tap events pass isInDisplayArea and a
            // camera exists; otherwise default handling applies.
            if (isInDisplayArea(down) && isInDisplayArea(tap) && camera != null) {
                return camera.switchCamera();
            }
            return super.onDoubleTap(down, up, tap);
        }

        @Override
        protected void onSingleTapConfirmed(MotionEvent down,
                                            MotionEvent up,
                                            boolean isValid) {
            super.onSingleTapConfirmed(down, up, isValid);
            // Only taps inside the display area are forwarded.
            if (isValid && CameraViewModel.this.listener != null) {
                CameraViewModel.this.listener.onSingleTapInDisplayArea(down, up);
            }
        }

        @Override
        protected boolean onDown(MotionEvent event) {
            // Each touch down calls switchFilter(false) on the preview and consumes the event. A
            // cancelled touch calls switchFilter(true), so the two calls bracket a touch.
            if (preview != null) {
                preview.switchFilter(false);
                return true;
            }
            return super.onDown(event);
        }

        @Override
        protected boolean onTouchCancel(MotionEvent event) {
            if (preview != null) {
                preview.switchFilter(true);
                return true;
            }
            return super.onTouchCancel(event);
        }
    };

    /**
     * Hands each taken JPEG to the listener unchanged.
     */
    private CameraImpl.PictureListener captureListener = new CameraImpl.PictureListener() {
        @Override
        protected void onPictureTaken(CameraImpl camera, CameraImpl.CameraInfo info, CameraImpl.JpegPicture picture) {
            if (CameraViewModel.this.listener != null) {
                CameraViewModel.this.listener.onPictureTaken(camera, info, picture);
            }
        }
    };

    /**
     * Empty callback for the preview controller, so the PreviewBase defaults apply.
     */
    private CameraPreviewController.PreviewBase previewListener = new CameraPreviewController.PreviewBase() {
    };

    public CameraViewModel(Context context) {
        this.context = context;
        this.params = new CameraParamsModel();
    }

    /**
     * Fills the preview layout for the requested ratio and returns the same object. Full screen
     * gets zero top and bottom margins; 4:3 and 1:1 get the minimum top and bottom bar heights as
     * margins. Any other ratio returns params untouched, and null params give null. The bar
     * heights are read through context, so the 4:3 and 1:1 cases must not run after onDestroy
     * clears it.
     */
    private CameraImpl.PreviewParams adjustLayout(
            CameraImpl.PreviewParams params, CameraImpl.AspectRatio ratio) {
        if (params == null) {
            return null;
        }

        switch (ratio) {
            case FULL_SCREEN:
                params.aspectRatio = CameraImpl.AspectRatio.FULL_SCREEN;
                params.previewMarginTop = 0;
                params.previewMarginBottom = 0;
                break;
            case RATIO_4_3:
                final int topBarHeight = context
                        .getResources().getDimensionPixelOffset(R.dimen.camera_top_bar_min_height);
                final int bottomBarHeight = context
                        .getResources().getDimensionPixelOffset(R.dimen.camera_bottom_bar_min_height);
                params.aspectRatio = CameraImpl.AspectRatio.RATIO_4_3;
                params.previewMarginTop = topBarHeight;
                params.previewMarginBottom = bottomBarHeight;
                params.surfaceAlign = 1;
                return params;

            case RATIO_1_1:
                final int topBar1_1Height = context
                        .getResources().getDimensionPixelOffset(R.dimen.camera_top_bar_min_height);
                final int bottomBar1_1Height = context
                        .getResources().getDimensionPixelOffset(R.dimen.camera_bottom_bar_min_height);
                params.aspectRatio = CameraImpl.AspectRatio.RATIO_1_1;
                params.previewMarginTop = topBar1_1Height;
                params.previewMarginBottom = bottomBar1_1Height;
                break;
            default:
                return params;
        }
        // Only FULL_SCREEN and RATIO_1_1 reach here; RATIO_4_3 returns earlier with surfaceAlign 1.
        params.surfaceAlign = 0;
        return params;
    }

    /**
     * Creates the beauty filter at intensity 1.0 and the effect filter at intensity 0.8, and adds
     * both as behaviors. Then it builds the preview controller, gives it both filters' preview
     * callbacks in beauty-then-effect order, and adds it last. The fields set here are what
     * setFilter and setFilterStrength use later.
     */
    private void setupPipeline(CameraImpl.CameraOptions builder) {
        beautyFilter = new SkinBeautyFilter.Builder()
                .setIntensity(1.0f)
                .setEnabled(true)
                .build();

        builder.addBehavior(beautyFilter);

        effectFilter = new RealTimeFilterCompat.Builder().setIntensity(0.8f)
                .setEnabled(true)
                .build();
        builder.addBehavior(effectFilter);

        preview = new CameraPreviewController.Builder()
                .setOrientation(-1)
                .setCallback(previewListener)
                .build();

        preview.setUseImageReader(true);
        preview.setProcessors(beautyFilter.getPreviewCallback(), effectFilter.getPreviewCallback());

        builder.addBehavior(preview);

    }

    /**
     * Everything must be set on the options before build(), because the camera is built from them
     * at the end. Mirroring is turned off.
     */
    private void createCamera(Object host) {
        CameraImpl.CameraOptions builder = new CameraImpl.CameraOptions(host, SurfaceTexture.class,
                R.id.mCplPreviewLayout);
        builder.setConfigProvider(paramsProvider);
        builder.setUiListener(stateListener);
        builder.setSecurityListener(securityListener);
        builder.setPictureListener(captureListener);
        builder.setGestureListener(gestureListener);
        builder.setMirrorEnabled(false);
        setupPipeline(builder);
        setupFocusView(builder);
        setupZoom(builder);
        camera = builder.build();
    }

    /**
     * Sizes the focus behavior from the focusWidth and focusHeight dimensions and points it at the
     * mSfvFocusView view. Preview focus and tap focus get separate mode settings.
     */
    private void setupFocusView(CameraImpl.CameraOptions builder) {
        final int width = context.getResources()
                .getDimensionPixelOffset(R.dimen.focusWidth);
        final int height = context.getResources()
                .getDimensionPixelOffset(R.dimen.focusHeight);
        builder.addBehavior(new FocusController.FocusBuilder(width, height)
                .setTargetId(R.id.mSfvFocusView)
                .setPreviewFocusMode(
                        1, false
                )
                .setTapFocusMode(
                        3, true
                )
                .build());
    }

    private void setupZoom(CameraImpl.CameraOptions builder) {
        builder.addBehavior(new ZoomController(true));
    }

    @Override
    public void setFilterStrength(float strength) {
        // Only the effect filter's strength changes; the beauty filter keeps the intensity it was
        // built with.
        if (effectFilter != null) {
            effectFilter.setStrength(strength);
        }
    }


    @Override
    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (camera != null) {
            camera.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        logger.log("onSaveInstanceState", Logger.LogLevel.DEBUG);
        // Calls the camera without a null check, so onAttach must have run first. The same holds
        // for onViewCreated and the lifecycle forwards below.
        camera.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logger.log("onViewCreated", Logger.LogLevel.DEBUG);
        camera.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setAspectRatio(CameraImpl.AspectRatio ratio) {
        // Applies the new layout to the running camera, then stores the ratio so later
        // getPreviewParams queries keep it. With no camera, the ratio is not stored either.
        if (camera != null) {
            camera.setPreviewParams(adjustLayout(camera.getPreviewParams(), ratio));
            this.params.mAspectRatio = ratio;
        }
    }

    @Override
    public void setFilter(Filter filter) {
        if (effectFilter != null) {
            // The filter is recorded in params only when the effect filter exists.
            effectFilter.setFilter(filter);
            this.params.mFilter = filter;
        }
    }

    @Override
    public void attachView(CameraContract.IModule.ModuleView view) {
        this.listener = view;
    }

    @Override
    public void onAttach(Object host, Bundle savedInstanceState) {
        logger.log("onCreate with bundle", Logger.LogLevel.DEBUG);
        // createCamera must come before camera.onCreate, because createCamera is what assigns
        // camera.
        createCamera(host);
        camera.onCreate(savedInstanceState);
    }

    @Override
    public void takePicture(boolean enableShutter, boolean restartPreview) {
        if (camera != null) {
            camera.takePicture(enableShutter, restartPreview);
        }
    }

    @Override
    public boolean switchCamera() {
        if (camera != null) {
            return camera.switchCamera();
        }
        return false;
    }

    @Override
    public boolean setFlashMode(CameraImpl.FlashMode flash) {
        if (camera != null) {
            // Stores the mode before asking the camera, so params keeps it even when setFlashMode
            // returns false. The provider's getFlashMode then returns it on the next
            // configuration.
            this.params.mFlashMode = flash;
            return camera.setFlashMode(flash);
        }
        return false;
    }


    @Override
    public CameraParamsModel getParams() {
        return this.params;
    }

    @Override
    public void resetCamera() {
        if (camera != null) {
            camera.reset();
        }
    }

    @Override
    public void onCreate() {
        logger.log("onCreate", Logger.LogLevel.DEBUG);
    }

    @Override
    public void onDestroy() {
        logger.log("onDestroy", Logger.LogLevel.DEBUG);
        camera.onDestroy();
        context = null;
    }

    @Override
    public void onPause() {
        logger.log("onPause", Logger.LogLevel.DEBUG);
        camera.onPause();
    }

    @Override
    public void onResume() {
        logger.log("onResume", Logger.LogLevel.DEBUG);
        camera.onResume();
    }

    @Override
    public void onStart() {
        logger.log("onStart", Logger.LogLevel.DEBUG);
        camera.onStart();
    }

    @Override
    public void onStop() {
        logger.log("onStop", Logger.LogLevel.DEBUG);
        camera.onStop();
    }
}
