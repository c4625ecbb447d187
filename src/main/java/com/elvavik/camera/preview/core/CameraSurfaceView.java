/*
 * A SurfaceView that tells an optional listener when it is attached to or detached from its
 * window. The listener runs before the superclass handling in both cases.
 */
package com.elvavik.camera.preview.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraSurfaceView extends SurfaceView {
    /**
     * Stays null until setOnSurfaceViewLifecycleListener is called, and both window callbacks skip
     * it while it is null.
     */
    private SurfaceLifecycleListener lifecycleListener;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        if(lifecycleListener != null) {
            lifecycleListener.onAttached();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if(lifecycleListener != null) {
            lifecycleListener.onDetached();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Replaces any earlier listener, so only one is notified. Passing null turns the notifications
     * off.
     */
    public void setOnSurfaceViewLifecycleListener(SurfaceLifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    public interface SurfaceLifecycleListener {
        void onAttached();
        void onDetached();
    }
}
