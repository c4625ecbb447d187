/*
 * Gives every camera, layout and gesture callback an empty body, so a subclass overrides only the
 * events it needs. The constructor subscribes this object to the StateCamera for six kinds of
 * camera events: errors, captures, events, frames, auto focus and shutter. The preview layout
 * callbacks are not registered here. The class fills in CameraImpl's lifecycle and preview texture
 * methods with empty bodies, while control methods such as takePicture, autoFocus and switchCamera
 * stay abstract for a subclass to implement. Void hooks do nothing, and every boolean hook returns
 * false.
 */
package com.elvavik.camera.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.elvavik.camera.device.CameraApi;
import com.elvavik.camera.device.StateCamera;
import com.elvavik.camera.util.CameraGestureDetector;
import com.elvavik.camera.widget.CameraPreviewLayout;

/**
 * Base class of the camera core.
 * */
abstract class CameraCallbackAdapter extends CameraImpl implements
        CameraApi.AutoFocusListener,
        CameraApi.ErrorListener,
        CameraApi.EventListener,
        CameraApi.FrameListener,
        CameraApi.ShutterEventListener,
        CameraApi.CaptureListener,
        CameraPreviewLayout.PreviewLayoutCallback {

    /**
     * Each add call passes this same object, so one instance receives all six event streams from
     * the camera. Nothing here removes them again.
     */
    CameraCallbackAdapter(StateCamera camera) {
        camera.addErrorListener(this);
        camera.addCaptureListener(this);
        camera.addEventListener(this);
        camera.addFrameListener(this);
        camera.addAutoFocusListener(this);
        camera.addShutterEventListener(this);
    }

    /**
     * The lifecycle hooks from here down to onPause are empty. A subclass that does not override
     * them does nothing on start, stop, pause, resume or destroy, and writes nothing into the
     * saved-state Bundle.
     */
    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStart() {

    }

    /**
     * Setting and clearing the preview texture are both no-ops here. The texture is neither stored
     * nor passed to the camera unless a subclass does it.
     */
    @Override
    public void setPreviewTexture(SurfaceTexture texture) {

    }

    /**
     * The preview rect, layout and display area changes each arrive with the current and previous
     * Rect, and all three are ignored here.
     */
    @Override
    public void onPreviewRectChanged(CameraPreviewLayout layout, Rect current, Rect previous) {

    }

    @Override
    public void onLayoutChanged(CameraPreviewLayout layout, Rect current, Rect previous) {

    }

    @Override
    public void onDisplayAreaChanged(CameraPreviewLayout layout, Rect current, Rect previous) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void clearPreviewTexture(SurfaceTexture texture) {

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void onCreate(Bundle bundle) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onPause() {

    }

    /**
     * The frame bytes are dropped unless a subclass overrides this. onJpegPictureTaken() likewise
     * ignores its picture.
     */
    @Override
    public void onFrame(byte[] data) {

    }

    @Override
    public void onJpegPictureTaken(JpegPicture picture) {

    }

    /**
     * Changes to flash mode, focus mode, preview size and picture size are dropped unless
     * overridden.
     */
    @Override
    public void onFlashModeChanged(FlashMode mode) {

    }

    @Override
    public void onFocusModeChanged(FocusMode mode) {

    }

    @Override
    public void onPreviewSizeChanged(PreviewSize size) {

    }

    @Override
    public void onPictureSizeChanged(PictureSize size) {

    }

    /**
     * Camera state events are ignored unless overridden: prepared, opened, closed and the four
     * preview start and stop phases.
     */
    @Override
    public void onCameraClosed(CameraApi camera) {

    }

    @Override
    public void onPreviewStarting(CameraApi camera) {

    }

    @Override
    public void onPreviewStarted(CameraApi camera) {

    }

    @Override
    public void onPreviewStopping(CameraApi camera) {

    }

    @Override
    public void onPreviewStopped(CameraApi camera) {

    }

    @Override
    public void onCameraPrepared(CameraApi camera) {

    }

    /**
     * Both the general error and the open failure carry a CameraError and are discarded here. A
     * subclass that skips these overrides never learns of a failure.
     */
    @Override
    public void onError(CameraError error) {

    }

    @Override
    public void onCameraOpenFailed(CameraApi camera, CameraError error) {

    }

    @Override
    public void onCameraOpened(CameraApi camera, CameraInfo cameraInfo) {

    }

    /**
     * Each boolean gesture hook from here on returns false by default. A subclass must override a
     * hook to return anything else to its caller.
     */
    @Override
    public boolean onGestureEnd(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScaleBegin(CameraGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onPointerUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean shouldHandleLongPress(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent downEvent, MotionEvent moveEvent) {
        return false;
    }

    @Override
    public boolean onScrollDown(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onScrollUp(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onScale(CameraGestureDetector detector) {
        return false;
    }

    /**
     * onScaleEnd, onTouchCancel, onSingleTapConfirmed and onCancel return nothing, so overriding
     * them can only observe the gesture.
     */
    @Override
    public void onScaleEnd(CameraGestureDetector detector) {

    }

    @Override
    public boolean onPointerDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onGestureStart(MotionEvent e) {
        return false;
    }

    @Override
    public void onTouchCancel(MotionEvent e) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScrollRight(
            MotionEvent downEvent
            , MotionEvent moveEvent
            , float distanceX
            , float distanceY) {
        return false;
    }

    @Override
    public boolean onUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScrollLeft(
            MotionEvent downEvent
            , MotionEvent moveEvent
            , float velocityX
            , float velocityY) {
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDrag(
            MotionEvent downEvent
            , MotionEvent moveEvent
            , float distanceX
            , float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(
            MotionEvent downEvent
            , MotionEvent moveEvent
            , float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onScroll(
            MotionEvent downEvent
            , MotionEvent moveEvent
            , float distanceX
            , float distanceY) {
        return false;
    }

    @Override
    public boolean onDoubleTap(
            MotionEvent sourceEvent
            , MotionEvent downEvent
            , MotionEvent moveEvent) {
        return false;
    }

    /**
     * Empty, like the auto focus and capture callbacks after it. The shutter, auto focus results
     * and captures are ignored unless overridden.
     */
    @Override
    public void onShutter() {

    }

    /**
     * touchInside arrives already computed by the caller; no hit test is done here.
     */
    @Override
    public void onSingleTapConfirmed(MotionEvent downE, MotionEvent sourceE, boolean touchInside) {

    }

    @Override
    public void onCancel(PointF position, MotionEvent motionEvent) {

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

    @Override
    public void onCaptureStart() {

    }

    @Override
    public void onCaptureFailed() {

    }

    @Override
    public void onCaptureEnd() {

    }

}
