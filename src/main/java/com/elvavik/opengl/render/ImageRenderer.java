/*
 * Shows one still image with GL. A load task uploads a bitmap, may run it through a
 * MultiPassFilter with a halftone scale, and copies the result into an OffscreenBuffer sized to
 * the image. After that, each frame lets the tuner draw that buffer. Other threads reach the GL
 * thread through two locked queues: drawQueue runs at the start of onDrawFrame and drawEndQueue
 * runs after drawing. Saving runs on its own thread, which queues a pixel read on drawEndQueue,
 * requests a render, waits on a semaphore, and then writes a JPEG and registers it with
 * MediaStore.
 */
package com.elvavik.opengl.render;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.provider.MediaStore;

import com.elvavik.camera.filter.MultiPassFilter;
import com.elvavik.camera.filter.utils.TextureRotationUtils;
import com.elvavik.library.common.BitmapUtils;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;
import com.elvavik.opengl.utils.TextureLoader;
import com.elvavik.opengl.tune.BaseRenderer;
import com.elvavik.opengl.widget.GestureGLSurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ImageRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "b";

    private Logger logger = LoggerFactory.forTag(TAG);

    /**
     * Holds tasks that run on the GL thread at the start of the next frame, before anything is
     * drawn. Producers on other threads synchronize on the queue object itself.
     */
    private final Queue<Runnable> drawQueue;
    /**
     * Holds tasks that run after the frame is drawn, so they see what the tuner just rendered;
     * readPixels depends on this.
     */
    private final Queue<Runnable> drawEndQueue;

    private ErrorCallback listener;
    private GestureGLSurfaceView glView;
    private Context context;

    /**
     * Set by onSurfaceChanged. It is used to restore the viewport after a load and as the filter's
     * input size.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private BaseRenderer tuner;
    /**
     * A new buffer is built on every onSurfaceCreated, and it holds no image until a load task
     * runs init and resize on it. The size getters need it to exist.
     */
    private OffscreenBuffer offscreenBuffer;

    /**
     * Full-quad vertices and texture coordinates, passed unchanged to tuner.onDraw each frame.
     */
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        GLES20.glEnable(GLES20.GL_BLEND);

        // The tuner is reinitialised on each surface creation, before the new OffscreenBuffer
        // exists.
        tuner.reinit();
        // The OffscreenBuffer constructor generates framebuffers, so it needs the current GL
        // context. That is why it is built here on the GL thread and not in the renderer's
        // constructor.
        offscreenBuffer = new OffscreenBuffer();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
        tuner.setViewport(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Queued loads run before drawing, so the frame shows a newly loaded image. End tasks run
        // after drawing, so reads see this frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        runAll(drawQueue);
        drawFrame();
        runAll(drawEndQueue);
    }

     public int getWidth() {
        return offscreenBuffer.getWidth();
    }

    private void runAll(Queue<Runnable> queue) {
        // The lock is held while the tasks run. Because Java monitors are reentrant, a task that
        // adds to the same queue is run in this same loop, and other threads trying to add wait
        // until the queue is empty.
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }


    /**
     * Only schedules the load. The task recycles the bitmap, so the caller must not use it
     * afterwards.
     */
    public void loadBitmap(Bitmap bitmap, float scale) {
        loadBitmapAsync(bitmap, scale);
    }

    public void runOnDrawEnd(Runnable runnable) {
        synchronized (drawEndQueue) {
            drawEndQueue.add(runnable);
        }
    }

    private void loadBitmapAsync(final Bitmap bitmap, final float scale) {
        enqueueDraw(new Runnable() {
            @Override
            public void run() {

                // A null or recycled bitmap reports onFailed from the GL thread, and no texture or
                // buffer is touched.
                if (bitmap != null && !bitmap.isRecycled()) {
                    final int w = bitmap.getWidth();
                    final int h = bitmap.getHeight();
                    // w and h are read first because the bitmap is recycled right after the
                    // upload.
                    int texture = TextureLoader.loadTexture(bitmap, true);


                    logger.log("load image mImageWidth = " + offscreenBuffer.getOutWidth() + ", mImageHeight = " + offscreenBuffer.getOutHeight(), Logger.LogLevel.DEBUG);

                    // After this, the pixels exist only in the GL texture.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }


                    MultiPassFilter multiPassFilter = null;
                    // Only a scale above zero adds the halftone pass. With scale 0, the uploaded
                    // texture goes straight to the buffer.
                    if (scale > 0) {
                        multiPassFilter = new MultiPassFilter(context, false);
                        multiPassFilter.setHalftoneScale(scale);
                        multiPassFilter.init();
                        multiPassFilter.setOutputSize(w, h);
                        // The filter outputs at image size and takes the surface size as its input
                        // size.
                        multiPassFilter.setInputSize(surfaceWidth, surfaceHeight);
                        texture = multiPassFilter.processSingle(texture);

                    }

                    // init draws the texture into the buffer's own w×h out texture. resize then
                    // allocates the front and back textures at the same size. With force false, a
                    // new image of the same size keeps the existing pair.
                    offscreenBuffer.init(context, texture, w, h);
                    offscreenBuffer.resize(w, h, false);
                    // init leaves the viewport at the image size, so it is set back to the surface
                    // here before the tuner and the next draw use it.
                    GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
                    tuner.onSizeChanged(offscreenBuffer.getWidth(), offscreenBuffer.getHeight());
                    // destroy runs only after init has drawn the filter's result into the buffer's
                    // own texture.
                    if (multiPassFilter != null) {
                        multiPassFilter.destroy();
                    }

                    glView.setContentSize(w, h, surfaceWidth, surfaceHeight);
                } else {
                    if (listener != null) {
                        listener.onFailed();
                    }

                }
            }
        });
    }

    /**
     * Decoding and rotation run on the calling thread; only the GL upload is queued.
     */
    public void loadBitmapFile(final String filePath, final float scale) {
        Bitmap bitmap = BitmapUtils.decodeBitmap(filePath, 1800);
        // A nonzero degree, for example 90, produces a rotated copy whose width and height are
        // swapped.
        int degree = BitmapUtils.getRotationDegree(filePath);

        // 根据拍照方向矫正预览画面
        if (degree != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);

        }
        // On this path, failure reports onFailed from the caller's thread rather than the GL
        // thread.
        if (bitmap != null && !bitmap.isRecycled()) {
            loadBitmapAsync(bitmap, scale);
        } else {
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    /**
     * Adding a task does not itself request a render; the task runs in whichever onDrawFrame comes
     * next.
     */
    private void enqueueDraw(Runnable runnable) {
        synchronized (drawQueue) {
            drawQueue.add(runnable);
        }
    }

    private void drawFrame() {
        tuner.onDraw(offscreenBuffer, vertexBuffer, textureBuffer);
    }


    /**
     * Each call starts a new thread, and the callback is invoked on that thread.
     */
    public void saveImage(String filePath, SaveCallback callback) {
        new SaveThread(filePath, callback).start();
    }

    public void setMatrix(float[] matrix) {
        tuner.setMatrix(matrix);
    }

    public interface SaveCallback {
        void onResult(boolean result);
    }

    public interface ErrorCallback {
        void onFailed();
    }

    public int getHeight() {
        return offscreenBuffer.getHeight();
    }

    public int getOutWidth() {
        return offscreenBuffer.getOutWidth();
    }

    public int getOutHeight() {
        return offscreenBuffer.getOutHeight();
    }

    public ImageRenderer(Context context, GestureGLSurfaceView glView, BaseRenderer tuner) {
        this.context = context;
        this.glView = glView;


        drawQueue = new LinkedList<>();
        drawEndQueue = new LinkedList<>();
        this.tuner = tuner;

        vertexBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.CUBE_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(TextureRotationUtils.CUBE_VERTICES);
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(TextureRotationUtils.TEXTURE_COORDS);
    }

    /**
     * Reads the current buffer through the GL thread, then writes and registers the file. Its
     * callback always runs, even after an exception.
     */
    private class SaveThread extends Thread {
        private String filePath;
        private SaveCallback callback;

        public SaveThread(String filePath, SaveCallback callback) {
            this.filePath = filePath;
            this.callback = callback;
        }

        @Override
        public void run() {
            // result stays false if anything in the try throws; the finally block still recycles
            // the bitmap and reports.
            boolean result = false;
            Bitmap bitmap = null;
            try {
                bitmap = readPixels();


                // JPEG is written at maximum quality 100.
                result = saveBitmap(glView.getContext(), filePath, bitmap, Bitmap.CompressFormat.JPEG, 100);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }

        }

        /**
         * Returns false for a null or recycled bitmap, an uncreatable parent directory, a failed
         * compress or an IOException. Other exceptions propagate to run.
         */
        public boolean saveBitmap(final Context context, final String filePath, final Bitmap bitmap, final Bitmap.CompressFormat format, final int quality) {
            if (bitmap == null || bitmap.isRecycled()) {
                return false;
            }
            BufferedOutputStream bos = null;
            final File file = new File(filePath);
            final File parent = file.getParentFile();
            // 如果目录不存在且创建失败则返回
            if (!parent.exists() && !parent.mkdirs()) {
                return false;
            }

            // The size is captured for the MediaStore width and height columns.
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                // A compress that cannot write everything, e.g. on a full storage, fails the save.
                if (!bitmap.compress(format, quality, bos)) {
                    throw new IOException("compress failed");
                }
                bos.flush();
                // The stream is closed before file.length is read, so the recorded size includes
                // every flushed byte.
                bos.close();

                // update the media store

                final long fileLen = file.length();
                // One timestamp feeds the display name and all three date columns.
                final long time = System.currentTimeMillis();

                final String name = "KawaiiCam_" + time;


                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                values.put(MediaStore.MediaColumns.TITLE, "KawaiiCam");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
                values.put(MediaStore.MediaColumns.DATE_ADDED, time);
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, time);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.SIZE, fileLen);
                // The width and height columns are only added on API 16 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    values.put(MediaStore.MediaColumns.WIDTH, width);
                    values.put(MediaStore.MediaColumns.HEIGHT, height);

                }
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // After the MediaStore row is inserted, a scan broadcast for the file is also
                // sent.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                return true;

            } catch (final IOException e) {
                // On failure the stream is closed, and any partly written file is left in place.
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return false;
        }
    }


    /**
     * Blocks the caller until the GL thread has run the read. Called on the GL thread itself,
     * acquire would never return, because only onDrawFrame runs the task.
     */
    private Bitmap readPixels() throws InterruptedException {
        final Semaphore semaphore = new Semaphore(0);
        // One int per RGBA pixel. For example, a 1000×800 buffer needs 800,000 ints, or 3.2 MB.
        final IntBuffer pixelsBuffer = IntBuffer.allocate(offscreenBuffer.getWidth() * offscreenBuffer.getHeight());
        runOnDrawEnd(new Runnable() {
            @Override
            public void run() {
                // Reads the buffer's front framebuffer, which is the image at buffer size, not
                // surface size.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offscreenBuffer.getFrameBuffer());

                // Rows come back in GL order, starting from the bottom row, and are copied
                // unchanged. The RGBA bytes match ARGB_8888's in-memory byte order.
                GLES20.glReadPixels(0, 0, offscreenBuffer.getWidth(), offscreenBuffer.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelsBuffer);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                semaphore.release();
            }
        });
        // Forces a frame so that the queued end task actually runs.
        glView.requestRender();
        // wait for the current read to be finished
        semaphore.acquire();
        Bitmap bitmap = Bitmap.createBitmap(offscreenBuffer.getWidth(), offscreenBuffer.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixelsBuffer);
        return bitmap;
    }
}
