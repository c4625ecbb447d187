/*
 * Passes camera preview frames from a feeding thread to a render loop and hands each processed
 * result to a consumer. setRenderSize must run first, because it sizes the four YUV arrays at
 * width*height*3/2 bytes, and feedData drops any frame of another length. processNextFrame waits
 * on the shared lock until a frame is flagged and moves it into the output role. It then fills the
 * configured FrameConfig and calls the frame callback outside the lock, publishes the result and
 * calls the finish listener. configureOutput and setOrientationProvider must precede processing
 * whenever a callback is set. stop sets the stopped flag and wakes the waiter so the render loop
 * returns.
 */
package com.elvavik.camera.preview.core;

import android.os.Handler;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.util.Size;
import com.elvavik.camera.preview.core.callback.ErrorListener;
import com.elvavik.camera.preview.core.callback.Finishable;
import com.elvavik.camera.preview.core.callback.OrientationProvider;
import com.elvavik.camera.preview.core.render.FrameResult;
import com.elvavik.camera.preview.gles.EglCore;
import com.elvavik.camera.preview.gles.OffscreenRenderSession;
import com.elvavik.camera.preview.gles.RenderSession;
import com.elvavik.library.log.Logger;

/**
 * Hands camera frames from the feeding thread to the render thread through one slot. Buffers
 * rotate through four roles: input is written by feedData, output is processed, spare holds the
 * last processed frame, pending is handed back by takeResult.
 */
public class PreviewFrameProcessor implements PreviewEngine {
    private static final String TAG = "l";
    private Logger logger = LogcatLogger.getInstance();
    /**
     * Set by setViewSize after rounding down to even; processNextFrame swaps them into the RGB
     * width and height when the display rotation is 0 or 180.
     */
    private int encodeWidth, encodeHeight;
    /**
     * Guards frameReady, every buffer swap and the publishing of pendingResult, across the
     * feeding, render and consumer threads.
     */
    private final Object lock = new Object();
    private byte[] tempBuffer, pendingBuffer;
    private byte[] rgbBuffer;
    /**
     * stopped is read outside the lock in feedData, so volatile makes a stop() visible there at
     * once.
     */
    private volatile boolean stopped, frameReady;
    /**
     * Swapped only under the lock; volatile lets feedData's null and length checks, made outside
     * the lock, see the current arrays.
     */
    private volatile byte[] inputBuffer, outputBuffer;
    private FrameCallbacks.FrameDataCallback callback = null;
    private FrameCallbacks.FrameConfig request = null;
    private Size previewSize = null;
    private int frameWidth, frameHeight;
    private boolean flipped = false;
    /**
     * Both default to 90 until configureOutput runs; sensorOrientation is then overwritten from
     * the orientation provider on each processed frame.
     */
    private int sensorOrientation = 90;
    private int displayRotation = 90;
    private boolean mirror;
    private byte[] spareBuffer;
    private Finishable finishListener = null;
    /**
     * Set by processNextFrame and cleared by takeResult; null means there is nothing to take.
     */
    private volatile FrameResult pendingResult;
    private OrientationProvider orientationProvider = null;

    @Override
    public RenderSession createRenderSession(EglCore eglCore, Handler handler, int width, int height) {
        return new OffscreenRenderSession(eglCore, width, height);
    }

    @Override
    public void release() {
    }

    @Override
    public void setRenderSize(int w, int h) {
        frameWidth = w;
        frameHeight = h;
        // Example: 1280x720 gives 921600 luma bytes plus half that again for chroma, 1382400
        // bytes, the size of one YUV 4:2:0 frame.
        int bufSize = w * h * 3 / 2;
        // Arrays are reallocated only when the byte count changes, so a repeat call, or one with
        // width and height swapped, keeps the existing arrays and their contents.
        if (inputBuffer == null || inputBuffer.length != bufSize) inputBuffer = new byte[bufSize];
        if (outputBuffer == null || outputBuffer.length != bufSize) outputBuffer = new byte[bufSize];
        if (pendingBuffer == null || pendingBuffer.length != bufSize) pendingBuffer = new byte[bufSize];
        if (spareBuffer == null || spareBuffer.length != bufSize) spareBuffer = new byte[bufSize];
    }

    @Override
    public void configureOutput(FrameCallbacks.FrameDataCallback callback, FrameCallbacks.FrameConfig config, Size size, boolean stop, boolean flip, int sensorOrientation, int displayOrientation) {
        this.callback = callback;
        // The config object is kept and mutated in place on every processed frame, so the callback
        // receives the same instance each time.
        this.request = config;
        this.previewSize = size;
        // Passing stop as true makes feedData drop frames and makes processNextFrame return while
        // no frame is ready.
        this.stopped = stop;
        this.flipped = flip;
        this.sensorOrientation = sensorOrientation;
        this.displayRotation = displayOrientation;
    }

    @Override
    public void setOrientationProvider(OrientationProvider provider) {
        this.orientationProvider = provider;
    }

    @Override
    public void setFinishListener(Finishable l) {
        this.finishListener = l;
    }

    @Override
    public void setErrorListener(ErrorListener l) {
    }

    @Override
    public void setMirror(boolean m) {
        this.mirror = m;
    }

    @Override
    public void feedData(byte[] buf) {
        if (stopped) {
            logger.log("receiver ignore, is stopped!", Logger.LogLevel.DEBUG);
            return;
        }
        if (inputBuffer == null) {
            logger.log("mWriteFrame not yet inited", Logger.LogLevel.DEBUG);
            return;
        }
        // Requires an exact length match, so a frame from a different preview size is dropped
        // rather than partly copied.
        if (buf.length != inputBuffer.length) {
            logger.log("camera yuv preview data size does not equal to cached frame:" + buf.length + ":" + inputBuffer.length, Logger.LogLevel.DEBUG);
            return;
        }
        // The copy and the flag are set under the same lock that processNextFrame waits on, so the
        // waiter never sees the flag before the data.
        synchronized (lock) {
            System.arraycopy(buf, 0, inputBuffer, 0, inputBuffer.length);
            frameReady = true;
            // A second feedData before the render thread runs overwrites inputBuffer while
            // frameReady stays true, so only the newest frame is processed.
            lock.notify();
        }
    }

    @Override
    public void feedPlanes(byte[] p1, byte[] p2) {
    }

    @Override
    public void processNextFrame() {
        synchronized (lock) {
            // The flag is rechecked after each wakeup, and the 50 ms cap on each wait lets a stop
            // that arrives without a notify still be seen.
            while (!frameReady) {
                if (stopped) return;
                try {
                    lock.wait(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Roles are swapped without copying: the filled array becomes output and feedData
            // writes into the former output array from now on.
            byte[] tmp = inputBuffer;
            inputBuffer = outputBuffer;
            outputBuffer = tmp;
            // Cleared here, so the next call waits for a fresh feedData.
            frameReady = false;
        }
        // Process outputBuffer
        FrameCallbacks.FrameDataCallback callback = this.callback;
        FrameResult result = null;
        if (callback != null) {
            if (mirror) {
                boolean isCropped = this.flipped;
                int cropOrientation = this.displayRotation;
                if (sensorOrientation != displayRotation && sensorOrientation != 90 && sensorOrientation != 270) {
                    cropOrientation = sensorOrientation;
                }
                int ew = 0, eh = 0;
                // Example: display rotation 0 with a 720x1280 view gives rgbWidth 1280 and
                // rgbHeight 720; at 90 or 270 the sizes stay 720x1280.
                boolean useSwap = displayRotation == 0 || displayRotation == 180;
                if (useSwap) {
                    ew = encodeHeight;
                    eh = encodeWidth;
                } else {
                    ew = encodeWidth;
                    eh = encodeHeight;
                }
                request.rgbBuffer = rgbBuffer;
                request.rgbHeight = eh;
                request.rgbWidth = ew;
            } else {
                // Frames that are not mirrored get no RGB buffer, and its size is given as 0x0.
                request.rgbBuffer = null;
                request.rgbHeight = 0;
                request.rgbWidth = 0;
            }
            request.cropped = false;
            request.mirror = mirror;
            request.data = outputBuffer;
            request.width = previewSize.width;
            request.height = previewSize.height;
            // Rotation is read again from the orientation provider on every frame, so
            // setOrientationProvider must be called before the first frame is processed.
            sensorOrientation = orientationProvider.getOrientation();
            request.rotation = sensorOrientation;
            // Example: a 1280x720 preview needs at least 1382400 bytes; a shorter array is logged,
            // the callback is skipped and the result stays null.
            if (request.data != null && request.data.length < request.width * request.height * 3 / 2) {
                logger.log("mYuvData is mWidth mHeight illegal", Logger.LogLevel.ERROR);
            } else {
                result = this.callback.onFrameData(request);
                if (result != null) result.rotation = sensorOrientation;
            }
        }
        // The result is published and the buffers rotate under lock, so takeResult, which
        // takes it with a second swap, sees both or neither.
        synchronized (lock) {
            // An untaken result is replaced by the next frame, and a null result clears any
            // earlier unread one.
            pendingResult = result;
            // swap spareBuffer/outputBuffer
            byte[] tmp = spareBuffer;
            // The processed frame moves to spare, where takeResult can claim it; the old spare
            // array re-enters the input and output rotation.
            spareBuffer = outputBuffer;
            outputBuffer = tmp;
        }
        // Called after every processed frame, even when the result is null, so a finish listener
        // must be set.
        finishListener.finish();
    }

    @Override
    public void setViewSize(int w, int h) {
        // Example: 721x1281 becomes 720x1280, which keeps w*h*3/2 exact.
        if (w % 2 != 0) w--;
        if (h % 2 != 0) h--;
        encodeWidth = w;
        encodeHeight = h;
        int size = w * h;
        // Four bytes per pixel: 720x1280 gives 3686400 bytes. New arrays are allocated on every
        // call, and processNextFrame passes rgbBuffer only on mirrored frames.
        rgbBuffer = new byte[size * 4];
        tempBuffer = new byte[size * 3 / 2];
    }

    @Override
    public void stopRender() {
        synchronized (lock) {
            // Wakes a waiting processNextFrame, which returns only if stopped is set; otherwise it
            // rechecks the flag and waits again.
            lock.notifyAll();
        }
    }

    @Override
    public FrameResult takeResult() {
        // Each result is returned at most once. Taking it moves the matching frame from spare into
        // pending, so the next processNextFrame cannot overwrite it.
        FrameResult res = null;
        synchronized (lock) {
            // With no result the buffers stay where they are.
            if (pendingResult != null) {
                res = pendingResult;
                pendingResult = null;
                byte[] tmp = pendingBuffer;
                // The frame that produced res moves to pending, and the previous pending array
                // goes back to spare.
                pendingBuffer = spareBuffer;
                spareBuffer = tmp;
            }
        }
        return res;
    }

    @Override
    public void stop() {
        // The flag is set before waking the waiter so the woken loop sees it.
        stopped = true;
        stopRender();
    }

    @Override
    public Size getViewSize() {
        // A new Size on each call, so callers cannot change these fields through it.
        return new Size(encodeWidth, encodeHeight);
    }

    @Override
    public Size getRenderSize() {
        return new Size(frameWidth, frameHeight);
    }

    @Override
    public boolean isMirror() {
        return mirror;
    }
}
