/*
 * Turns raw touch events into tap, double-tap, long-press, scroll, drag, fling, four-way swipe and
 * two-finger scale callbacks on a GestureListener. onTouchEvent computes the centroid of the
 * active pointers, feeds a shared VelocityTracker, routes the event by action to handleDown,
 * handlePointerDown, handleMove, handlePointerUp, handleUp or handleCancel, and then hands it to a
 * ScaleGestureDetector. Timed decisions come from delayed GestureHandler messages (1 show press, 2
 * long press, 3 tap-confirm timeout) that handleDown schedules and that movement, extra pointers
 * or lifting remove. The boolean flags and the stored down and up events carry the state between
 * these calls and the messages.
 */
package com.elvavik.camera.util;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

public class CameraGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Posts the delayed messages 1, 2 and 3 back to this detector, which is the only code that
     * schedules or removes them.
     */
    private GestureHandler handler;

    private ScaleGestureDetector scaleDetector;

    /**
     * Pointer count of the latest event, read by the scale callbacks so that only two-finger
     * scaling reaches the listener.
     */
    private int pointerCount;

    /**
     * Delegates to the scale detector, so the value is only meaningful inside the listener's scale
     * callbacks.
     */
    public float getScaleFactor() {
        return scaleDetector.getScaleFactor();
    }

    private GestureListener listener;

    private VelocityTracker velocityTracker;
    /**
     * doubleTapPending is set on down and cleared past the move slop; slopCheckPending stays true
     * until the centroid leaves the touch slop; showPressActive is set when the long-press message
     * fires; longPressed is set when the tap-confirm timeout fires with the finger still down;
     * touchActive is true between down and up.
     */
    private boolean doubleTapPending;
    private boolean slopCheckPending;
    private boolean showPressActive;
    private boolean longPressed;
    private boolean touchActive;
    /**
     * Copies owned by this detector, swapped through replaceEvent so that each previous copy is
     * recycled.
     */
    private MotionEvent downEvent;
    private MotionEvent upEvent;
    private MotionEvent previousDownEvent;
    private MotionEvent previousUpEvent;
    private boolean longPressEnabled;

    private static final int longPressTimeout;
    private static final int tapTimeout;
    private static final int doubleTapTimeout;
    /**
     * Offset added to the down time when handleDown schedules message 2; it starts at the system
     * long-press timeout.
     */
    private int longPressDelay = longPressTimeout;

    /**
     * down is the centroid at the start of the gesture or at the last pointer change; last is the
     * centroid at the last dispatched scroll, so scroll offsets are per step.
     */
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    /**
     * Squared so they can be compared with squared distances without a square root.
     */
    private int touchSlopSquared;
    private int moveSlopSquared;
    private int doubleTapSlopSquared;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    /**
     * Sector bounds for dispatchScroll; with every value at 45 the circle splits into four
     * 90-degree sectors centred on up, right, down and left.
     */
    private float horizontalAngle = 45.0f;
    private float verticalAngle = 45.0f;
    private float reverseAngle = 45.0f;
    private float baseAngle = 45.0f;

    /**
     * Set by handleLongPress so that handleUp calls onGestureEnd exactly once and then clears it.
     */
    private boolean pendingCallback = false;

    /**
     * Holds the detector only weakly, so a queued delayed message does not keep it alive; a
     * message arriving after collection is dropped.
     */
    private static class GestureHandler extends Handler {
        private WeakReference<CameraGestureDetector> gestureRef;

        GestureHandler(CameraGestureDetector gesture) {
            gestureRef = new WeakReference<>(gesture);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraGestureDetector detector = gestureRef.get();
            if (detector == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    // Message 1 fires tapTimeout after the down; the listener is non-null because
                    // the constructor rejects null.
                    detector.listener.onShowPress(detector.downEvent);
                    break;
                case 2:
                    detector.handleLongPress();
                    break;
                // Message 3 fires doubleTapTimeout after a down that did not complete a double
                // tap; if the finger is up the tap is confirmed now, otherwise longPressed lets
                // handleUp confirm it on lift.
                case 3:
                    if (detector.listener != null) {
                        if (!detector.touchActive) {
                            detector.listener.onSingleTapConfirmed(detector.downEvent, detector.upEvent);
                        } else {
                            detector.longPressed = true;
                        }
                    }
                    break;
                default:
                    // Only codes 1 to 3 are ever sent, so any other code is treated as an error.
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }

    /**
     * handleDown sets this true and handlePointerDown resets it to flingDefault (false), so a
     * gesture that ever had a second finger ends without a fling.
     */
    private boolean flingEnabled = false;
    private boolean flingDefault = false;

    /**
     * Compared with the squared centroid travel, so 2500 means 50 pixels.
     */
    private float minFlingDistance = 2500.0f;

    /**
     * Both are cleared when the listener claims a long press, which then blocks scrolling in
     * handleMove and the tap in handleUp until the next down.
     */
    private boolean scrollAllowed = true;
    private boolean tapAllowed = true;

    /**
     * Copy of the most recent centroid, refreshed on every event.
     */
    private PointF centroid = new PointF();

    static {
        // Read once per process from the system defaults and shared by all instances.
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        tapTimeout = ViewConfiguration.getTapTimeout();
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    public interface GestureListener {
        boolean onPointerDown(MotionEvent ev);

        boolean onDown(MotionEvent ev);

        void onShowPress(MotionEvent ev);

        boolean onSingleTapUp(MotionEvent ev1, MotionEvent ev2);

        boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY);

        boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY);

        boolean onScaleBegin(CameraGestureDetector detector);

        boolean onScale(CameraGestureDetector detector);

        void onScaleEnd(CameraGestureDetector detector);

        void onSingleTapConfirmed(MotionEvent downEvent, MotionEvent upEvent);

        boolean shouldHandleLongPress(MotionEvent ev);

        boolean onDrag(MotionEvent downEv, MotionEvent ev2, float distanceX, float distanceY);

        boolean onUp(MotionEvent ev);

        boolean onPointerUp(MotionEvent ev);

        boolean onDoubleTap(final MotionEvent ev0, final MotionEvent ev1, final MotionEvent ev2);

        void onCancel(PointF centroid, MotionEvent ev);

        boolean onGestureStart(MotionEvent ev);

        boolean onGestureEnd(MotionEvent ev);

        boolean onScrollUp(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        boolean onScrollDown(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        boolean onScrollLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        boolean onScrollRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    /**
     * Rejects a null context or listener with a RuntimeException, so the rest of the class can
     * call the listener without null checks.
     */
    public CameraGestureDetector(Context context, GestureListener listener) {
        if (context == null) {
            throw new RuntimeException("Invoke CameraGestureDetector(Context, OnGestureListener) with null Context.");
        }
        if (listener == null) {
            throw new RuntimeException("Invoke CameraGestureDetector(Context, OnGestureListener) with null OnGestureListener.");
        }

        handler = new GestureHandler(this);
        scaleDetector = new ScaleGestureDetector(context, this);
        this.listener = listener;
        longPressEnabled = true;//default is true;

        ViewConfiguration conf = ViewConfiguration.get(context);
        int touchSlop = conf.getScaledTouchSlop();
        // Both slops come from the same system touch slop, so the distance that cancels a double
        // tap is the same one that starts scrolling.
        int moveSlop = conf.getScaledTouchSlop();
        int doubleTapSlop = conf.getScaledDoubleTapSlop();
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
        maxFlingVelocity = conf.getScaledMaximumFlingVelocity();

        this.touchSlopSquared = touchSlop * touchSlop;
        this.moveSlopSquared = moveSlop * moveSlop;
        this.doubleTapSlopSquared = doubleTapSlop * doubleTapSlop;
    }

    // Direction of the motion in degrees: 0 is up, 90 right, -90 left, +/-180 down.
    private float computeAngle(float sx, float sy, float dx, float dy) {
        // sinA and cosA hold the x and y deltas; asin of x over the distance gives the angle from
        // the vertical in [-90, 90], and the branches unfold it by the sign of the y delta.
        // Example: (0,0) to (10,10) gives asin(10/14.14) = 45, both deltas are positive, so 180 -
        // 45 = 135, down and to the right.
        float sinA = dx - sx;
        float cosA = dy - sy;
        float degree = (float) (Math.asin(sinA / Math.sqrt(sinA * sinA + cosA * cosA)) * 180 / Math.PI);
        // Identical start and end points give 0/0, which is reported as 0, the upward direction.
        if (Float.isNaN(degree))
            return 0.0f;
        if (sinA >= 0 && cosA <= 0)
            return degree;
        if (sinA <= 0 && cosA <= 0)
            return degree;
        if (sinA <= 0 && cosA >= 0)
            return -180.0f - degree;
        if (sinA >= 0 && cosA >= 0)
            return 180.0f - degree;
        return 0.0f;
    }

    /**
     * Averages the pointer positions, leaving out the pointer being lifted on a pointer-up.
     * Example: pointers at x 0, 30 and 60 with index 2 lifting give (0 + 30) / 2 = 15. A
     * pointer-up always has at least two pointers, so the divisor stays positive.
     */
    private PointF computeCentroid(int action, MotionEvent event) {
        PointF point = new PointF();
        boolean pointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
        int skip = pointerUp ? event.getActionIndex() : -1;
        float xSum = 0f, ySum = 0f;
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            if (skip == i) continue;
            xSum += event.getX(i);
            ySum += event.getY(i);
        }
        int div = pointerUp ? pointerCount - 1 : pointerCount;
        float xc = xSum / div;
        float yc = ySum / div;
        point.set(xc, yc);
        return point;
    }

    /**
     * Recycles the old copy and keeps a private copy of the new event, which stays valid after the
     * caller's event goes back to the system.
     */
    private MotionEvent replaceEvent(MotionEvent oldEvent, MotionEvent newEvent) {
        if (oldEvent != null) {
            oldEvent.recycle();
        }
        return MotionEvent.obtain(newEvent);
    }

    /**
     * Tells the listener first, then clears timers and flags so the next down starts from scratch.
     */
    private void handleCancel(PointF centroid, MotionEvent event) {
        listener.onCancel(centroid, event);
        resetState();
    }

    /**
     * Needs a pending double tap, a gap from the first up to the second down between 0 and
     * doubleTapTimeout, and the two downs within the double-tap slop. Example: a slop of 100 px
     * squares to 10000, and downs 60 and 70 px apart give 3600 + 4900 = 8500, which counts as a
     * double tap.
     */
    private boolean isDoubleTap(MotionEvent event0, MotionEvent event1, MotionEvent event2) {
        if (!doubleTapPending) {
            return false;
        }

        long deltaTime = event2.getEventTime() - event1.getEventTime();
        if (deltaTime > doubleTapTimeout || deltaTime < 0) {
            return false;
        }

        int deltaX = (int) event0.getX() - (int) event2.getX();
        int deltaY = (int) event0.getY() - (int) event2.getY();
        return (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquared);
    }

    /**
     * Does what cancelPendingCallbacks does, and also recycles the velocity tracker and clears
     * touchActive; onTouchEvent obtains a fresh tracker on the next event.
     */
    private void resetState() {
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        velocityTracker.recycle();
        velocityTracker = null;
        touchActive = false;
        slopCheckPending = false;
        doubleTapPending = false;
        longPressed = false;
        if (showPressActive) {
            showPressActive = false;
        }
    }

    /**
     * Re-bases the down and last points on the new centroid so the next move reports no jump, and
     * cancels tap, show-press and long-press timers because a second finger ends any tap.
     */
    private boolean handlePointerDown(PointF centroid, MotionEvent event) {
        lastX = downX = centroid.x;
        lastY = downY = centroid.y;
        boolean handled = listener.onGestureStart(event) | listener.onPointerDown(event);
        cancelPendingCallbacks();
        flingEnabled = flingDefault;
        return handled;
    }

    /**
     * Runs from message 2; marks the show press, asks the listener whether it takes the long
     * press, and if it does, blocks scroll and tap and removes the tap-confirm timeout.
     */
    private void handleLongPress() {
        longPressed = false;
        slopCheckPending = false;
        showPressActive = true;
        pendingCallback = true;

        scrollAllowed = !listener.shouldHandleLongPress(this.downEvent);
        tapAllowed = scrollAllowed;
        if (!tapAllowed) {
            handler.removeMessages(3);
        }
    }


    /**
     * Re-bases on the centroid of the remaining pointers, then clears the tracker if any remaining
     * pointer moves against the lifting one, so opposing motion is not carried into a later fling.
     */
    private boolean handlePointerUp(PointF centroid, MotionEvent upEvent) {
        this.lastX = this.downX = centroid.x;
        this.lastY = this.downY = centroid.y;
        this.velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        final int upIndex = upEvent.getActionIndex();
        final int id2 = upEvent.getPointerId(upIndex);
        final float x2 = this.velocityTracker.getXVelocity(id2);
        final float y2 = this.velocityTracker.getYVelocity(id2);
        for (int i = 0; i < upEvent.getPointerCount(); i++) {
            if (i == upIndex) continue;
            final int id = upEvent.getPointerId(i);
            // Dot product of the two velocities. Example: lifting (100, 0) and remaining (-50, 10)
            // give -5000, which is negative, so the tracker is cleared.
            final float x = x2 * this.velocityTracker.getXVelocity(id);
            final float y = y2 * this.velocityTracker.getYVelocity(id);
            final float dot = x + y;
            if (dot < 0) {
                this.velocityTracker.clear();
                break;
            }
        }
        return this.listener.onPointerUp(upEvent);
    }

    /**
     * Removes all three timer messages and the tap-related flags, but leaves the velocity tracker
     * and touchActive alone.
     */
    private void cancelPendingCallbacks() {
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        this.handler.removeMessages(3);
        this.slopCheckPending = false;
        this.doubleTapPending = false;
        this.longPressed = false;
        if (this.showPressActive) {
            this.showPressActive = false;
        }
    }

    /**
     * Starts a gesture: stores the down copy, decides between a double tap and scheduling a
     * tap-confirm timeout, then re-arms the flags and the long-press and show-press timers.
     */
    private boolean handleDown(PointF centroid, MotionEvent downEvent) {
        this.lastX = this.downX = centroid.x;
        this.lastY = this.downY = centroid.y;
        this.downEvent = replaceEvent(this.downEvent, downEvent);
        boolean handled = this.listener.onDown(downEvent) | this.listener.onPointerDown(downEvent);

        // A message 3 still queued means the previous down happened less than doubleTapTimeout
        // ago, which is what makes a double tap possible.
        boolean hadTapMessage = this.handler.hasMessages(3);
        if (hadTapMessage) {
            this.handler.removeMessages(3);
        }
        if ((this.downEvent != null) && (this.previousUpEvent != null) && hadTapMessage && isDoubleTap(this.previousDownEvent, this.previousUpEvent, downEvent)) {
            handled |= this.listener.onDoubleTap(this.previousDownEvent, this.previousUpEvent, this.downEvent);
        } else {
            // With no double tap, the tap-confirm timeout for this down is started.
            this.handler.sendEmptyMessageDelayed(3, doubleTapTimeout);
        }

        // Kept so that the next down can measure its distance from this one in isDoubleTap.
        this.previousDownEvent = replaceEvent(this.previousDownEvent, this.downEvent);
        this.slopCheckPending = true;
        this.doubleTapPending = true;
        this.touchActive = true;
        this.longPressed = false;
        this.showPressActive = false;
        this.flingEnabled = true;
        this.tapAllowed = true;

        if (this.longPressEnabled) {
            this.handler.removeMessages(2);
            // Scheduled at an absolute uptime based on the event's down time, so any delay in
            // delivering the event is already counted.
            this.handler.sendEmptyMessageAtTime(2, this.downEvent.getDownTime() + this.longPressDelay);
        }
        if (this.downEvent != null) {
            handler.sendEmptyMessageAtTime(1, this.downEvent.getDownTime() + tapTimeout);
        }
        return handled;
    }

    /**
     * Ends a gesture: confirms a tap after a long-press or timeout state, or checks for a fling;
     * then releases the tracker, stops the timers and reports tap-up, gesture end and up.
     */
    private boolean handleUp(PointF centroid, MotionEvent upEvent) {
        this.upEvent = replaceEvent(this.upEvent, upEvent);
        this.touchActive = false;
        boolean handled = false;
        // The long press fired; the tap is confirmed only if the listener did not claim the long
        // press.
        if (this.showPressActive) {
            if (this.tapAllowed) {
                this.listener.onSingleTapConfirmed(this.downEvent, this.upEvent);
            } else {
                this.handler.removeMessages(3);
            }
            this.showPressActive = false;
        } else if (this.slopCheckPending && this.longPressed) {
            this.listener.onSingleTapConfirmed(this.downEvent, this.upEvent);
        } else if (this.flingEnabled) {
            final int dx = (int) (centroid.x - this.downX);
            final int dy = (int) (centroid.y - this.downY);
            final int pointerId = upEvent.getPointerId(0);
            this.velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
            // The names are swapped twice, so onFling and dispatchScroll receive the x velocity
            // first and the y velocity second, both in pixels per second capped at the maximum
            // fling velocity.
            final float vX = this.velocityTracker.getYVelocity(pointerId);
            final float vY = this.velocityTracker.getXVelocity(pointerId);

            // Squared travel of the centroid from the down point. Example: dx = 40 and dy = 40
            // give 3200, over 2500, so a fling is reported if either velocity exceeds the system
            // minimum.
            float distance = dx * dx + dy * dy;
            if (distance > this.minFlingDistance && (Math.abs(vX) > this.minFlingVelocity || Math.abs(vY) > this.minFlingVelocity)) {
                handled = this.listener.onFling(this.downEvent, upEvent, vY, vX);
                handled |= this.dispatchScroll(this.downEvent, this.upEvent, vY, vX);
            }
        }

        this.previousUpEvent = this.upEvent;
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
        this.longPressed = false;
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        // Still inside the slop means the finger never scrolled, so the up counts as a tap-up.
        if (this.slopCheckPending) {
            handled = this.listener.onSingleTapUp(this.downEvent, this.upEvent);
        }
        if (this.pendingCallback) {
            handled |= this.listener.onGestureEnd(this.upEvent);
            this.pendingCallback = false;
        }
        handled |= this.listener.onUp(upEvent);
        return handled;
    }

    /**
     * Ignores moves while a claimed long press is active; otherwise it waits for the slop to be
     * crossed and then reports each step of at least one pixel.
     */
    private boolean handleMove(PointF centroid, MotionEvent moveEvent) {
        if (this.showPressActive && !this.scrollAllowed) {
            return false;
        }

        boolean handled = false;
        // Offsets are previous minus current, so they are positive when the centroid moves left or
        // up.
        float offsetX = this.lastX - centroid.x;
        float offsetY = this.lastY - centroid.y;

        // Nothing is scrolled until the centroid is more than the touch slop from the down point;
        // the first scroll then cancels the tap, show-press and long-press timers.
        if (this.slopCheckPending) {
            int dx = (int) (centroid.x - this.downX);
            int dy = (int) (centroid.y - this.downY);
            int distance = dx * dx + dy * dy;

            if (distance > this.touchSlopSquared) {
                handled = this.listener.onScroll(this.downEvent, moveEvent, offsetX, offsetY);
                if (moveEvent.getPointerCount() == 1) {
                    handled |= this.listener.onDrag(this.downEvent, moveEvent, offsetX, offsetY);
                }
                this.lastX = centroid.x;
                this.lastY = centroid.y;
                this.slopCheckPending = false;

                this.handler.removeMessages(3);
                this.handler.removeMessages(1);
                this.handler.removeMessages(2);
            }

            // Moving past the move slop rules out this down as the first half of a double tap.
            if (distance > this.moveSlopSquared) {
                this.doubleTapPending = false;
            }
            return handled;
        } else if ((Math.abs(offsetX) >= 1.0f) || (Math.abs(offsetY) >= 1.0f)) {
            handled = this.listener.onScroll(this.downEvent, moveEvent, offsetX, offsetY);
            if (moveEvent.getPointerCount() == 1) {
                handled |= this.listener.onDrag(this.downEvent, moveEvent, offsetX, offsetY);
            }
            this.lastX = centroid.x;
            this.lastY = centroid.y;
        }
        return handled;
    }

    /**
     * Classifies the direction from the first to the second event into sectors using the angle
     * fields; a sector boundary can match two sectors. Example: with all bounds at 45, an angle of
     * 45 calls both onScrollRight and onScrollUp.
     */
    private boolean dispatchScroll(MotionEvent e0, MotionEvent e1, float velocityX, float velocityY) {
        final float angle = computeAngle(e0.getX(), e0.getY(), e1.getX(), e1.getY());

        boolean handled = false;
        if (angle >= horizontalAngle && angle <= baseAngle + 90) {
            handled = this.listener.onScrollRight(e0, e1, velocityX, velocityY);
        }
        if (angle <= verticalAngle - 90 && angle >= -90 - verticalAngle) {
            handled |= this.listener.onScrollLeft(e0, e1, velocityX, velocityY);
        }
        if (angle <= reverseAngle - 180 || angle >= 180 - reverseAngle) {
            handled |= this.listener.onScrollDown(e0, e1, velocityX, velocityY);
        }
        if (angle <= baseAngle && angle >= -baseAngle) {
            handled |= this.listener.onScrollUp(e0, e1, velocityX, velocityY);
        }
        return handled;
    }

    /**
     * Records the pointer count and centroid before dispatch, because both the handlers and the
     * scale callbacks read them.
     */
    public boolean onTouchEvent(MotionEvent event) {
        this.pointerCount = event.getPointerCount();
        int action = event.getAction();
        PointF centroid = this.computeCentroid(action, event);
        this.centroid.set(centroid);
        boolean handled = false;

        // The tracker is created lazily because handleUp and resetState release it at the end of
        // each gesture.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(event);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handled |= this.handleDown(centroid, event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                handled |= this.handlePointerDown(centroid, event);
                break;
            case MotionEvent.ACTION_MOVE:
                handled |= this.handleMove(centroid, event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handled |= this.handlePointerUp(centroid, event);
                break;
            case MotionEvent.ACTION_UP:
                handled |= this.handleUp(centroid, event);
                break;
            case MotionEvent.ACTION_CANCEL:
                this.handleCancel(centroid, event);
                break;
        }
        // Every event also reaches the scale detector, and its result is combined with the gesture
        // result.
        handled |= this.scaleDetector.onTouchEvent(event);
        return handled;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (this.pointerCount != 2) {
            return false;
        } else {
            return this.listener.onScale(this);
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (this.pointerCount != 2) {
            return false;
        } else {
            return this.listener.onScaleBegin(this);
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (this.pointerCount == 2) {
            this.listener.onScaleEnd(this);
        }
    }
}
