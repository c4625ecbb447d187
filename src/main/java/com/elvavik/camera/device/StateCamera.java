/*
 * Serializes camera lifecycle requests through a queue that one runner drains on the delegate's
 * camera handler, and keeps an integer state that decides when each request may go ahead. Close,
 * open, select, preview and release calls only enqueue; enqueueAction posts the runner if it is
 * idle, and the runner reposts itself while actions remain. Delegate callbacks set the states that
 * queued checks wait for, so a normal start runs open (1), onCameraOpened (2), onCameraPrepared
 * (3), startPreview action (4) and onPreviewStarted (5). Picture, focus, orientation and surface
 * calls skip the queue and are applied at once only if the current state allows them.
 */
package com.elvavik.camera.device;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.library.log.Logger;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a CameraApi delegate and tracks an integer state. Lifecycle calls (close, open, start
 * preview, stop preview, release, select) become queued actions. They run in order on the
 * delegate's camera handler, and each one waits until its own state check passes or it has waited
 * over one second. This object registers itself as the delegate's listener so that the delegate's callbacks
 * move the state.
 */
public class StateCamera implements CameraApi, CameraApi.AutoFocusListener, CameraApi
        .ErrorListener, CameraApi.EventListener, CameraApi.CaptureListener {

    private static final String TAG = "e";
    private Logger logger = LogcatLogger.getInstance();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending actions. Only the head is ever tried, so a blocked head holds back everything behind
     * it until it runs or times out. The runner reads this queue on the camera handler's thread;
     * every access holds this object's lock.
     */
    private ArrayDeque<CameraAction> actions = new ArrayDeque<>();
    /**
     * A single runner instance, so its running flag is the one shared record of whether a post is
     * outstanding.
     */
    private ActionRunner actionRunner = new ActionRunner();
    // The camera delegate
    private CameraApi camera;

    // The camera state
    private volatile AtomicReference<Integer> state = new AtomicReference<>(0);

    /**
     * Does nothing when the delegate returns no camera handler, so such a request is dropped
     * rather than queued. The flag is checked and set under this lock, so a call made while the
     * runner is active only appends to the queue.
     */
    private synchronized void enqueueAction(CameraAction action) {
        Handler handler = getCameraHandler();
        if (handler != null) {
            this.actions.add(action);
            if (!actionRunner.running.get()) {
                actionRunner.running.set(true);
                // The runner is posted rather than called here, so actions always run on the
                // camera handler's thread even when enqueued from the main thread.
                handler.post(actionRunner);
            }
        }
    }

    /**
     * Registering here lets the delegate's error, event, capture and auto focus callbacks drive the
     * state changes below. Listeners passed to the add methods go straight to the delegate
     * instead.
     */
    public StateCamera(CameraApi camera) {
        this.camera = camera;
        this.camera.addErrorListener(this);
        this.camera.addEventListener(this);
        this.camera.addCaptureListener(this);
        this.camera.addAutoFocusListener(this);
    }

    /**
     * Logs the old and new value, then sets it without checking that the move is allowed; each
     * caller carries its own guard.
     */
    private void changeState(int state) {
        this.logger.log("Camera state change from " + this.state.get() + " to " +
                state, Logger.LogLevel.DEBUG);
        this.state.set(state);
    }

    /**
     * True in every state except 0 and 1.
     */
    public synchronized boolean isNotIdleOrOpening() {
        return this.isNotInState(0, 1);
    }

    @Override
    public synchronized void closeCamera() {
        this.logger.log("Add camera action: closeCamera", Logger.LogLevel.DEBUG);
        // Held until canClose passes, that is until the state is none of 0, 1 or 9. A close queued
        // right after an open waits until onCameraOpened moves past 1, or is dropped after one
        // second.
        this.enqueueAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return canClose();
            }

            @Override
            public void execute() {
                logger.log("Execute close camera action.", Logger.LogLevel.DEBUG);
                // Moving to 9 before calling the delegate makes canClose and canSetSurface reject
                // further requests until onCameraClosed sets 0.
                changeState(9);
                camera.closeCamera();
            }

            @Override
            public String toString() {
                return "Close Camera";
            }
        });
    }

    @Override
    public synchronized void startPreview() {
        this.logger.log("Add camera action: startPreview", Logger.LogLevel.DEBUG);
        // Held until the state is 3, which onCameraPrepared, a START_PREVIEW_ERROR, or
        // onPreviewStopped after a stop from 6 sets.
        this.enqueueAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return canStartPreview();
            }

            @Override
            public void execute() {
                logger.log("Execute start preview action.", Logger.LogLevel.DEBUG);
                // 4 is outside the isPreviewing set, so picture and focus calls stay rejected
                // until onPreviewStarted sets 5.
                changeState(4);
                camera.startPreview();
            }

            @Override
            public String toString() {
                return "Start Preview";
            }
        });
    }

    @Override
    public synchronized void stopPreview() {
        this.logger.log("Add camera action: stopPreview", Logger.LogLevel.DEBUG);
        // Runs only while the state is 5 or 8; during a capture (7) it waits, and it is dropped if
        // the state is still outside these after one second.
        this.enqueueAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return isStopPreviewAllowed();
            }

            @Override
            public void execute() {
                logger.log("Execute stop preview action.", Logger.LogLevel.DEBUG);
                // Only a stop that starts from 5 or 8 moves to 6, and onPreviewStopped turns only
                // 6 into 3, ready for another startPreview.
                if (isPreviewing()) {
                    changeState(6);
                }
                camera.stopPreview();
            }

            @Override
            public String toString() {
                return "Stop Preview";
            }
        });
    }

    /**
     * Only state 2, so once onCameraPrepared sets 3, setDisplayOrientation is ignored.
     */
    public synchronized boolean isOpened() {
        return this.isInState(2);
    }

    @Override
    public CameraApi.SettingsBuilder getSettings() {
        return camera.getSettings();
    }

    /**
     * States 2, 3 and 5; focusing (8) and the states in isInTransition are excluded.
     */
    public synchronized boolean isActive() {
        return this.isInState(2, 3, 5);
    }

    public boolean isPreviewActive() {
        return isPreviewing();
    }

    /**
     * Read without the lock; the AtomicReference makes the latest value visible across threads.
     */
    public int getState() {
        return state.get();
    }

    @Override
    public synchronized void release() {
        // Its check always passes, so it runs as soon as the actions ahead of it leave the queue,
        // and it leaves the state unchanged.
        this.enqueueAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return true;
            }

            @Override
            public void execute() {
                camera.release();
            }

            @Override
            public String toString() {
                return "Release Camera";
            }
        });
    }

    @Override
    public synchronized void setDisplayOrientation(int degrees) {
        if (isOpened()) {
            this.camera.setDisplayOrientation(degrees);
        }
    }

    @Override
    public synchronized void takePicture(int rotation, boolean longClick, boolean enableShutter) {
        // Applies only in state 5 or 8. Moving to 7 makes later picture requests ignored until a
        // callback such as onCaptureEnd sets 5 again.
        if (canAdjust()) {
            this.changeState(7);
            this.camera.takePicture(rotation, longClick, enableShutter);
        }
    }

    @Override
    public synchronized void setPreviewTexture(SurfaceTexture surfaceTexture) {
        // Accepted in any state but 0, 1 and 9. Passing null detaches the surface and resets the
        // state to 2, so a later startPreview action waits again for 3.
        if (canSetSurface()) {
            this.camera.setPreviewTexture(surfaceTexture);
            if (surfaceTexture == null) {
                this.changeState(2);
            }
        }
    }

    @Override
    public synchronized void setPreviewDisplay(SurfaceHolder holder) {
        // Same rule as setPreviewTexture: a null holder drops the state back to 2.
        if (canSetSurface()) {
            this.camera.setPreviewDisplay(holder);
            if (holder == null) {
                this.changeState(2);
            }
        }
    }

    @Override
    public synchronized void onError(CameraImpl.CameraError cameraError) {
        // Only the two preview errors change the state. State 3 is the one the startPreview action
        // waits for.
        switch (cameraError) {
            case START_PREVIEW_ERROR:
                this.changeState(3);
                break;
            case STOP_PREVIEW_ERROR:
                this.changeState(5);
                break;
            default:
                return;
        }
    }

    @Override
    public void onFlashModeChanged(CameraImpl.FlashMode flashMode) {
    }

    @Override
    public void onFocusModeChanged(CameraImpl.FocusMode focusMode) {
    }

    @Override
    public synchronized void onJpegPictureTaken(CameraImpl.JpegPicture jpegPicture) {

    }

    @Override
    public void onPictureSizeChanged(CameraImpl.PictureSize size) {
    }

    @Override
    public void onPreviewSizeChanged(CameraImpl.PreviewSize size) {
    }

    /**
     * Forwarded without registering anything here, so these listeners receive the delegate's
     * callbacks alongside this object.
     */
    @Override
    public synchronized void addAutoFocusListener(AutoFocusListener autoFocusListener) {
        this.camera.addAutoFocusListener(autoFocusListener);
    }

    @Override
    public synchronized void addErrorListener(ErrorListener errorListener) {
        this.camera.addErrorListener(errorListener);
    }

    @Override
    public synchronized void addEventListener(EventListener eventListener) {
        this.camera.addEventListener(eventListener);
    }

    @Override
    public synchronized void addFrameListener(FrameListener frameListener) {
        this.camera.addFrameListener(frameListener);
    }

    @Override
    public void addShutterEventListener(ShutterEventListener shutterEventListener) {
        this.camera.addShutterEventListener(shutterEventListener);
    }

    @Override
    public synchronized void addCaptureListener(CaptureListener captureListener) {
        this.camera.addCaptureListener(captureListener);
    }

    @Override
    public synchronized void onCameraClosed(CameraApi camera) {
        // Closing and a failed open both set 0, the same value isClosed checks.
        this.changeState(0);
    }

    @Override
    public synchronized void onPreviewStarting(CameraApi camera) {
    }

    @Override
    public synchronized void onCameraOpenFailed(CameraApi camera, CameraImpl.CameraError error) {
        this.changeState(0);
    }

    @Override
    public synchronized void onCameraOpened(CameraApi camera, CameraImpl.CameraInfo cameraInfo) {
        // Set without a guard; it releases a close queued behind state 1, while a queued
        // startPreview still needs 3.
        this.changeState(2);
    }

    @Override
    public synchronized void openCamera(String cameraId, long timeout) {
        logger.log("Add camera action: openCamera", Logger.LogLevel.DEBUG);
        // Its check always passes, so unlike selectCamera it does not wait for state 0, and it
        // sets 1 whatever the current state is.
        enqueueAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return true;
            }

            @Override
            public void execute() {
                changeState(1);
                camera.openCamera(cameraId, timeout);
            }

            @Override
            public String toString() {
                return "Open Camera";
            }
        });
    }

    @Override
    public void autoFocus(List<CameraImpl.FocusArea> focusAreas, List<CameraImpl.FocusArea> meteringAreas) {
        // Ignored outside states 5 and 8.
        if (canAutoFocus()) {
            camera.autoFocus(focusAreas, meteringAreas);
        }
    }

    /**
     * Each loop pass reads the state again. With no arguments this returns false, and isNotInState
     * returns true.
     */
    public boolean isInState(int... states) {
        for (int aState : states) {
            if (this.state.get() == aState) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void selectCamera(final String cameraId) {
        // Waits until the state is 0, so a select queued behind a close runs only after
        // onCameraClosed, or is dropped after one second.
        this.enqueueAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return isClosed();
            }

            @Override
            public void execute() {
                logger.log("Execute open camera action.", Logger.LogLevel.DEBUG);
                changeState(1);
                camera.selectCamera(cameraId);
            }

            @Override
            public String toString() {
                return "Open Camera";
            }
        });
    }

    /**
     * Each of 1, 4, 6, 7 and 9 is entered by an action or by takePicture and left by a delegate
     * callback.
     */
    public synchronized boolean isInTransition() {
        return this.isInState(1, 4, 6, 7, 9);
    }

    public boolean isNotInState(int... states) {
        for (int aState : states) {
            if (this.state.get() == aState) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void onPreviewStarted(CameraApi camera) {
        this.changeState(5);
    }

    public synchronized boolean canAutoFocus() {
        return this.isInState(5, 8);
    }

    @Override
    public synchronized void onPreviewStopping(CameraApi camera) {
    }

    public synchronized boolean isClosed() {
        return this.isInState(0);
    }

    @Override
    public synchronized void onPreviewStopped(CameraApi camera) {
        if (this.state.get() == 6) {
            this.changeState(3);
        }
    }

    public synchronized boolean canClose() {
        return this.isNotInState(0, 1, 9);
    }

    @Override
    public synchronized void onCaptureStart() {
    }

    @Override
    public synchronized void onCameraPrepared(CameraApi camera) {
        // Sets 3 with no guard; this is the state the queued startPreview action waits for.
        this.changeState(3);
    }

    @Override
    public synchronized void onCaptureFailed() {
    }

    @Override
    public synchronized void onCaptureEnd() {
        this.changeState(5);
        // Setting 5 first lets the queued stopPreview action pass its check (state 5 or 8) when
        // it runs.
        stopPreview();
    }

    @Override
    public synchronized void onAutoFocusStart() {
        // Only 5 moves to 8. The success, failure and cancel callbacks below return only 8 to 5, so
        // a late callback leaves other states alone.
        if (this.state.get() == 5) {
            this.changeState(8);
        }
    }

    @Override
    public synchronized void onAutoFocusSuccess() {
        if (this.state.get() == 8) {
            this.changeState(5);
        }
    }

    @Override
    public synchronized void onAutoFocusFailure() {
        if (this.state.get() == 8) {
            this.changeState(5);
        }
    }

    @Override
    public synchronized void onAutoFocusCancel() {
        if (this.state.get() == 8) {
            this.changeState(5);
        }
    }

    public synchronized boolean isPreviewing() {
        return this.isInState(5, 8);
    }

    public synchronized boolean canStartPreview() {
        return this.isInState(3);
    }

    public synchronized boolean canAdjust() {
        return this.isPreviewing();
    }

    /**
     * removeCallbacksAndMessages(null) removes every pending callback and message on the camera
     * handler, including a posted runner, so the flag is cleared afterwards to let the next
     * enqueueAction post again.
     */
    public synchronized void clearActions() {
        this.actions.clear();
        this.getCameraHandler().removeCallbacksAndMessages(null);
        this.actionRunner.running.set(false);
    }

    @Override
    public synchronized String getTargetCameraId() {
        return this.camera.getTargetCameraId();
    }

    @Override
    public synchronized String getPreviousCameraId() {
        return this.camera.getPreviousCameraId();
    }

    @Override
    public synchronized boolean isCameraOpen() {
        return this.camera.isCameraOpen();
    }

    @Override
    public synchronized boolean hasPreviousCamera() {
        return this.camera.hasPreviousCamera();
    }

    @Override
    public synchronized boolean hasTargetCamera() {
        return this.camera.hasTargetCamera();
    }

    @Override
    public synchronized boolean isTargetOpen() {
        return this.camera.isTargetOpen();
    }

    @Override
    public synchronized boolean isPreviousOpen() {
        return this.camera.isPreviousOpen();
    }

    @Override
    public Handler getCameraHandler() {
        return this.camera.getCameraHandler();
    }

    public synchronized boolean isStopPreviewAllowed() {
        return this.isPreviewing();
    }

    /**
     * The same set as canClose: any state but 0, 1 or 9.
     */
    public synchronized boolean canSetSurface() {
        return this.isNotInState(0, 1, 9);
    }

    private static abstract class CameraAction {

        /**
         * Set when the action object is built, at enqueue time, so time spent waiting behind other
         * actions counts toward the one second.
         */
        private long startTime = System.currentTimeMillis();

        public abstract boolean canExecute();

        public abstract void execute();

        /**
         * Strictly greater than 1000: an action built at t=0 that still fails canExecute at 1000
         * ms stays, and at 1001 ms it is dropped.
         */
        public boolean isTimedOut() {
            return System.currentTimeMillis() - this.startTime > 1000;
        }
    }

    private class ActionRunner implements Runnable {

        /**
         * Set by enqueueAction and cleared by the runner or clearActions, each time under the
         * StateCamera lock.
         */
        private volatile AtomicBoolean running = new AtomicBoolean(false);

        @Override
        public void run() {
            try {
                CameraAction cameraAction;
                // Only the peek holds the lock; canExecute and execute run outside it, so
                // callbacks on other threads can change the state between the check and the
                // execution.
                synchronized (StateCamera.this) {
                    cameraAction = actions.peek();
                }
                if (cameraAction != null) {
                    if (cameraAction.canExecute()) {
                        try {
                            cameraAction.execute();
                        } catch (RuntimeException e) {
                            // A failed action is dropped like a finished one, so the actions
                            // behind it still run.
                            e.printStackTrace();
                        }
                        synchronized (StateCamera.this) {
                            // The contains check skips removal when clearActions emptied the queue
                            // while the action ran.
                            if (actions.contains(cameraAction)) {
                                actions.removeFirst();
                            }
                        }
                    } else if (cameraAction.isTimedOut()) {
                        // A timed-out head is removed without running, so its request is discarded
                        // and the next action gets its turn; a blocked head within its second
                        // stays and is checked again on the next post.
                        logger.log("Action[" + cameraAction + "] timeout.", Logger.LogLevel.DEBUG);
                        synchronized (StateCamera.this) {
                            if (actions.contains(cameraAction)) {
                                actions.removeFirst();
                            }
                        }
                    }
                }

                // Under the same lock as enqueueAction, so an action added here is either seen
                // by this check or finds the flag already cleared and posts the runner itself.
                synchronized (StateCamera.this) {
                    Handler handler = getCameraHandler();
                    if (handler != null && !actions.isEmpty()) {
                        // Reposting instead of looping lets other messages on the camera handler,
                        // which may include delegate callbacks that move the state, run between
                        // checks.
                        handler.post(this);
                    } else {
                        running.set(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
