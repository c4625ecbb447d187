/*
 * Contract for a camera controller: listener registration, camera selection and lifecycle, preview
 * output setup, focus and capture requests, a settings builder, and queries about the opened,
 * target and previous camera. Its nested listener interfaces carry events back out, and in
 * BaseCameraController every listener type except FrameListener is called on the main thread.
 */
package com.elvavik.camera.device;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.elvavik.camera.core.CameraImpl.CameraError;
import com.elvavik.camera.core.CameraImpl.CameraInfo;
import com.elvavik.camera.core.CameraImpl.FlashMode;
import com.elvavik.camera.core.CameraImpl.FocusArea;
import com.elvavik.camera.core.CameraImpl.FocusMode;
import com.elvavik.camera.core.CameraImpl.JpegPicture;
import com.elvavik.camera.core.CameraImpl.PictureSize;
import com.elvavik.camera.core.CameraImpl.PreviewSize;

import java.util.List;

public interface CameraApi {

    void addAutoFocusListener(AutoFocusListener listener);
    void addErrorListener(ErrorListener listener);
    void addEventListener(EventListener listener);
    void addFrameListener(FrameListener listener);
    void addShutterEventListener(ShutterEventListener listener);
    void addCaptureListener(CaptureListener listener);

    /**
     * Each setter returns the builder, so changes chain and end with commit, which reports the
     * outcome as a boolean.
     */
    interface SettingsBuilder {

        SettingsBuilder setFlashMode(FlashMode flashMode);
        SettingsBuilder setFocusMode(FocusMode focusMode);
        SettingsBuilder setPictureSize(PictureSize pictureSize);
        SettingsBuilder setPreviewSize(PreviewSize previewSize);
        SettingsBuilder setZoom(int zoom);
        SettingsBuilder setOisEnabled(boolean enabled);
        SettingsBuilder setPreviewFps(int fps);
        SettingsBuilder setVideoStabilization(boolean stabilization);
        SettingsBuilder setBeautyLevel(int level);
        SettingsBuilder setMirror(boolean mirror);
        boolean commit();
    }

    /**
     * BaseCameraController posts each of these to the main looper and passes itself as the camera
     * argument wherever one is taken.
     */
    interface EventListener {

        void onFlashModeChanged(FlashMode flashMode);
        void onFocusModeChanged(FocusMode focusMode);
        void onCameraClosed(CameraApi camera);
        void onCameraOpenFailed(CameraApi camera, CameraError error);
        void onCameraOpened(CameraApi camera, CameraInfo cameraInfo);
        void onPictureSizeChanged(PictureSize pictureSize);
        void onPreviewSizeChanged(PreviewSize previewSize);
        void onPreviewStarting(CameraApi camera);
        void onPreviewStarted(CameraApi camera);
        void onPreviewStopping(CameraApi camera);
        void onPreviewStopped(CameraApi camera);
        void onCameraPrepared(CameraApi camera);

    }

    interface AutoFocusListener {

        void onAutoFocusStart();
        void onAutoFocusSuccess();
        void onAutoFocusFailure();
        void onAutoFocusCancel();

    }

    /**
     * BaseCameraController adds a given ShutterEventListener instance at most once.
     */
    interface ShutterEventListener {

        void onShutter();

    }

    /**
     * Unlike the other listeners, onFrame runs on whatever thread the controller delivers frames
     * from, and every listener receives the same array.
     */
    interface FrameListener {

        void onFrame(byte[] data);

    }

    interface CaptureListener {

        void onJpegPictureTaken(JpegPicture jpegPicture);
        void onCaptureStart();
        void onCaptureFailed();
        void onCaptureEnd();

    }

    interface ErrorListener {

        void onError(CameraError error);

    }

    void selectCamera(String cameraId);
    void stopPreview();
    void startPreview();
    void closeCamera();
    void release();
    void openCamera(String cameraId, long timeout);
    void setDisplayOrientation(final int degrees);
    void setPreviewTexture(final SurfaceTexture surfaceTexture);
    void setPreviewDisplay(final SurfaceHolder surfaceHolder);
    void autoFocus(List<FocusArea> focusAreas, List<FocusArea> meteringAreas);
    void takePicture(int rotation, boolean longClick, boolean enableShutter);
    SettingsBuilder getSettings();

    /**
     * In BaseCameraController both id queries return null when the matching camera is unset.
     */
    String getTargetCameraId();
    String getPreviousCameraId();
    boolean isCameraOpen();
    boolean hasPreviousCamera();
    boolean hasTargetCamera();
    /**
     * BaseCameraController answers these by reference comparison with the opened camera.
     */
    boolean isTargetOpen();
    boolean isPreviousOpen();
    /**
     * Returns null once BaseCameraController has quit its camera thread.
     */
    Handler getCameraHandler();

}
