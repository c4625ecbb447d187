package com.elvavik.camera.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import com.elvavik.camera.device.CameraApi;
import com.elvavik.camera.device.StateCamera;
import com.elvavik.camera.util.CameraGestureDetector;
import com.elvavik.camera.widget.CameraPreviewLayout;

import java.util.List;

/**
 * This class is only a proxy to notify it's internal listeners.
 */
class CameraDispatcher extends PreviewController {

    /**
     * Every callback here runs in the same order: the superclass first, then each entry of this
     * list in index order, then the matching dedicated listener if one was supplied. The list must
     * not be null, and an empty list just skips the loop. The size is re-read on every pass, so an
     * entry appended during a dispatch is called in that same dispatch. If one entry throws, the
     * later entries and the dedicated listener are not called, while super has already run.
     */
    private List<CameraBehavior> listeners;

    /**
     * Each dedicated listener may be null; every use below checks for null first, so leaving one
     * out of the options just skips that call.
     */
    private CameraImpl.GestureListener gestureListener;
    private CameraImpl.OrientationListener orientationListener2;
    private CameraImpl.PictureListener pictureListener;
    private CameraImpl.LifecycleListener lifecycleListener;
    private CameraImpl.UiListener uiListener;
    private CameraImpl.SecurityListener securityListener;
    private CameraImpl.JpegListener jpegListener;
    private CameraImpl.CloseListener closeListener;

    /**
     * The list reference is taken from the options as is, with no copy, so entries added to that
     * list after construction are dispatched to as well.
     */
    public CameraDispatcher(StateCamera container, CameraImpl.CameraOptions options) {
        super(container, options);
        this.securityListener = options.securityListener;
        this.uiListener = options.uiListener;
        this.pictureListener = options.pictureListener;
        this.jpegListener = options.jpegListener;
        this.lifecycleListener = options.lifecycleListener;
        this.gestureListener = options.gestureListener;
        this.orientationListener2 = options.orientationListener2;
        this.listeners = options.listeners;
        this.closeListener = options.closeListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAttach(getHost());
        }
    }

    @Override
    protected void onRawOrientationChanged(int rotation) {
        super.onRawOrientationChanged(rotation);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).setRotation(rotation);
        }
        // The orientation listener gets the raw rotation only after every behavior has had it.
        if (orientationListener2 != null) {
            orientationListener2.onRawOrientationChanged(rotation);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSingleTap(PointF auto, MotionEvent event) {
        super.onSingleTap(auto, event);
        for (int i = 0; i < listeners.size(); i++) {
            // The list entries and the gesture listener both receive the same tap point and event
            // object.
            listeners.get(i).onFocus(auto, event);
        }
        if (gestureListener != null) {
            gestureListener.onCancel(auto, event);
        }
    }

    @Override
    public void onFlingEvent(MotionEvent e1, MotionEvent e2, boolean isRightSideOfScreen) {
        super.onFlingEvent(e1, e2, isRightSideOfScreen);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onScrollEvent(e1, e2, isRightSideOfScreen);
        }
        if (gestureListener != null) {
            gestureListener.onFlingEvent(e1, e2, isRightSideOfScreen);
        }
    }

    @Override
    protected void finishAspectRatioSwitch(CameraImpl.AspectRatio fullRatio, int action) {
        super.finishAspectRatioSwitch(fullRatio, action);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAspectRatioUpdated(fullRatio);
        }
        if (uiListener != null) {
            uiListener.onAspectRatioUpdated(fullRatio);
        }
    }

    @Override
    protected void updateCoverForSwitch(CameraImpl.AspectRatio ratio, boolean isPrefer, boolean removeOnPreview) {
        super.updateCoverForSwitch(ratio, isPrefer, removeOnPreview);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAspectRatioChanged(ratio);
        }
        if (uiListener != null) {
            uiListener.onAspectRatioChanged(ratio);
        }
    }

    @Override
    public void onCameraError(CameraImpl.CameraError cameraError) {
        super.onCameraError(cameraError);
        for (int i = 0; i < listeners.size(); i++) {
            // Only super and the list see this error; no dedicated listener is called for it,
            // unlike onCameraOpenFailed, which also reaches the UI listener.
            listeners.get(i).onCameraError(this, cameraError);
        }
    }

    @Override
    public void onFlashModeChanged(CameraImpl.FlashMode flashMode) {
        super.onFlashModeChanged(flashMode);
        // Only the UI listener is told of flash mode changes; the list entries are not.
        if (uiListener != null) {
            uiListener.onFlashModeChanged(flashMode);
        }
    }

    @Override
    public void onFocusModeChanged(CameraImpl.FocusMode focusMode) {
        super.onFocusModeChanged(focusMode);
        // As with flash mode, only the UI listener hears of focus mode changes.
        if (uiListener != null) {
            uiListener.onFocusModeChanged(focusMode);
        }
    }

    @Override
    public void onJpegPictureTaken(CameraImpl.JpegPicture picture) {
        super.onJpegPictureTaken(picture);
        // These checks run only when assertions are enabled for the runtime; with them off, a null
        // field reaches the listeners unchecked. They run after super has already handled the
        // picture.
        assert(picture.data != null) : "Jpeg picture data must not be null on jpeg picture taken.";
        assert(picture.ratio != null) : "Jpeg picture ratio must not be null on jpeg picture taken.";
        assert(picture.cropRect != null) : "Jpeg picture crop rect must not be null on jpeg picture taken.";
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraEvent(this, picture);
        }
        if (pictureListener != null) {
            // The camera info is read after every list entry has handled the picture.
            pictureListener.onJpegPictureTaken(this, getCameraInfo(), picture);
        }
    }

    @Override
    public void onPreviewFrame(CameraImpl.PictureSize previewFrameSize) {
        super.onPreviewFrame(previewFrameSize);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onStart(previewFrameSize);
        }
    }

    @Override
    public void onPreviewSizeChanged(CameraImpl.PreviewSize previewSize) {
        super.onPreviewSizeChanged(previewSize);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPrepare(previewSize);
        }
    }

    /**
     * Dispatches the creation callback to the listeners.
     *
     * @param container the camera container
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void openCameraOnCreate(CameraContainer container, Bundle savedInstanceState) {
        super.openCameraOnCreate(container, savedInstanceState);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCreate(getHost(), savedInstanceState);
        }
    }

    @Override
    protected void setupPreviewLayout(CameraContainer container, CameraPreviewLayout previewLayout, Bundle savedInstanceState) {
        super.setupPreviewLayout(container, previewLayout, savedInstanceState);
        // Unlike most callbacks here, the gesture listener is given the layout before the list
        // entries are.
        if (gestureListener != null) {
            gestureListener.onPreviewLayout(previewLayout);
        }
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onViewCreated(getHost(), previewLayout, savedInstanceState);
        }
    }

    @Override
    public void checkAspectRatioMatch(CameraApi camera) {
        super.checkAspectRatioMatch(camera);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraAttached(this);
        }
        if (uiListener != null) {
            uiListener.onCameraAttached(this, getCameraInfo());
        }
    }

    @Override
    public void onCameraOpenFailed(CameraApi camera, CameraImpl.CameraError cameraError) {
        super.onCameraOpenFailed(camera, cameraError);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onError(this, cameraError);
        }
        if (uiListener != null) {
            uiListener.onCameraOpenFailed(this, cameraError);
        }
    }

    @Override
    public void onCameraOpened(CameraApi camera, CameraImpl.CameraInfo currentInfo) {
        super.onCameraOpened(camera, currentInfo);
        // As with the picture checks, these run only with assertions enabled, and only after super
        // has processed the open.
        assert(currentInfo.getFlashMode() != null) : "Current flash mode must not be null on camera opened.";
        assert(currentInfo.getFocusMode() != null) : "Current focus mode must not be null on camera opened.";
        assert(currentInfo.getPreviewRatio() != null) : "Current preview ratio must not be null on camera opened.";
        assert(currentInfo.getPreviewSize() != null) : "Current preview size must not be null on camera opened.";
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAttachCallback(this, currentInfo);
        }
        if (uiListener != null) {
            uiListener.onCameraOpened(this, currentInfo);
        }
    }

    @Override
    public void onPreviewLayout(CameraPreviewLayout layout, Rect targetPreviewArea,
                                Rect currentPreviewArea) {
        super.onPreviewLayout(layout, targetPreviewArea, currentPreviewArea);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSizeChanged(targetPreviewArea, currentPreviewArea);
        }
    }

    @Override
    protected void onSecurityProgramsChanged(List<CameraImpl.SecurityProgram> programs) {
        super.onSecurityProgramsChanged(programs);
        for (int i = 0; i < listeners.size(); i++) {
            // The same list instance goes to every entry and then to the security listener, so a
            // change one of them makes is seen by the ones after it.
            listeners.get(i).onSecurityPrograms(programs);
        }
        if (securityListener != null) {
            securityListener.onSecurityPrograms(programs);
        }
    }

    @Override
    public void onPreviewFrame(byte[] rawData) {
        super.onPreviewFrame(rawData);
        for (int i = 0; i < listeners.size(); i++) {
            // The same byte array is passed to every entry and then to the JPEG listener, so any
            // write to it by one is seen by the ones after it.
            listeners.get(i).onPictureData(rawData);
        }
        if (jpegListener != null) {
            // The camera info is only fetched when a JPEG listener is present.
            CameraImpl.CameraInfo info = getCameraInfo();
            jpegListener.onPictureData(this, info, rawData);
        }
    }

    @Override
    public boolean onTouchDown(MotionEvent touchEvent) {
        boolean handled = super.onTouchDown(touchEvent);
        // The |= operator always evaluates its right side, so every entry and the gesture listener
        // are called even after one returns true. The result is true if super or any of them
        // handled the event. The other boolean gesture callbacks below combine results the same
        // way.
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onTouch(touchEvent);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onShowPress(touchEvent);
        }
        return handled;
    }

    @Override
    public boolean onTouchMove(MotionEvent downEvent, MotionEvent moveEvent) {
        boolean handled = super.onTouchMove(downEvent, moveEvent);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onFling(downEvent, moveEvent);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onSingleTapUp(downEvent, moveEvent);
        }
        return handled;
    }

    @Override
    public boolean onScrollGesture(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onScrollGesture(downEvent, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onScroll(downEvent, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScrollRight(downEvent, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public boolean onDoubleTap(MotionEvent velocityX, MotionEvent velocityY, MotionEvent e3) {
        boolean handled = super.onDoubleTap(velocityX, velocityY, e3);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onGesture(velocityX, velocityY, e3);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onDoubleTap(velocityX, velocityY, e3);
        }
        return handled;
    }

    @Override
    public boolean onScaleEvent(CameraGestureDetector detector) {
        boolean handled = super.onScaleEvent(detector);
        for (int i = 0; i < listeners.size(); i++) {
            // canCapture is asked once per entry per gesture. Its answer both sets that entry's
            // running flag and counts toward the handled result, so an entry that answers false is
            // marked not running for this scale gesture.
            boolean flag = listeners.get(i).canCapture();
            listeners.get(i).setRunning(flag);
            handled |= flag;
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScaleBegin2(detector);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onContainerDetached(getHost());
        }
    }

    @Override
    protected void onDisplayOrientationChanged(int displayOrientation) {
        super.onDisplayOrientationChanged(displayOrientation);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).setDisplayMode(displayOrientation);
        }
        if (orientationListener2 != null) {
            orientationListener2.onDisplayOrientationChanged(displayOrientation);
        }
    }

    @Override
    public void onSaveInstanceState2(Bundle outState) {
        super.onSaveInstanceState2(outState);
        for (int i = 0; i < listeners.size(); i++) {
            // Every entry writes into the same Bundle, so their keys must not clash. A later entry
            // storing under a key an earlier one used replaces that value.
            listeners.get(i).onSaveInstanceState(getHost(), outState);
        }
    }

    @Override
    public void onPreviewStarted(CameraApi camera) {
        super.onPreviewStarted(camera);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraStateChanged(this);
        }
        if (uiListener != null) {
            uiListener.onCameraStateChanged(this, getCameraInfo());
        }
    }

    @Override
    public void onLayoutChanged(CameraPreviewLayout layout,
                                Rect targetPreviewArea, Rect currentPreviewArea) {
        super.onLayoutChanged(layout, targetPreviewArea, currentPreviewArea);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onBoundsChanged(targetPreviewArea, currentPreviewArea);
        }
    }

    @Override
    public boolean onTouchUp(MotionEvent event) {
        boolean handled = super.onTouchUp(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onDoubleTap(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onGestureStart(event);
        }
        return handled;
    }

    @Override
    public boolean onScrollMove(MotionEvent initialEvent, MotionEvent currentEvent, float initialVelocityY, float initialVelocityX) {
        boolean handled = super.onScrollMove(initialEvent, currentEvent, initialVelocityY, initialVelocityX);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onDrag(initialEvent, currentEvent, initialVelocityY, initialVelocityX);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScrollUp(initialEvent, currentEvent, initialVelocityY, initialVelocityX);
        }
        return handled;
    }

    @Override
    public boolean onScaleChanged(CameraGestureDetector detector) {
        // The scale factor is read once, and the same value goes to every running entry.
        float scaleFactor = detector.getScaleFactor();
        for (int i = 0; i < listeners.size(); i++) {
            // Only entries flagged running by the last onScaleEvent receive the zoom. The rest are
            // skipped without being asked again.
            if (listeners.get(i).isRunning()) {
                listeners.get(i).onZoom(scaleFactor);
            }
        }
        if (gestureListener != null) {
            gestureListener.onScale2(detector);
        }
        // This override does not call super. It returns true whatever the listeners do.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onContainerChanged(getHost());
        }
    }

    @Override
    public void onPreviewRestarted(CameraApi camera) {
        super.onPreviewRestarted(camera);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraClosed(this);
        }
        if (uiListener != null) {
            uiListener.onCameraClosed(this, getCameraInfo());
        }
    }

    @Override
    public void onScaleEnd(CameraGestureDetector detector) {
        super.onScaleEnd(detector);
        for (int i = 0; i < listeners.size(); i++) {
            // The running flag is read here but not cleared. It keeps its value until the next
            // onScaleEvent sets it again.
            if (listeners.get(i).isRunning()) {
                listeners.get(i).onResumeView();
            }
        }
        if (gestureListener != null) {
            gestureListener.onScaleEnd2(detector);
        }
    }

    @Override
    public void onPreviewChanged(CameraPreviewLayout layout, Rect targetPreviewArea, Rect currentPreviewArea) {
        super.onPreviewChanged(layout, targetPreviewArea, currentPreviewArea);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onLayoutChanged(targetPreviewArea, currentPreviewArea);
        }
    }

    @Override
    public boolean onLongPress(MotionEvent event) {
        boolean handled = super.onLongPress(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onTouchDown(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onUp(event);
        }
        return handled;
    }

    @Override
    public boolean onFlingGesture(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onFlingGesture(downEvent, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onSwipe(downEvent, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onFling(downEvent, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public void onStop() {
        super.onStop();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onViewDestroyed(getHost());
        }
    }

    @Override
    public void onTouchCancel(MotionEvent event) {
        super.onTouchCancel(event);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTouchCancel(event);
        }
        if (gestureListener != null) {
            gestureListener.onTouchCancel(event);
        }
    }

    @Override
    public boolean onShowPress(MotionEvent event, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onShowPress(event, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onPinchScale(event, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onDrag(event, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public void onPreviewStopped(CameraApi camera) {
        super.onPreviewStopped(camera);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraOpened(this);
        }
        if (uiListener != null) {
            uiListener.onPreviewStopped(this, getCameraInfo());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onContainerDestroyed(getHost());
        }
    }

    @Override
    public void onCameraResumed(CameraApi camera) {
        super.onCameraResumed(camera);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraPause(this);
        }
        if (uiListener != null) {
            uiListener.onCameraPause(this, getCameraInfo());
        }
    }

    @Override
    public boolean onTouchLongHold(MotionEvent event) {
        boolean handled = super.onTouchLongHold(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onLongPress(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onPointerUp(event);
        }
        return handled;
    }

    @Override
    public boolean onSwipe(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onSwipe(downEvent, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onRotate(downEvent, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onSwipe(downEvent, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraStarted(this);
        }
        if (pictureListener != null) {
            pictureListener.onCameraStarted(this, getCameraInfo());
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        boolean handled = super.onDoubleTapEvent(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onSingleTap(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.shouldHandleLongPress(event);
        }
        return handled;
    }

    @Override
    public boolean onFlingEnd(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onFlingEnd(downEvent, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onDragEnd(downEvent, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScrollLeft(downEvent, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraRefreshed(this);
        }
        if (pictureListener != null) {
            pictureListener.onCameraRefreshed(this, getCameraInfo());
        }
    }

    @Override
    public boolean onTouchScroll(MotionEvent event) {
        boolean handled = super.onTouchScroll(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onHover(event);
        }

        if (gestureListener != null) {
            handled |= gestureListener.onGestureEnd(event);
        }
        return handled;
    }

    @Override
    public boolean onScrollEnd(MotionEvent event, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onScrollEnd(event, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onScrollEnd(event, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScrollDown(event, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public void onPictureSaved() {
        super.onPictureSaved();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraRecycled(this);
        }
        if (pictureListener != null) {
            pictureListener.onCameraRecycled(this, getCameraInfo());
        }
    }

    @Override
    public boolean onTouchRelease(MotionEvent event) {
        boolean handled = super.onTouchRelease(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onGenericMotion(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onGenericMotion(event);
        }
        return handled;
    }

    @Override
    public void onAutoFocusStart() {
        super.onAutoFocusStart();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraDetached(this);
        }
        if (lifecycleListener != null) {
            lifecycleListener.onCameraDetached(this, getCameraInfo());
        }
    }

    @Override
    public boolean onTouchHandled(MotionEvent event) {
        boolean handled = super.onTouchHandled(event);
        for (int i = 0; i < listeners.size(); i++) {
            // There is no dedicated gesture listener call for this event; only super and the list
            // entries decide the result.
            handled |= listeners.get(i).onTouchHandled(event);
        }
        return handled;
    }

    @Override
    public void onAutoFocusEnd() {
        super.onAutoFocusEnd();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraFinished(this);
        }
        if (lifecycleListener != null) {
            lifecycleListener.onCameraFinished(this, getCameraInfo());
        }
    }

    @Override
    public void onFaceDetectionStart() {
        super.onFaceDetectionStart();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraReleased(this);
        }
        if (lifecycleListener != null) {
            lifecycleListener.onCameraReleased(this, getCameraInfo());
        }
    }

    @Override
    public void onFaceDetectionEnd() {
        super.onFaceDetectionEnd();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraDisposed(this);
        }
        if (lifecycleListener != null) {
            lifecycleListener.onCameraDisposed(this, getCameraInfo());
        }
    }

    @Override
    public void onPreviewReady() {
        super.onPreviewReady();
        // Only the close listener is notified here; the list entries receive nothing for this
        // callback.
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    @Override
    protected void onCameraSwitchStart() {
        super.onCameraSwitchStart();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraResumed(this);
        }
        if (uiListener != null) {
            uiListener.onCameraResumed(this, getCameraInfo());
        }
    }

    @Override
    protected void finishCameraSwitch() {
        super.finishCameraSwitch();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraDestroyed(this);
        }
        if (uiListener != null) {
            uiListener.onCameraDestroyed(this, getCameraInfo());
        }
    }

    @Override
    protected void onPermissionDeniedBySecurity() {
        super.onPermissionDeniedBySecurity();
        for (int i = 0; i < listeners.size(); i++) {
            // Every entry is reset before the security listener hears of the denial.
            listeners.get(i).onReset();
        }
        if (securityListener != null) {
            securityListener.onPermissionDeniedBySecurity();
        }
    }

    @Override
    protected void handleFirstFrame() {
        super.handleFirstFrame();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onRecycle();
        }
        if (jpegListener != null) {
            // The JPEG listener is called after all list entries have handled the first frame.
            jpegListener.onRecycle();
        }
    }

    @Override
    protected void showPreviewCover() {
        super.showPreviewCover();
        // Only the list entries hear that the cover is shown; no dedicated listener is called.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDetach();
        }
    }

    @Override
    protected void hidePreviewCover() {
        super.hidePreviewCover();
        // As with showing the cover, only the list entries are told it was hidden.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFinish();
        }
    }
}
