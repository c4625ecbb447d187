/*
 * Turns taps and the first preview frame into camera auto-focus and metering requests, and reports
 * the focus lifecycle to a view found in the container. onSingleTapConfirmed and a runnable posted
 * by onFirstFrame both call autoFocus. autoFocus maps the view point into the camera driver's
 * -1000..1000 space through an inverted matrix, shifts the areas back inside those bounds and
 * hands them to the camera. An accepted tap also locks focus for focusLockDuration. While locked,
 * lower-priority requests are refused until a delayed main-looper message clears the lock; the
 * preview-ready request uses priority 1 and taps use 2. The onAutoFocus* callbacks then pass
 * focusRect to FocusCallback, and autoFocus reads viewRect and previewRect, so the rect callbacks
 * need to have run first.
 */
package com.elvavik.camera.focus;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.elvavik.camera.core.CameraBehavior;
import com.elvavik.camera.core.CameraContainer;
import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.widget.CameraPreviewLayout;
import com.elvavik.library.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Handler.Callback so that the delayed unlock message is handled here, on the main
 * looper.
 */
public class FocusController extends CameraBehavior implements Handler.Callback {

    private static final String TAG = "a";

    /**
     * Shared process-wide logger; it prints nothing unless LogcatLogger.enabled is set.
     */
    private Logger logger = LogcatLogger.getInstance();

    private boolean autoFocusEnabled = true;

    /**
     * While set, autoFocus refuses requests whose priority is below lastPriority. It is cleared
     * by the delayed message or by the next accepted request.
     */
    private final AtomicBoolean focusLocked = new AtomicBoolean(false);

    /**
     * Bounds from onPreviewRectChanged; their origin and size drive the view-to-driver mapping in
     * autoFocus.
     */
    private final Rect viewRect = new Rect();
    /**
     * Display area from onDisplayAreaChanged; it is used for the normalized point and as the
     * centre of the preview-ready focus.
     */
    private final Rect previewRect = new Rect();
    /**
     * View-pixel rect handed to FocusCallback; it is only rewritten by requests that show the
     * focus view.
     */
    private final Rect focusRect = new Rect();

    /**
     * Priority of the last accepted request; it is compared only while focusLocked is set.
     */
    private int lastPriority = 0;
    /**
     * Copied from the last accepted request and gates which autoFocus callbacks reach
     * FocusCallback.
     */
    private boolean showFocusView;

    /**
     * Modes as read in onFirstFrame and onSingleTapConfirmed: 0 does nothing, 1 sets the focus
     * area only, 2 sets the metering area only, 3 sets both.
     */
    private int previewFocusMode = 0;
    private boolean previewShowFocus = true;
    private boolean focusOnPreviewReady = true;
    private int tapFocusMode = 3;
    private boolean tapShowFocus = true;
    private boolean tapFocusEnabled = true;
    private long focusLockDuration = 3000L;
    private int focusAreaWidth;
    private int focusAreaHeight;
    // Focus point relative to the preview, normalized to 0..1 and rotated by device orientation.
    private final PointF normalizedFocusPoint = new PointF(0, 0);
    /**
     * Bound to the main looper with this as callback, so the unlock message runs handleMessage on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Resolved to a FocusCallback in onViewCreated; every callback checks for null, so a missing
     * view only silences reporting.
     */
    private int targetId;

    private FocusCallback focusCallback;
    /**
     * Set on a reported start and cleared on cancel, so a cancel is still reported after
     * showFocusView turns false.
     */
    private boolean focusStarted;
    private boolean focusSucceeded;

    /**
     * Copies the builder values; autoFocusEnabled, tapFocusEnabled and focusOnPreviewReady keep
     * their defaults of true.
     */
    private FocusController(FocusBuilder builder) {
        this.targetId = builder.targetId;
        this.focusAreaWidth = builder.focusAreaWidth;
        this.focusAreaHeight = builder.focusAreaHeight;
        this.previewFocusMode = builder.previewFocusMode;
        this.previewShowFocus = builder.previewShowFocus;
        this.tapFocusMode = builder.tapFocusMode;
        this.tapShowFocus = builder.tapShowFocus;
        this.focusLockDuration = builder.focusLockDuration;
    }

    /**
     * The forward matrix maps driver to view coordinates: it mirrors for the front camera, rotates
     * by the sensor orientation, scales 2000 units to the view size and moves the origin to the
     * centre. The inverse then maps view to driver coordinates. For example, a 1000x2000 view with
     * no flip or rotation sends view (500,1000) to driver (0,0) and (1000,2000) to (1000,1000).
     */
    private Matrix buildMatrix(boolean horizontalFlipped, int rotation, int viewWidth, int viewHeight) {
        Matrix matrix = new Matrix();
        Matrix matrixInverted = new Matrix();
        matrix.setScale(horizontalFlipped ? -1f : 1f, 1f);
        matrix.postRotate(rotation);
        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        matrix.invert(matrixInverted);
        return matrixInverted;
    }

    /**
     * Centres the rect on the point using integer half sizes, so an odd width such as 101 yields a
     * 100-pixel rect.
     */
    private void setFocusRect(int viewX, int viewY) {
        int areaWidth = focusAreaWidth / 2;
        int areaHeight = focusAreaHeight / 2;
        focusRect.left = viewX - areaWidth;
        focusRect.top = viewY - areaHeight;
        focusRect.right = viewX + areaWidth;
        focusRect.bottom = viewY + areaHeight;
    }

    /**
     * Removing the pending message first means repeated taps extend the lock from the latest tap,
     * instead of an earlier message ending it early.
     */
    private synchronized void lockFocus(long duration) {
        logger.log("Lock focus: " + duration, Logger.LogLevel.DEBUG);
        focusLocked.set(true);
        handler.removeMessages(23424);
        handler.sendEmptyMessageDelayed(23424, duration);
    }

    /**
     * Normalizes against previewRect and then rotates about the centre. For example, a tap at
     * (250,500) in a 1000x2000 preview gives (0.25,0.25), and a 90 degree orientation turns it
     * into (0.75,0.25).
     */
    private void updateFocusPoint(int viewX, int viewY) {
        float x = viewX - previewRect.left;
        float y = viewY - previewRect.top;
        float[] points = {x / previewRect.width(), y / previewRect.height()};
        int rotation = getDeviceOrientation();
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation, 0.5f, 0.5f);
        matrix.mapPoints(points);
        normalizedFocusPoint.set(points[0], points[1]);
    }

    /**
     * Logs only when a lock was actually cleared.
     */
    private synchronized void unlockFocus() {
        if (focusLocked.get()) {
            logger.log("unlockFocus", Logger.LogLevel.DEBUG);
            focusLocked.set(false);
        }
    }

    /**
     * Returns 300 ms for two specific board and manufacturer pairs, otherwise 0; even a 0 delay
     * still runs the focus later on the main looper.
     */
    private int getPreviewFocusDelay() {
        if (("msm8994".equalsIgnoreCase(Build.BOARD) && "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
            || ("msm8916".equalsIgnoreCase(Build.BOARD) && "motorola".equalsIgnoreCase(Build.MANUFACTURER))) {
            return 300;
        }
        return 0;
    }

    @Override
    protected void onPreviewRectChanged(Rect newView, Rect displayArea) {
        super.onPreviewRectChanged(newView, displayArea);
        viewRect.set(newView);
    }

    @Override
    protected void onSingleTapConfirmed(MotionEvent e1, MotionEvent e2, boolean inDisplayArea) {
        super.onSingleTapConfirmed(e1, e2, inDisplayArea);
        // Only taps in the display area focus, at the position where the gesture started.
        if (tapFocusMode == 0 || !tapFocusEnabled || !inDisplayArea) {
            return;
        }
        // Uses e1, the point where the gesture started.
        int viewX = (int) e1.getX();
        int viewY = (int) e1.getY();
        boolean setFocusArea = tapFocusMode == 1 || tapFocusMode == 3;
        boolean setMeteringArea = tapFocusMode == 2 || tapFocusMode == 3;
        logger.log("Try to focus on onSingleTap.", Logger.LogLevel.DEBUG);
        // The lock is taken only when the request was accepted, so a refused tap neither starts
        // nor extends it.
        if (autoFocus(2, viewX, viewY, focusAreaWidth, focusAreaHeight, setFocusArea, setMeteringArea, tapShowFocus)) {
            lockFocus(focusLockDuration);
        }
    }

    @Override
    protected void onCreate(CameraContainer container, Bundle savedInstanceState) {
        super.onCreate(container, savedInstanceState);
    }

    @Override
    protected void onViewCreated(CameraContainer container, CameraPreviewLayout previewView, Bundle savedInstanceState) {
        super.onViewCreated(container, previewView, savedInstanceState);
        // A view that does not implement FocusCallback fails the cast with ClassCastException.
        focusCallback = (FocusCallback) container.findView(targetId);
    }

    /**
     * Synchronized together with lockFocus, unlockFocus and handleMessage, so the priority check
     * and the update of lastPriority and focusLocked are not interleaved. Returns true once a
     * request has been sent to the camera.
     */
    protected synchronized boolean autoFocus(int priority, int viewX, int viewY, int areaWidth, int areaHeight, boolean setFocusArea, boolean setMeteringArea, boolean showFocusView) {
        CameraImpl.CameraInfo cameraInfo = getCameraInfo();
        CameraImpl camera = getCamera();
        if (cameraInfo == null || !autoFocusEnabled || !camera.isCameraOpened()) {
            return false;
        }

        // Refused only when both lower in priority and locked; an equal priority passes, so each
        // new tap replaces the previous one.
        if (priority < lastPriority && focusLocked.get()) {
            return false;
        }

        logger.log("autoFocus() called with: " + "priority = [" + priority + "], viewX = [" + viewX + "], viewY = [" + viewY + "], width = [" + areaWidth + "], height = [" + areaHeight + "], setFocusArea = [" + setFocusArea + "], setMeteringArea = [" + setMeteringArea + "], showFocusView = [" + showFocusView + "]", Logger.LogLevel.DEBUG);

        // An accepted request always clears the lock; taps re-lock afterwards, but the
        // preview-ready request leaves focus unlocked.
        unlockFocus();
        lastPriority = priority;

        if (showFocusView) {
            setFocusRect(viewX, viewY);
        }

        this.showFocusView = showFocusView;

        // Made relative to viewRect, because the matrix expects 0..width and 0..height of that
        // view.
        int viewFocusX = viewX - viewRect.left;
        int viewFocusY = viewY - viewRect.top;

        updateFocusPoint(viewX, viewY);

        // Half extents, so the rects below span the full requested size around the point.
        areaWidth /= 2;
        areaHeight /= 2;

        RectF rectF = new RectF();
        RectF meteringRectF = new RectF();
        rectF.left = viewFocusX - areaWidth;
        rectF.top = viewFocusY - areaHeight;
        rectF.right = viewFocusX + areaWidth;
        rectF.bottom = viewFocusY + areaHeight;

        // The metering rect is 1.5 times the focus rect in each dimension; for example, a 200x200
        // area gives a 300x300 metering rect.
        meteringRectF.left = viewFocusX - areaWidth * 1.5f;
        meteringRectF.top = viewFocusY - areaHeight * 1.5f;
        meteringRectF.right = viewFocusX + areaWidth * 1.5f;
        meteringRectF.bottom = viewFocusY + areaHeight * 1.5f;

        // Convert view coordinates to camera driver coordinates.
        Rect focusArea = new Rect();
        Rect meteringArea = new Rect();
        boolean horizontalFlipped = cameraInfo.getFacing() == CameraImpl.Facing.FRONT;
        int rotation = cameraInfo.getOrientation();
        Matrix result = buildMatrix(horizontalFlipped, rotation, viewRect.width(), viewRect.height());
        // mapRect stores the bounding box of the transformed rect, so a rotated area stays
        // axis-aligned.
        result.mapRect(rectF);
        result.mapRect(meteringRectF);
        meteringRectF.round(meteringArea);
        rectF.round(focusArea);

        // Shift the areas back inside the camera driver bounds.
        int deltaX = 0;
        int deltaY = 0;
        Rect cameraBound = new Rect(-1000, -1000, 1000, 1000);
        if (focusArea.left < cameraBound.left) {
            deltaX = cameraBound.left - focusArea.left;
        } else if (focusArea.right > cameraBound.right) {
            deltaX = cameraBound.right - focusArea.right;
        }
        if (focusArea.top < cameraBound.top) {
            deltaY = cameraBound.top - focusArea.top;
        } else if (focusArea.bottom > cameraBound.bottom) {
            deltaY = cameraBound.bottom - focusArea.bottom;
        }
        focusArea.offset(deltaX, deltaY);

        // The metering area is shifted on its own, so near an edge the two areas can end up with
        // different centres.
        deltaX = 0;
        deltaY = 0;
        if (meteringArea.left < cameraBound.left) {
            deltaX = cameraBound.left - meteringArea.left;
        } else if (meteringArea.right > cameraBound.right) {
            deltaX = cameraBound.right - meteringArea.right;
        }
        if (meteringArea.top < cameraBound.top) {
            deltaY = cameraBound.top - meteringArea.top;
        } else if (meteringArea.bottom > cameraBound.bottom) {
            deltaY = cameraBound.bottom - meteringArea.bottom;
        }
        meteringArea.offset(deltaX, deltaY);

        List<CameraImpl.FocusArea> focusAreas = null;
        List<CameraImpl.FocusArea> meteringAreas = null;
        // Passes null for any kind of area that the mode did not request.
        if (setFocusArea) {
            focusAreas = new ArrayList<CameraImpl.FocusArea>();
            // A single area with weight 1.
            focusAreas.add(new CameraImpl.FocusArea(1, focusArea));
        }
        if (setMeteringArea) {
            meteringAreas = new ArrayList<CameraImpl.FocusArea>();
            meteringAreas.add(new CameraImpl.FocusArea(1, meteringArea));
        }

        // Start, success, failure and cancel come back later through the onAutoFocus* overrides.
        camera.autoFocus(focusAreas, meteringAreas);

        return true;
    }

    @Override
    protected void onDisplayAreaChanged(Rect newPreviewRect, Rect prevPreviewRect) {
        super.onDisplayAreaChanged(newPreviewRect, prevPreviewRect);
        previewRect.set(newPreviewRect);
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 23424:
                unlockFocus();
        }
        return false;
    }

    @Override
    protected void onFirstFrame() {
        super.onFirstFrame();
        // Skipped entirely when the preview focus mode is 0.
        if (previewFocusMode != 0 && focusOnPreviewReady) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int focusX = previewRect.centerX();
                    int focusY = previewRect.centerY();
                    boolean setFocusArea = previewFocusMode == 1 || previewFocusMode == 3;
                    boolean setMeteringArea = previewFocusMode == 2 || previewFocusMode == 3;
                    // Priority 1 and no lock, so any tap overrides this request.
                    if (autoFocus(1, focusX, focusY, focusAreaWidth, focusAreaHeight, setFocusArea, setMeteringArea, previewShowFocus)) {
                        logger.log("Try to focus on preview ready.", Logger.LogLevel.DEBUG);
                    }
                }
            }, getPreviewFocusDelay());
        }
    }

    @Override
    protected void onAutoFocusStart(CameraImpl camera) {
        super.onAutoFocusStart(camera);
        // A start is reported only for requests that asked to show the focus view.
        if (focusCallback != null && showFocusView) {
            logger.log("onAutoFocusStart", Logger.LogLevel.DEBUG);
            focusStarted = true;
            focusCallback.onFocusStart(focusRect);
        }
    }

    @Override
    protected void onAutoFocusSuccess(CameraImpl camera) {
        super.onAutoFocusSuccess(camera);
        // The outcome is recorded even when nothing is reported.
        focusSucceeded = true;
        if (focusCallback != null && showFocusView) {
            logger.log("onAutoFocusSuccess", Logger.LogLevel.DEBUG);
            focusCallback.onFocusSuccess(focusRect);
        }
    }

    @Override
    protected void onAutoFocusFailure(CameraImpl camera) {
        super.onAutoFocusFailure(camera);
        focusSucceeded = false;
        if (focusCallback != null && showFocusView) {
            logger.log("onAutoFocusFailed", Logger.LogLevel.DEBUG);
            focusCallback.onFocusFailed(focusRect);
        }
    }

    @Override
    protected void onAutoFocusCancel(CameraImpl camera) {
        super.onAutoFocusCancel(camera);
        // Also reports the cancel after a reported start, so an indicator that is already shown
        // can be dismissed.
        if (focusCallback != null && (showFocusView || focusStarted)) {
            focusStarted = false;
            logger.log("onAutoFocusCanceled", Logger.LogLevel.DEBUG);
            focusCallback.onFocusCanceled();
        }
    }

    /**
     * Collects the focus area size, target view id and modes; mode values follow the 0 to 3
     * meaning used by the controller.
     */
    public static class FocusBuilder {

        private int targetId;
        private int focusAreaWidth;
        private int focusAreaHeight;
        private int previewFocusMode = 0;
        private boolean previewShowFocus = true;
        private int tapFocusMode = 3; // Focus on click normally.
        private boolean tapShowFocus = true;
        private long focusLockDuration = 3000L;

        /**
         * focusAreaWidth and focusAreaHeight are the size of the focus area in view pixels, not the
         * preview size.
         */
        public FocusBuilder(int focusAreaWidth, int focusAreaHeight) {
            this.focusAreaWidth = focusAreaWidth;
            this.focusAreaHeight = focusAreaHeight;
        }

        public FocusBuilder setTargetId(int id) {
            this.targetId = id;
            return this;
        }

        public FocusBuilder setPreviewFocusMode(int previewFocusMode, boolean previewShowFocus) {
            this.previewFocusMode = previewFocusMode;
            this.previewShowFocus = previewShowFocus;
            return this;
        }

        public FocusController build() {
            return new FocusController(this);
        }

        public FocusBuilder setTapFocusMode(int tapFocusMode, boolean tapShowFocus) {
            this.tapFocusMode = tapFocusMode;
            this.tapShowFocus = tapShowFocus;
            return this;
        }

    }

    /**
     * Each call receives the controller's own focusRect instance, which the next shown request
     * rewrites, so a receiver must copy it to keep it.
     */
    public interface FocusCallback {

        void onFocusStart(Rect rect);

        void onFocusSuccess(Rect rect);

        void onFocusFailed(Rect rect);

        void onFocusCanceled();
    }
}
