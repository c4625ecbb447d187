/*
 * Shows a spinner image that turns in 30 degree steps, driven by a runnable that reposts itself
 * while the view is attached to a window. Attaching starts the chain, and onDraw rotates the
 * canvas by the current angle before the image is drawn. Detaching stops the chain.
 */
package com.elvavik.kawaiicam.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.elvavik.kawaiicam.R;

public class SpinLoadingView extends AppCompatImageView {
    private int animationDelay;
    private float	rotation;
    private boolean spinning;
    private Runnable spinRunnable;

    public SpinLoadingView(Context context) {
        super(context);
        initSpinner();
    }

    public SpinLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpinner();
    }

    private void initSpinner() {
        setImageResource(R.mipmap.kprogresshud_spinner);
        // Integer maths gives 5000 / 60 = 83 ms per step, so twelve 30 degree steps make one turn
        // in about one second.
        animationDelay = 5 * 1000 / 60;
        spinRunnable = new Runnable() {
            public void run() {
                rotation += 30;
                // Keeps the angle in 0 to 330: 330 + 30 = 360 becomes 0.
                rotation = rotation < 360 ? rotation : rotation - 360;
                invalidate();
                // Reposts only while attached; detach also drops the pending run.
                if (spinning) {
                    postDelayed(this, animationDelay);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        spinning = true;
        post(spinRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared and the pending run dropped, so a quick reattach starts the only chain.
        spinning = false;
        removeCallbacks(spinRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates about the view centre, so the image turns in place before the superclass draws
        // it.
        canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    public void setAnimationSpeed(float scale) {
        // scale divides the 83 ms step after the integer division, so scale 2 gives 41.5,
        // truncated to 41 ms; the new delay takes effect at the next repost.
        this.animationDelay = (int) (5 * 1000 / 60 / scale);
    }
}
