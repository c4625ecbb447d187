/*
 * Replaces LinearLayoutManager's smooth scroll with a LinearSmoothScroller whose speed comes from
 * a static value shared by all SpeedScroller instances. smoothScrollToPosition keeps one scroller
 * for one RecyclerView, held through a weak reference, and builds a new scroller when a different
 * RecyclerView calls it. The scroller asks this manager for the scroll direction.
 */
package com.elvavik.kawaiicam.common.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;

public class SmoothLayoutManager extends LinearLayoutManager {

    /**
     * Applied to the shared speed only when positive; at its 0.0 default the shared speed is left
     * as it is.
     */
    private float MILLISECONDS_PER_INCH = 0.0f;
    private SpeedScroller scroller = null;
    /**
     * Weak, so this manager does not keep a detached RecyclerView alive; it is compared by
     * identity to decide whether to reuse the scroller.
     */
    private WeakReference<RecyclerView> recyclerRef;

    public SmoothLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SmoothLayoutManager(Context context) {
        super(context);
    }

    public SmoothLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {

        if (MILLISECONDS_PER_INCH > 0.0f) {
            SpeedScroller.setScrollSpeed(MILLISECONDS_PER_INCH);
        }

        SpeedScroller linearSmoothScroller;

        // reuse the scroller while it belongs to the same RecyclerView
        if (recyclerRef == null || recyclerRef.get() != recyclerView) {
            linearSmoothScroller = new SpeedScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // Scroll vectors come from this manager, so the scroller follows its
                    // orientation and reverse-layout setting.
                    return SmoothLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }
            };

            if (recyclerRef != null) {
                recyclerRef.clear();
            }
            recyclerRef = new WeakReference<>(recyclerView);
            scroller = linearSmoothScroller;
        } else {
            linearSmoothScroller = scroller;
        }
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    public static class SpeedScroller extends LinearSmoothScroller {
        /**
         * Static, so setScrollSpeed affects every SpeedScroller, and each new instance resets it
         * to 500 in its constructor.
         */
        private static float speed = 500.0f;

        public SpeedScroller(Context context) {
            super(context);
            setScrollSpeed(500.0f);
        }

        public static void setScrollSpeed(float speed) {
            SpeedScroller.speed = speed;
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Milliseconds per pixel: at 500 and 320 dpi this is 1.5625 ms, so moving 1000 px
            // takes about 1563 ms.
            return speed / displayMetrics.densityDpi;
        }
    }
}
