/*
 * Fans out camera, preview, lifecycle and touch callbacks from the PreviewController base to a
 * list of CameraBehavior entries and to eight optional single listeners taken from CameraOptions
 * at construction. Nearly every override runs the base implementation first, then walks the list
 * in index order, then calls the matching single listener if it is non-null. setupPreviewLayout is
 * the one place where the gesture listener runs before the list. Boolean gesture callbacks OR
 * together the base answer and every receiver's answer, so every receiver is still called after
 * one reports handled. The scale callbacks share per-entry running flags: onScaleBegin sets them
 * from canScale, and onScale and onScaleEnd read them.
 */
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
     * Taken from options by plain assignment and never null-checked, so it must be non-null: every
     * dispatch calls size() and get(i) on it and would throw a NullPointerException otherwise.
     * Because size() is read again on each pass of every loop, an entry appended to this list
     * during a dispatch is reached in that same pass.
     */
    private List<CameraBehavior> listeners;

    /**
     * Any of these eight listeners may be null, and every use below is guarded, so an absent one
     * is simply skipped. Several of them are handed getCameraInfo() along with this dispatcher,
     * which the list entries never receive.
     */
    private CameraImpl.GestureListener gestureListener;
    private CameraImpl.OrientationListener orientationListener;
    private CameraImpl.PictureListener pictureListener;
    private CameraImpl.AutoFocusListener autoFocusListener;
    private CameraImpl.UiListener uiListener;
    private CameraImpl.SecurityListener securityListener;
    private CameraImpl.PreviewListener previewListener;
    private CameraImpl.ShutterListener shutterListener;

    /**
     * The listener fields are assigned only after super returns, so an override reached from
     * inside the base constructor would still find them null; options itself must be non-null.
     */
    public CameraDispatcher(StateCamera container, CameraImpl.CameraOptions options) {
        super(container, options);
        this.securityListener = options.securityListener;
        this.uiListener = options.uiListener;
        this.pictureListener = options.pictureListener;
        this.previewListener = options.previewListener;
        this.autoFocusListener = options.autoFocusListener;
        this.gestureListener = options.gestureListener;
        this.orientationListener = options.orientationListener;
        this.listeners = options.listeners;
        this.shutterListener = options.shutterListener;
    }

    @Override
    public void onStart() {
        // Entries receive getHost() rather than this dispatcher, and no single listener hears of
        // the container starting; onResume, onPause, onStop and onDestroy follow the same shape.
        super.onStart();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onContainerStarted(getHost());
        }
    }

    @Override
    protected void onRawOrientationChanged(int rotation) {
        // The raw rotation is pushed into each entry through setRotation and then given to the
        // orientation listener; onDisplayOrientationChanged feeds setDeviceOrientation instead, so
        // the two values are kept apart.
        super.onRawOrientationChanged(rotation);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).setRotation(rotation);
        }
        if (orientationListener != null) {
            orientationListener.onRawOrientationChanged(rotation);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and both arrays go unchanged to every entry after super has handled
        // them; no single listener takes part in permission results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCancel(PointF point, MotionEvent event) {
        super.onCancel(point, event);
        // No result is gathered for this void notification; each entry is told in list order and
        // the gesture listener last, and onSingleTapConfirmed and onTouchCancel work the same way.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCancel(point, event);
        }
        if (gestureListener != null) {
            gestureListener.onCancel(point, event);
        }
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent downEvent, MotionEvent upEvent, boolean inDisplayArea) {
        super.onSingleTapConfirmed(downEvent, upEvent, inDisplayArea);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSingleTapConfirmed(downEvent, upEvent, inDisplayArea);
        }
        if (gestureListener != null) {
            gestureListener.onSingleTapConfirmed(downEvent, upEvent, inDisplayArea);
        }
    }

    @Override
    protected void finishAspectRatioSwitch(CameraImpl.AspectRatio ratio, int delayMills) {
        // delayMills reaches only super; entries and the UI listener learn just the new ratio,
        // through onAspectRatioUpdated.
        super.finishAspectRatioSwitch(ratio, delayMills);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAspectRatioUpdated(ratio);
        }
        if (uiListener != null) {
            uiListener.onAspectRatioUpdated(ratio);
        }
    }

    @Override
    protected void updateCoverForSwitch(CameraImpl.AspectRatio oldRatio, boolean previewSizeChanged, boolean pictureSizeChanged) {
        // Both size-changed flags stop at super; receivers are told only the previous ratio, as
        // onAspectRatioChanged, and not whether the preview or picture size changed.
        super.updateCoverForSwitch(oldRatio, previewSizeChanged, pictureSizeChanged);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAspectRatioChanged(oldRatio);
        }
        if (uiListener != null) {
            uiListener.onAspectRatioChanged(oldRatio);
        }
    }

    @Override
    public void onError(CameraImpl.CameraError cameraError) {
        super.onError(cameraError);
        for (int i = 0; i < listeners.size(); i++) {
            // Only super and the list see this error; no dedicated listener is called for it,
            // unlike an open failure in onCameraOpenFailed(CameraApi, CameraError), which also reaches the UI listener.
            listeners.get(i).onCameraError(this, cameraError);
        }
    }

    @Override
    public void onFlashModeChanged(CameraImpl.FlashMode flashMode) {
        // The new flash mode goes only to the UI listener and no list entry is told;
        // onFocusModeChanged below does the same for the focus mode.
        super.onFlashModeChanged(flashMode);
        if (uiListener != null) {
            uiListener.onFlashModeChanged(flashMode);
        }
    }

    @Override
    public void onFocusModeChanged(CameraImpl.FocusMode focusMode) {
        super.onFocusModeChanged(focusMode);
        if (uiListener != null) {
            uiListener.onFocusModeChanged(focusMode);
        }
    }

    @Override
    public void onJpegPictureTaken(CameraImpl.JpegPicture picture) {
        super.onJpegPictureTaken(picture);
        // These checks run only when the JVM has assertions enabled, and only after super has
        // already handled the picture; with assertions off, a picture with a null field is passed
        // on to the entries unchecked.
        assert(picture.data != null) : "Jpeg picture data must not be null on jpeg picture taken.";
        assert(picture.aspectRatio != null) : "Jpeg picture ratio must not be null on jpeg picture taken.";
        assert(picture.cropRect != null) : "Jpeg picture crop rect must not be null on jpeg picture taken.";
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPictureTaken(this, picture);
        }
        if (pictureListener != null) {
            // Entries receive the picture with this dispatcher alone, while the picture listener
            // also receives getCameraInfo(), read after all entries have returned.
            pictureListener.onPictureTaken(this, getCameraInfo(), picture);
        }
    }

    @Override
    public void onPictureSizeChanged(CameraImpl.PictureSize pictureSize) {
        // Picture and preview size changes go only to the list entries; no single listener is told
        // of either.
        super.onPictureSizeChanged(pictureSize);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPictureSizeChanged(pictureSize);
        }
    }

    @Override
    public void onPreviewSizeChanged(CameraImpl.PreviewSize previewSize) {
        super.onPreviewSizeChanged(previewSize);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPreviewSizeChanged(previewSize);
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
        // Entries receive onCreate with getHost() rather than the container argument, and only
        // after super's openCameraOnCreate has returned.
        super.openCameraOnCreate(container, savedInstanceState);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCreate(getHost(), savedInstanceState);
        }
    }

    @Override
    protected void setupPreviewLayout(CameraContainer container, CameraPreviewLayout previewLayout, Bundle savedInstanceState) {
        super.setupPreviewLayout(container, previewLayout, savedInstanceState);
        // The gesture listener gets the preview layout before any entry receives onViewCreated,
        // the reverse of the order used everywhere else in this class.
        if (gestureListener != null) {
            gestureListener.onPreviewLayout(previewLayout);
        }
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onViewCreated(getHost(), previewLayout, savedInstanceState);
        }
    }

    @Override
    public void checkAspectRatioMatch(CameraApi camera) {
        // After super's check returns, the list and then the UI listener receive onCameraAttached;
        // the CameraApi argument is not forwarded, only this dispatcher.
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
        // The failure reaches super, then every entry, then the UI listener, each with this
        // dispatcher in place of the CameraApi.
        super.onCameraOpenFailed(camera, cameraError);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraOpenFailed(this, cameraError);
        }
        if (uiListener != null) {
            uiListener.onCameraOpenFailed(this, cameraError);
        }
    }

    @Override
    public void onCameraOpened(CameraApi camera, CameraImpl.CameraInfo currentInfo) {
        super.onCameraOpened(camera, currentInfo);
        // As in onJpegPictureTaken, these checks run only with assertions enabled and after super;
        // the same currentInfo object is then handed to every entry and to the UI listener.
        assert(currentInfo.getFlashMode() != null) : "Current flash mode must not be null on camera opened.";
        assert(currentInfo.getFocusMode() != null) : "Current focus mode must not be null on camera opened.";
        assert(currentInfo.getAspectRatio() != null) : "Current preview ratio must not be null on camera opened.";
        assert(currentInfo.getPreviewSize() != null) : "Current preview size must not be null on camera opened.";
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraOpened(this, currentInfo);
        }
        if (uiListener != null) {
            uiListener.onCameraOpened(this, currentInfo);
        }
    }

    @Override
    public void onPreviewRectChanged(CameraPreviewLayout layout, Rect previewRect,
                                Rect displayArea) {
        // The layout argument stops at super; entries receive only the preview rectangle and the
        // display area, as they do in onLayoutChanged and onDisplayAreaChanged.
        super.onPreviewRectChanged(layout, previewRect, displayArea);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPreviewRectChanged(previewRect, displayArea);
        }
    }

    @Override
    protected void onDoubtfulSecurityPrograms(List<CameraImpl.SecurityProgram> programs) {
        // The same programs list object is handed to each entry and then to the security listener,
        // so any change one receiver makes to it is seen by those after it.
        super.onDoubtfulSecurityPrograms(programs);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSecurityPrograms(programs);
        }
        if (securityListener != null) {
            securityListener.onSecurityPrograms(programs);
        }
    }

    @Override
    public void onFrame(byte[] rawData) {
        // super receives the frame before any entry, so it sees the array as delivered.
        super.onFrame(rawData);
        for (int i = 0; i < listeners.size(); i++) {
            // The same byte array is passed to every entry and then to the preview listener, so any
            // write to it by one is seen by the ones after it.
            listeners.get(i).onFrame(rawData);
        }
        if (previewListener != null) {
            // The camera info is only fetched when a preview listener is present.
            previewListener.onFrame(this, getCameraInfo(), rawData);
        }
    }

    @Override
    public boolean onTouch(MotionEvent touchEvent) {
        // handled starts from super's answer and is combined with |=, which does not
        // short-circuit: with super false, entry 0 true and entry 1 false, entry 1 is still called
        // and the result is true. Every other boolean gesture callback here except onScale gathers
        // its result the same way.
        boolean handled = super.onTouch(touchEvent);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onTouch(touchEvent);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onTouch(touchEvent);
        }
        return handled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent downEvent, MotionEvent moveEvent) {
        boolean handled = super.onSingleTapUp(downEvent, moveEvent);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onSingleTapUp(downEvent, moveEvent);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onSingleTapUp(downEvent, moveEvent);
        }
        return handled;
    }

    @Override
    public boolean onScrollRight(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onScrollRight(downEvent, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onScrollRight(downEvent, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScrollRight(downEvent, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public boolean onDoubleTap(MotionEvent firstDownEvent, MotionEvent firstUpEvent, MotionEvent secondDownEvent) {
        boolean handled = super.onDoubleTap(firstDownEvent, firstUpEvent, secondDownEvent);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onDoubleTap(firstDownEvent, firstUpEvent, secondDownEvent);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onDoubleTap(firstDownEvent, firstUpEvent, secondDownEvent);
        }
        return handled;
    }

    @Override
    public boolean onScaleBegin(CameraGestureDetector detector) {
        // super's answer seeds the result, but the running flags set below depend only on each
        // entry's canScale, never on super.
        boolean handled = super.onScaleBegin(detector);
        for (int i = 0; i < listeners.size(); i++) {
            // canScale is asked once per entry per gesture. Its answer both sets that entry's
            // running flag and counts toward the handled result, so an entry that answers false is
            // marked not running for this scale gesture.
            boolean flag = listeners.get(i).canScale();
            listeners.get(i).setRunning(flag);
            handled |= flag;
        }
        if (gestureListener != null) {
            // The gesture listener's answer counts toward the result but does not change any
            // entry's running flag.
            handled |= gestureListener.onScaleBegin(detector);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onContainerResumed(getHost());
        }
    }

    @Override
    protected void onDisplayOrientationChanged(int displayOrientation) {
        // The display orientation is stored into each entry through setDeviceOrientation before
        // the orientation listener hears of it.
        super.onDisplayOrientationChanged(displayOrientation);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).setDeviceOrientation(displayOrientation);
        }
        if (orientationListener != null) {
            orientationListener.onDisplayOrientationChanged(displayOrientation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every entry writes into the same outState bundle after super has, so if two entries put
        // the same key, the later entry's value is the one kept.
        super.onSaveInstanceState(outState);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSaveInstanceState(getHost(), outState);
        }
    }

    @Override
    public void onPreviewStarting(CameraApi camera) {
        // The four preview-state callbacks share one shape: entries receive this dispatcher, the
        // UI listener receives it plus getCameraInfo(), and the CameraApi argument goes only to
        // super.
        super.onPreviewStarting(camera);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPreviewStarting(this);
        }
        if (uiListener != null) {
            uiListener.onPreviewStarting(this, getCameraInfo());
        }
    }

    @Override
    public void onLayoutChanged(CameraPreviewLayout layout,
                                Rect viewRect, Rect oldViewRect) {
        super.onLayoutChanged(layout, viewRect, oldViewRect);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onLayoutChanged(viewRect, oldViewRect);
        }
    }

    @Override
    public boolean onGestureStart(MotionEvent event) {
        boolean handled = super.onGestureStart(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onGestureStart(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onGestureStart(event);
        }
        return handled;
    }

    @Override
    public boolean onScrollUp(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
        boolean handled = super.onScrollUp(downEvent, upEvent, velocityX, velocityY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onScrollUp(downEvent, upEvent, velocityX, velocityY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScrollUp(downEvent, upEvent, velocityX, velocityY);
        }
        return handled;
    }

    @Override
    public boolean onScale(CameraGestureDetector detector) {
        // Unlike the other gesture callbacks, super.onScale is not called here, and the result is
        // true whatever the entries or gesture listener do; the scale factor is read once, so
        // every running entry is zoomed by the same value.
        float scaleFactor = detector.getScaleFactor();
        for (int i = 0; i < listeners.size(); i++) {
            // Only entries flagged running by the last onScaleBegin receive the zoom. The rest are
            // skipped without being asked again.
            if (listeners.get(i).isRunning()) {
                listeners.get(i).onZoom(scaleFactor);
            }
        }
        if (gestureListener != null) {
            gestureListener.onScale(detector);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onContainerPaused(getHost());
        }
    }

    @Override
    public void onPreviewStarted(CameraApi camera) {
        super.onPreviewStarted(camera);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPreviewStarted(this);
        }
        if (uiListener != null) {
            uiListener.onPreviewStarted(this, getCameraInfo());
        }
    }

    @Override
    public void onScaleEnd(CameraGestureDetector detector) {
        super.onScaleEnd(detector);
        for (int i = 0; i < listeners.size(); i++) {
            // The running flag is read here but not cleared. It keeps its value until the next
            // onScaleBegin sets it again.
            if (listeners.get(i).isRunning()) {
                listeners.get(i).onScaleEnd();
            }
        }
        if (gestureListener != null) {
            gestureListener.onScaleEnd(detector);
        }
    }

    @Override
    public void onDisplayAreaChanged(CameraPreviewLayout layout, Rect displayArea, Rect oldDisplayArea) {
        super.onDisplayAreaChanged(layout, displayArea, oldDisplayArea);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDisplayAreaChanged(displayArea, oldDisplayArea);
        }
    }

    @Override
    public boolean onUp(MotionEvent event) {
        boolean handled = super.onUp(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onUp(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onUp(event);
        }
        return handled;
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onFling(downEvent, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onFling(downEvent, moveEvent, distanceX, distanceY);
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
            listeners.get(i).onContainerStopped(getHost());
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
    public boolean onDrag(MotionEvent event, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onDrag(event, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onDrag(event, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onDrag(event, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public void onPreviewStopping(CameraApi camera) {
        super.onPreviewStopping(camera);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPreviewStopping(this);
        }
        if (uiListener != null) {
            uiListener.onPreviewStopping(this, getCameraInfo());
        }
    }

    @Override
    public void onDestroy() {
        // Entries are told of destruction only after super.onDestroy has returned, each receiving
        // getHost().
        super.onDestroy();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onContainerDestroyed(getHost());
        }
    }

    @Override
    public void onPreviewStopped(CameraApi camera) {
        super.onPreviewStopped(camera);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPreviewStopped(this);
        }
        if (uiListener != null) {
            uiListener.onPreviewStopped(this, getCameraInfo());
        }
    }

    @Override
    public boolean onPointerUp(MotionEvent event) {
        boolean handled = super.onPointerUp(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onPointerUp(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onPointerUp(event);
        }
        return handled;
    }

    @Override
    public boolean onScrollLeft(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onScrollLeft(downEvent, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onScrollLeft(downEvent, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScrollLeft(downEvent, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public void onCaptureStart() {
        // Capture start, failure and end share one shape: each entry is told with this dispatcher
        // only, then the picture listener is told with getCameraInfo() as well.
        super.onCaptureStart();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCaptureStart(this);
        }
        if (pictureListener != null) {
            pictureListener.onCaptureStart(this, getCameraInfo());
        }
    }

    @Override
    public boolean shouldHandleLongPress(MotionEvent event) {
        boolean handled = super.shouldHandleLongPress(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).shouldHandleLongPress(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.shouldHandleLongPress(event);
        }
        return handled;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onScroll(downEvent, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onScroll(downEvent, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScroll(downEvent, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public void onCaptureFailed() {
        super.onCaptureFailed();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCaptureFailed(this);
        }
        if (pictureListener != null) {
            pictureListener.onCaptureFailed(this, getCameraInfo());
        }
    }

    @Override
    public boolean onGestureEnd(MotionEvent event) {
        boolean handled = super.onGestureEnd(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onGestureEnd(event);
        }

        // As elsewhere, the gesture listener is still asked even if super or an entry already
        // answered true.
        if (gestureListener != null) {
            handled |= gestureListener.onGestureEnd(event);
        }
        return handled;
    }

    @Override
    public boolean onScrollDown(MotionEvent event, MotionEvent moveEvent, float distanceX, float distanceY) {
        boolean handled = super.onScrollDown(event, moveEvent, distanceX, distanceY);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onScrollDown(event, moveEvent, distanceX, distanceY);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onScrollDown(event, moveEvent, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public void onCaptureEnd() {
        super.onCaptureEnd();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCaptureEnd(this);
        }
        if (pictureListener != null) {
            pictureListener.onCaptureEnd(this, getCameraInfo());
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {
        boolean handled = super.onDown(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onDown(event);
        }
        if (gestureListener != null) {
            handled |= gestureListener.onDown(event);
        }
        return handled;
    }

    @Override
    public void onAutoFocusStart() {
        // The four auto-focus callbacks share one shape: entries are told with this dispatcher
        // only, and the auto-focus listener also receives getCameraInfo(), read after every entry
        // has returned.
        super.onAutoFocusStart();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAutoFocusStart(this);
        }
        if (autoFocusListener != null) {
            autoFocusListener.onAutoFocusStart(this, getCameraInfo());
        }
    }

    @Override
    public boolean onPointerDown(MotionEvent event) {
        // The result comes from super and the entries only; the gesture listener is not asked
        // here, although onPointerUp does ask it.
        boolean handled = super.onPointerDown(event);
        for (int i = 0; i < listeners.size(); i++) {
            handled |= listeners.get(i).onPointerDown(event);
        }
        return handled;
    }

    @Override
    public void onAutoFocusSuccess() {
        super.onAutoFocusSuccess();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAutoFocusSuccess(this);
        }
        if (autoFocusListener != null) {
            autoFocusListener.onAutoFocusSuccess(this, getCameraInfo());
        }
    }

    @Override
    public void onAutoFocusFailure() {
        super.onAutoFocusFailure();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAutoFocusFailure(this);
        }
        if (autoFocusListener != null) {
            autoFocusListener.onAutoFocusFailure(this, getCameraInfo());
        }
    }

    @Override
    public void onAutoFocusCancel() {
        super.onAutoFocusCancel();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAutoFocusCancel(this);
        }
        if (autoFocusListener != null) {
            autoFocusListener.onAutoFocusCancel(this, getCameraInfo());
        }
    }

    @Override
    public void onShutter() {
        super.onShutter();
        // Only the shutter listener is notified here; the list entries receive nothing for this
        // callback.
        if (shutterListener != null) {
            shutterListener.onShutter();
        }
    }

    @Override
    protected void onCameraSwitchStart() {
        // Switch start and finish reach every entry and then the UI listener; at finish,
        // getCameraInfo() is read after super.finishCameraSwitch has run, so the UI listener gets
        // whatever info super leaves in place.
        super.onCameraSwitchStart();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraSwitchStart(this);
        }
        if (uiListener != null) {
            uiListener.onCameraSwitchStart(this, getCameraInfo());
        }
    }

    @Override
    protected void finishCameraSwitch() {
        super.finishCameraSwitch();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCameraSwitchFinish(this);
        }
        if (uiListener != null) {
            uiListener.onCameraSwitchFinish(this, getCameraInfo());
        }
    }

    @Override
    protected void onPermissionDeniedBySecurity() {
        super.onPermissionDeniedBySecurity();
        for (int i = 0; i < listeners.size(); i++) {
            // Every entry hears of the denial before the security listener does.
            listeners.get(i).onCameraDeniedBySecurity();
        }
        if (securityListener != null) {
            securityListener.onCameraDeniedBySecurity();
        }
    }

    @Override
    protected void handleFirstFrame() {
        super.handleFirstFrame();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFirstFrame();
        }
        if (previewListener != null) {
            // The preview listener is called after all list entries have handled the first frame.
            previewListener.onFirstFrame();
        }
    }

    @Override
    protected void showPreviewCover() {
        // Showing and hiding the preview cover is announced only to the list entries, each time
        // after super has acted; no single listener hears of the cover.
        super.showPreviewCover();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onShowPreviewCover();
        }
    }

    @Override
    protected void hidePreviewCover() {
        super.hidePreviewCover();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onHidePreviewCover();
        }
    }
}
