/*
 * Counts frames over windows of about one second and reports the count through FpsListener,
 * preferably by posting to a Handler held only weakly. onFrame must be called once per frame; each
 * call adds the time since the previous call, and once the total reaches 1000 ms the count is
 * published and the window restarts.
 */
package com.elvavik.camera.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

public final class FrameRateCounter {
    private long lastFrameTime = 0;
    private long elapsedTime = 0;
    private long frameCount = 0;
    private long lastFps;
    private FpsListener listener;
    private WeakReference<Handler> handlerRef;

    /**
     * The frame that closes a window is not counted, because the count is reset instead of
     * incremented. On the first call lastFrameTime is 0, so the window closes at once and 0 is
     * reported.
     */
    public long onFrame() {
        long frameTime = System.currentTimeMillis();
        elapsedTime += frameTime - lastFrameTime;
        if (elapsedTime >= 1000) {
            lastFps = frameCount;
            if (listener != null) {
                Handler handler = handlerRef.get();
                if (handler != null) {
                    // Runs on the handler's thread while the handler is alive; otherwise the
                    // listener is called directly on the caller's thread. The runnable reads
                    // lastFps when it runs, so it may see a newer value.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFpsUpdate(lastFps);
                        }
                    });
                } else {
                    listener.onFpsUpdate(lastFps);
                }
            }
            frameCount = 0;
            elapsedTime = 0;
        } else {
            frameCount++;
        }
        lastFrameTime = frameTime;
        // Returns the most recently published count, which stays unchanged between windows.
        return lastFps;
    }

    public FrameRateCounter(FpsListener listener, Handler handler) {
        this.listener = listener;
        handlerRef = new WeakReference<>(handler);
    }

    public interface FpsListener {
        void onFpsUpdate(long fps);
    }
}
