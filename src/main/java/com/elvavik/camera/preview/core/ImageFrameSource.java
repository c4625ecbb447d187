/*
 * Turns EGL-rendered frames into CPU byte arrays for a frame callback. createRenderSession sizes
 * an RGBA ImageReader from the frame size and wraps the reader's surface in an EGL window surface.
 * Images are then read in onImageAvailable on the given handler's thread and copied by
 * processFrame into pooled arrays. Those arrays go to frameProcessor, and its result waits in
 * pendingFrame until takeResult claims it. Consumers return the arrays through feedPlanes so later
 * frames can reuse them. The volatile stopping flag, set by stop or configureOutput, makes the
 * image callback finish without processing.
 */
package com.elvavik.camera.preview.core;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.core.callback.ErrorListener;
import com.elvavik.camera.preview.core.callback.Finishable;
import com.elvavik.camera.preview.core.callback.OrientationProvider;
import com.elvavik.camera.preview.core.render.FrameResult;
import com.elvavik.camera.preview.gles.EglCore;
import com.elvavik.camera.preview.gles.EglWindowSurface;
import com.elvavik.camera.preview.gles.RenderSession;
import com.elvavik.camera.preview.util.Size;
import com.elvavik.library.log.Logger;

import java.nio.ByteBuffer;

/**
 * Receives rendered RGBA frames through an ImageReader whose surface backs the EGL render session.
 * It copies each frame into byte arrays for frameProcessor and hands the result to takeResult.
 * configureOutput, setOrientationProvider and setFinishListener must run before the first
 * image arrives, since the callbacks dereference frameConfig, previewSize, orientationProvider and
 * controller.
 */
public class ImageFrameSource implements ImageReader.OnImageAvailableListener, PreviewEngine {
    private static final String TAG = "f";
    private Logger logger = LogcatLogger.getInstance();

    private Size previewSize;
    private int pixelStride;
    private ErrorListener errorCallback;
    private Finishable controller;
    /**
     * Holds at most one unclaimed result, and a newer frame overwrites an unclaimed one. A frame
     * handled with no frameProcessor stores null here.
     */
    private volatile FrameResult pendingFrame;
    private int displayWidth, displayHeight;
    private int previewWidth, previewHeight;
    private Surface surface;

    /**
     * Upper bound on the reader height; computePreviewSize scales taller frames down to it.
     */
    private final int maxSide = 640;
    /**
     * Defaults only until createRenderSession replaces them with the computed preview size.
     */
    private int readerWidth = 480, readerHeight = 640;
    private ImageReader imageReader = null;
    private volatile boolean stopping;

    private FrameCallbacks.FrameDataCallback frameProcessor = null;
    private FrameCallbacks.FrameConfig frameConfig = null;
    /**
     * Overwritten by configureOutput and again by the orientation provider on every processed
     * frame.
     */
    private int rotation = 90;

    /**
     * Each pool keeps up to four returned arrays. processFrame takes arrays from them, and an
     * array of the wrong length is dropped in favour of a new one.
     */
    private android.support.v4.util.Pools.SynchronizedPool<byte[]> yPool = new android.support.v4.util.Pools.SynchronizedPool<>(4);
    private android.support.v4.util.Pools.SynchronizedPool<byte[]> uvPool = new android.support.v4.util.Pools.SynchronizedPool<>(4);

    /**
     * Bytes in one frame including row padding, recomputed per image as rowStride times image
     * height.
     */
    private int frameSize = 0;
    /**
     * One byte per reader pixel, set in createRenderSession.
     */
    private int uvPlaneSize = 0;
    private int rowStride = 0;
    private byte[] yPlane = null;
    private byte[] uvPlane = null;
    // indicates whether we need flip horizontally
    private boolean flipped;
    private OrientationProvider orientationProvider = null;
    // set when the reader failed and has to be released after the current frame
    private boolean closePending = false;

    /**
     * Reads up to frameSize bytes from the buffer's current position; a buffer whose last row
     * lacks its padding leaves that padding unfilled. A stopping flag seen here skips onFrameData
     * and leaves pendingFrame unchanged.
     */
    private void processFrame(ByteBuffer data) {
        FrameResult result = null;
        frameConfig.hasData = true;
        if (frameProcessor != null) {
            // take a byte[] from the pool, create a new one if none of the right size is available
            yPlane = yPool.acquire();
            if (yPlane == null || yPlane.length != frameSize) {
                yPlane = new byte[frameSize];
            }
            data.get(yPlane, 0, Math.min(frameSize, data.remaining()));
            frameConfig.data = yPlane;
            frameConfig.width = readerWidth;
            frameConfig.height = readerHeight;
            frameConfig.mirror = flipped;

            uvPlane = uvPool.acquire();
            if (uvPlane == null || uvPlane.length != uvPlaneSize) {
                uvPlane = new byte[uvPlaneSize];
            }
            frameConfig.uvData = uvPlane;
            frameConfig.uvWidth = readerWidth;
            frameConfig.uvHeight = readerHeight;
            // orientationProvider must already be set, because it is queried on every frame.
            rotation = orientationProvider.getOrientation();
            // The orientation is passed relative to 90 while the result keeps the raw value, e.g.
            // an orientation of 270 gives frameConfig.orientation 180 and result.rotation 270.
            frameConfig.orientation = rotation - 90;
            frameConfig.rowStride = rowStride;

            // Checked after the arrays are filled, so a stop raised from another thread during the
            // copy still keeps onFrameData from running.
            if (stopping) {
                logger.log("onImageAvailable processFaceData onFrameData begin, return .the curr state is stopping", Logger.LogLevel.DEBUG);
                return;
            }
            result = frameProcessor.onFrameData(frameConfig);

            if (result != null) {
                result.rotation = rotation;
            }
        }
        // Pairs with the synchronized takeResult, so a new result cannot land between that
        // method's read and its clear.
        synchronized (this) {
            pendingFrame = result;
        }
    }

    /**
     * Rounds odd values up by one, e.g. 481 becomes 482.
     */
    private int alignEven(int value) {
        return ((value % 2) != 0) ? (value + 1) : value;
    }

    /**
     * Frames shorter than maxSide keep their size rounded to even. Taller ones are scaled so the
     * height becomes 640, e.g. 1080x1920 gives ratio 3.0 and 360x640, while 1000x700 gives ratio
     * 1.09375, width 914 and 914x640.
     */
    private Size computePreviewSize(int frameWidth, int frameHeight) {
        Size preview = new Size();
        if (frameHeight < maxSide) {
            preview.width = alignEven(frameWidth);
            preview.height = alignEven(frameHeight);
        } else {
            float ratio = (float) frameHeight / maxSide;
            frameWidth = (int) (frameWidth / ratio);
            preview.width = alignEven(frameWidth);
            preview.height = maxSide;
        }
        return preview;
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    private void releaseImageReader() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public RenderSession createRenderSession(EglCore core, Handler handler, int frameWidth, int frameHeight) {
        Size previewSizeObj = computePreviewSize(frameWidth, frameHeight);
        readerWidth = previewSizeObj.width;
        readerHeight = previewSizeObj.height;
        // With maxImages 1 the reader holds a single image, so onImageAvailable closes each one in
        // its finally block to let the next frame in.
        imageReader = ImageReader.newInstance(readerWidth, readerHeight, PixelFormat.RGBA_8888, 1);
        surface = imageReader.getSurface();
        imageReader.setOnImageAvailableListener(this, handler);
        uvPlaneSize = readerWidth * readerHeight;
        logger.log("image reader mWidth,mHeight:" + readerWidth + "," + readerHeight, Logger.LogLevel.DEBUG);
        return new EglWindowSurface(core, surface, false);
    }

    @Override
    public void release() {
        releaseImageReader();
    }

    @Override
    public void setRenderSize(int renderWidth, int renderHeight) {
        displayWidth = renderWidth;
        displayHeight = renderHeight;
    }

    @Override
    public void configureOutput(FrameCallbacks.FrameDataCallback frameDataCallback,
                                FrameCallbacks.FrameConfig initConfig,
                                Size previewSizeOutput, boolean stopping, boolean hint,
                                int correctedOrientation, int orientation) {
        // previewSize is kept by reference, and onImageAvailable writes every image's dimensions
        // into it, so the caller's Size object sees them.
        frameProcessor = frameDataCallback;
        frameConfig = initConfig;
        previewSize = previewSizeOutput;
        rotation = correctedOrientation;
        // Passing true here has the same effect as stop().
        this.stopping = stopping;
    }

    @Override
    public void setOrientationProvider(OrientationProvider provider) {
        orientationProvider = provider;
    }

    @Override
    public void setFinishListener(Finishable finishable) {
        controller = finishable;
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        errorCallback = errorListener;
    }

    @Override
    public void setMirror(boolean isMirror) {
        flipped = isMirror;
    }

    @Override public void feedData(byte[] data) {
        //nothing
    }

    /**
     * Hands back arrays the consumer no longer needs. A pool already holding four arrays discards
     * the extra one, and releasing an array that is still pooled throws IllegalStateException.
     */
    @Override public void feedPlanes(byte[] uvPlaneData, byte[] yPlaneData) {
        if (uvPlaneData != null) {
            uvPool.release(uvPlaneData);
        }
        if (yPlaneData != null) {
            yPool.release(yPlaneData);
        }
    }

    @Override
    public void processNextFrame() {
        //nothing
    }

    @Override public void setViewSize(int viewWidth, int viewHeight) {
        previewWidth = viewWidth;
        previewHeight = viewHeight;
    }

    @Override
    public void stopRender() {
        //nothing
    }

    /**
     * Returns the pending result and clears it, so each result is handed out once; the method
     * returns null when nothing is waiting.
     */
    @Override
    public synchronized FrameResult takeResult() {
        if (pendingFrame != null) {
            FrameResult result = pendingFrame;
            pendingFrame = null;
            return result;
        }
        return null;
    }

    @Override
    public void stop() {
        // Only sets the flag; the next onImageAvailable calls controller.finish and returns
        // without acquiring an image.
        stopping = true;
    }

    @Override
    public Size getViewSize() {
        // Builds a new Size on each call from the values given to setViewSize.
        return new Size(previewWidth, previewHeight);
    }

    @Override
    public Size getRenderSize() {
        return new Size(displayWidth, displayHeight);
    }

    @Override
    public boolean isMirror() {
        return flipped;
    }

    public int getReaderWidth() {
        return readerWidth;
    }

    public int getReaderHeight() {
        return readerHeight;
    }

    /**
     * Every path that returns normally calls controller.finish exactly once.
     */
    @Override public void onImageAvailable(ImageReader imageReader) {
        //get the image
        Image image = null;
        try {
            // Checked before acquiring, so no image is taken once stopping is set.
            if (stopping) {
                controller.finish();
                logger.log("onImageAvailable begin， return .the curr state is stopping", Logger.LogLevel.ERROR);
                return;
            }
            try {
                image = imageReader.acquireNextImage();
            } catch (IllegalStateException e) {
                logger.log("acquireNextImage IllegalStateException:" + e.toString(), Logger.LogLevel.ERROR);
                image = null;
            } catch (UnsupportedOperationException e) {
                logger.log("acquireNextImage UnsupportedOperationException:" + e.toString(), Logger.LogLevel.ERROR);
                // With an error listener attached, the failure is reported and closePending makes
                // the finally block release the reader. Without a listener it falls through to the
                // missing-image path.
                if (errorCallback != null) {
                    errorCallback.onError(e);
                    controller.finish();
                    closePending =true;
                    return;
                }
                image = null;
            }
            if (image == null) {
                logger.log("onImageAvailable image is null", Logger.LogLevel.ERROR);
                controller.finish();
                return;
            }
            Image.Plane[] planes = null;
            try {
                planes = image.getPlanes();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (planes == null) {
                logger.log("onImageAvailable planes is null", Logger.LogLevel.ERROR);
                controller.finish();
                return;
            }
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            previewSize.width = imageWidth;
            previewSize.height = imageHeight;

            // Plane 0 holds all RGBA bytes, and rowStride may exceed width times four because of
            // padding. If rowStride were 1536 for a 360x640 image, frameSize would be 1536 * 640 =
            // 983040.
            pixelStride = planes[0].getPixelStride();
            rowStride = planes[0].getRowStride();
            frameSize = rowStride * imageHeight;
            ByteBuffer byteBuffer;
            byteBuffer = planes[0].getBuffer();
            // A second check skips the copy and the callback when stop() arrived while the image
            // was being read.
            if (stopping) {
                controller.finish();
                logger.log("onImageAvailable processFaceData begin, return .the curr state is stopping", Logger.LogLevel.ERROR);
                return;
            }
            processFrame(byteBuffer);
            controller.finish();

        } finally {
            //don't forget close
            if (image != null) {
                // Closing frees the single slot so the reader can deliver its next image.
                image.close();
            }
            // Runs after image.close, so the image is closed before its reader is released.
            if (closePending) {
                release();
            }
        }
    }
}
