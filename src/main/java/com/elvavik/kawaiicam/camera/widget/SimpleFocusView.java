/*
 * Draws a focus indicator centred on the focus rectangle: a circle whose radius and alpha pulse,
 * and a blurred ring of fixed size. onFocusStart sets the rectangle and the focusing colours and
 * starts the pulse. Success, failure and cancel stop the pulse and fade both circles out. Nothing
 * is drawn until a rectangle has been set.
 */
package com.elvavik.kawaiicam.camera.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.elvavik.camera.focus.FocusController;
import com.elvavik.kawaiicam.R;

public class SimpleFocusView extends View implements FocusController.FocusCallback {

    private final static String TAG = "SimpleFocusView";

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The pulse scale runs from 1.0 to 0.75 and back, 300 ms each way, until cancelled.
     */
    private ValueAnimator pulseAnimator = ValueAnimator.ofFloat(1.0f, 0.75f);
    /**
     * The fade alpha runs once from 255 to 0 over 300 ms and is applied to both paints.
     */
    private ValueAnimator fadeAnimator = ValueAnimator.ofInt(255, 0);

    private Rect focusRect = new Rect();

    private float scale = 1.0f;

    public SimpleFocusView(Context context) {
        this(context, null);
        initAnimators();
    }

    public SimpleFocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAnimators();
    }

    public SimpleFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimators();
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel: 1.5 dp at density 3.0 gives 4.5 + 0.5, so 5 px.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void initAnimators() {
        strokePaint.setMaskFilter(new BlurMaskFilter(dpToPx(1.5f), BlurMaskFilter.Blur.SOLID));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dpToPx(1.5f));
        // BlurMaskFilter is not drawn on hardware-accelerated canvases, so the view uses a
        // software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, strokePaint);

        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeWidth(dpToPx(1.5f));

        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setDuration(300);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (Float)animation.getAnimatedValue();
                innerPaint.setAlpha(255);
                // The pulsing circle gets more opaque as it shrinks: scale 1.0 gives alpha 191 and
                // scale 0.75 gives 255. The ring is reset to full alpha on every frame, which
                // undoes any earlier fade.
                innerPaint.setAlpha((int) ((1 - scale + 0.75f) * 255));
                strokePaint.setAlpha(255);
                invalidate();
            }
        });

        fadeAnimator.setDuration(300);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (Integer) animation.getAnimatedValue();
                innerPaint.setAlpha(alpha);
                strokePaint.setAlpha(alpha);
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!focusRect.isEmpty()) {
            // Example: a rectangle 200 px wide gives a pulsing circle with a radius between 100
            // and 75 px, and a ring with a radius of 50 px.
            final int radius = focusRect.width() / 2;
            canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), radius * scale, innerPaint);
            canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), radius / 2.0f, strokePaint);
        }
    }

    @Override
    public void onFocusCanceled() {
        pulseAnimator.cancel();
        fadeAnimator.start();
    }

    @Override
    public void onFocusStart(Rect rect) {
        focusRect.set(rect);
        strokePaint.setColor(getResources().getColor(R.color.colorFocus));
        innerPaint.setColor(getResources().getColor(R.color.colorFocusing));
        // The fade is cancelled first so it cannot keep lowering the alpha while the pulse runs.
        fadeAnimator.cancel();
        pulseAnimator.start();
    }

    @Override
    public void onFocusSuccess(Rect rect) {
        focusRect.set(rect);
        strokePaint.setColor(getResources().getColor(R.color.colorFocusSuccess));
        innerPaint.setColor(getResources().getColor(R.color.colorFocusSuccess));
        pulseAnimator.cancel();
        fadeAnimator.start();
    }

    @Override
    public void onFocusFailed(Rect rect) {
        // The rectangle is not updated here, so the circles stay where the last onFocusStart or
        // onFocusSuccess put them.
        strokePaint.setColor(getResources().getColor(R.color.colorFocusFailed));
        innerPaint.setColor(getResources().getColor(R.color.colorFocusFailed));
        pulseAnimator.cancel();
        fadeAnimator.start();
    }
}
