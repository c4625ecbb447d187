/*
 * Serves as the abstract base for pluggable camera behaviors, with one overridable hook per
 * camera, lifecycle, layout and touch event, almost all empty or returning false by default.
 * Package-private setters inject the context, the camera, the running flag and the shared list of
 * sibling behaviors. The lifecycle hooks onCreate, onViewCreated and onCameraOpened store the
 * container, the preview layout and the camera info, so an override that skips super leaves that
 * state null. Protected getters expose the stored state. findBehavior lets one behavior reach
 * another through the shared list.
 */
package com.elvavik.camera.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import com.elvavik.camera.widget.CameraPreviewLayout;

import java.util.List;

/**
 * 自定义视图组件，控制 camera 视图
 *
 */

public abstract class CameraBehavior {

    /**
     * Written only by setContext; getContext returns null until then.
     */
    private Context context;
    /**
     * The list object is kept as passed, not copied, so later changes to it are visible to
     * findBehavior.
     */
    private List<CameraBehavior> behaviors;
    // Device orientation, snapped to 0, 90, 180 or 270.
    private int deviceOrientation;
    /**
     * Null until setCamera runs; refreshCamera and setCameraEnabled do nothing while it is null.
     */
    private CameraImpl camera;
    /**
     * Stored only when onCreate runs this base code.
     */
    private CameraContainer container;
    private CameraImpl.CameraInfo cameraInfo;
    /**
     * Package-private flag, changed and read only through setRunning and isRunning.
     */
    private boolean running;
    private int rotation;
    /**
     * Stored only when onViewCreated runs this base code; getPreviewLayout returns it.
     */
    private CameraPreviewLayout previewLayout;

    protected int getDeviceOrientation(){
        return deviceOrientation;
    }

    /**
     * Scans the shared list in order and returns the first element that is an instance of the
     * class, subclasses included, so it may return this behavior itself. With two matching
     * behaviors, the earlier one in the list wins. Returns null if no list was set or nothing
     * matches.
     */
    protected <T extends CameraBehavior> T findBehavior(Class<T> behaviorClass){
        if (behaviors != null){
            for (CameraBehavior behavior : behaviors){
                if (behaviorClass.isInstance(behavior)){
                    return behaviorClass.cast(behavior);
                }
            }
        }
        return null;
    }

    /**
     * Event hooks with empty bodies, so a subclass overrides only the ones it needs.
     */
    protected void onFrame(byte[] data){}
    protected void onDisplayAreaChanged(Rect displayArea, Rect oldDisplayArea){}
    protected void onAutoFocusFailure(CameraImpl camera){}
    protected void onCameraSwitchStart(CameraImpl camera){}
    protected void onAspectRatioUpdated(CameraImpl.AspectRatio ratio){}
    protected void onZoom(float scaleFactor){}
    protected void onContainerDestroyed(CameraContainer container){}
    protected void onCaptureEnd(CameraImpl camera){}

    /**
     * Defaults to taking no part in a scale gesture; a subclass must override this to return true.
     */
    protected boolean canScale(){
        return false;
    }

    protected void onCaptureStart(CameraImpl camera){}
    protected void onPreviewStopping(CameraImpl camera){}
    protected void onAutoFocusSuccess(CameraImpl camera){}
    /**
     * Passes the call on to the attached camera and is a no-op when none is attached.
     */
    protected void refreshCamera(){
        if (camera != null){
            camera.ensureFirstFrame();
        }
    }
    protected void setRotation(int rotation){
        this.rotation = rotation;
    }

    /**
     * Forwards the flag to the camera's setFirstFrameEnabled; nothing happens while no camera is
     * attached.
     */
    protected void setCameraEnabled(boolean enabled){
        if (camera != null){
            camera.setFirstFrameEnabled(enabled);
        }
    }

    protected void onHidePreviewCover(){}
    protected void onFirstFrame(){}

    protected void onScaleEnd(){}
    protected void onAutoFocusCancel(CameraImpl camera){}
    protected void onPreviewStarting(CameraImpl camera){}
    protected void onAspectRatioChanged(CameraImpl.AspectRatio ratio){}
    /**
     * An override must call super, or getPreviewLayout keeps returning null.
     */
    protected void onViewCreated(CameraContainer container, CameraPreviewLayout previewLayout, Bundle savedInstanceState){
        this.previewLayout = previewLayout;
    }

    /**
     * An override must call super to keep the container reference.
     */
    protected void onCreate(CameraContainer container, Bundle savedInstanceState){
        this.container = container;
    }

    protected void onSaveInstanceState(CameraContainer container, Bundle outState){}

    protected void onContainerStopped(CameraContainer container){}
    protected void onSecurityPrograms(List<CameraImpl.SecurityProgram> securityPrograms){}
    protected void onShowPreviewCover(){}

    protected void onCameraError(CameraImpl camera, CameraImpl.CameraError cameraError){}
    protected void onLayoutChanged(Rect viewRect, Rect oldViewRect){}
    protected void onCancel(PointF point, MotionEvent e){}

    protected void onCaptureFailed(CameraImpl camera){}
    protected void onCameraSwitchFinish(CameraImpl camera){}
    protected void onPreviewSizeChanged(CameraImpl.PreviewSize previewSize){}
    protected void onCameraAttached(CameraImpl camera){}
    protected void onPictureSizeChanged(CameraImpl.PictureSize pictureSize){}
    protected void onContainerPaused(CameraContainer container){}
    protected void onContainerResumed(CameraContainer container){}

    protected void onPreviewStopped(CameraImpl camera){}
    protected void onPictureTaken(CameraImpl camera, CameraImpl.JpegPicture jpegPicture){}

    protected void onAutoFocusStart(CameraImpl camera){}
    protected void onPreviewStarted(CameraImpl camera){}
    protected void onPreviewRectChanged(Rect previewRect, Rect displayArea){}
    /**
     * Keeps cameraInfo for getCameraInfo; an override that skips super leaves it null.
     */
    protected void onCameraOpened(CameraImpl camera, CameraImpl.CameraInfo cameraInfo){
        this.cameraInfo = cameraInfo;
    }

    protected void onContainerStarted(CameraContainer container){}
    protected void onCameraOpenFailed(CameraImpl camera, CameraImpl.CameraError cameraError){}

    /**
     * Package-private, so only code in this package can flip the flag.
     */
    void setRunning(boolean running){
        this.running = running;
    }

    boolean isRunning(){
        return running;
    }

    void setContext(Context context){
        this.context = context;
    }

    void setCamera(CameraImpl camera){
        this.camera = camera;
    }

    /**
     * Stores the value exactly as passed; no rounding to the four angles happens here. Unlike the
     * other setters it is protected, so subclasses can set it.
     */
    protected void setDeviceOrientation(int deviceOrientation){
        this.deviceOrientation = deviceOrientation;
    }
    void setBehaviors(List<CameraBehavior> behaviors){
        this.behaviors = behaviors;
    }

    /**
     * Each boolean touch and gesture hook from here on returns false unless a subclass overrides
     * it.
     */
    protected boolean shouldHandleLongPress(MotionEvent e){
        return false;
    }
    protected boolean onScrollUp(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY){
        return false;
    }
    protected boolean onScrollRight(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY){
        return false;
    }
    protected boolean onPointerUp(MotionEvent e){
        return false;
    }
    protected boolean onUp(MotionEvent e){
        return false;
    }
    protected boolean onDown(MotionEvent e){
        return false;
    }
    protected boolean onTouchCancel(MotionEvent e){
        return false;
    }
    protected boolean onScrollLeft(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY){
        return false;
    }
    protected boolean onDoubleTap(MotionEvent firstDownEvent, MotionEvent firstUpEvent, MotionEvent secondDownEvent){
        return false;
    }
    protected boolean onDrag(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY){
        return false;
    }
    protected boolean onGestureStart(MotionEvent e){
        return false;
    }
    protected boolean onSingleTapUp(MotionEvent downEvent, MotionEvent upEvent){
        return false;
    }
    protected boolean onTouch(MotionEvent e){
        return false;
    }
    protected boolean onScrollDown(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY){
        return false;
    }
    protected boolean onGestureEnd(MotionEvent e){
        return false;
    }
    protected boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY){
        return false;
    }
    protected boolean onPointerDown(MotionEvent e){
        return false;
    }
    protected void onCameraDeniedBySecurity(){}
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){}
    /**
     * Unlike the other tap hooks this returns nothing and receives an inDisplayArea flag computed
     * by its caller.
     */
    protected void onSingleTapConfirmed(MotionEvent downEvent, MotionEvent upEvent, boolean inDisplayArea){}
    protected boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY){
        return false;
    }

    /**
     * Each getter returns whatever its setter or lifecycle hook last stored, or null before that.
     */
    protected Context getContext(){
        return context;
    }

    protected CameraImpl getCamera(){
        return camera;
    }

    protected CameraImpl.CameraInfo getCameraInfo(){
        return cameraInfo;
    }

    protected CameraPreviewLayout getPreviewLayout(){
        return previewLayout;
    }
}
