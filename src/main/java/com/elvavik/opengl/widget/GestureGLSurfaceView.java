package com.elvavik.opengl.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.elvavik.opengl.render.ImageRenderer;

/**
 * The editor's GL view. Pinch zooms the picture (1x to 4x) and a drag pans it while zoomed; the
 * zoom and pan reach the picture as the matrix handed to ImageRenderer.setMatrix.
 */
public class GestureGLSurfaceView extends GLSurfaceView {
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private ImageRenderer renderer;

    /** Half extents of the fitted picture in the view's -1..1 units. */
    private float contentX = 1f;
    private float contentY = 1f;

    private float scale = 1f;
    private float translateX;
    private float translateY;
    private float lastFocusX;
    private float lastFocusY;

    public GestureGLSurfaceView(Context context) {
        this(context, null);
    }

    public GestureGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                translateX *= next / scale;
                translateY *= next / scale;
                scale = next;
                return true;
            }
        });
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        if (renderer instanceof ImageRenderer) {
            this.renderer = (ImageRenderer) renderer;
        }
    }

    /**
     * The loaded picture's size and the surface's, which bound the pan: a picture fitted into the
     * view moves only as far as its zoomed edges reach past the view's.
     */
    public void setContentSize(int contentWidth, int contentHeight, int viewWidth, int viewHeight) {
        float contentAspect = (float) contentWidth / contentHeight;
        float viewAspect = (float) viewWidth / viewHeight;
        contentX = Math.min(1f, contentAspect / viewAspect);
        contentY = Math.min(1f, viewAspect / contentAspect);
    }

    /** Back to the whole picture, unzoomed. */
    public void resetZoom() {
        scale = 1f;
        translateX = 0f;
        translateY = 0f;
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The focus is the mean of the fingers that stay down, so adding or lifting one does not
        // jump the picture.
        int action = event.getActionMasked();
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0f;
        float sumY = 0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        float focusX = sumX / count;
        float focusY = sumY / count;
        if (action == MotionEvent.ACTION_MOVE && getWidth() > 0 && getHeight() > 0) {
            translateX += (focusX - lastFocusX) * 2f / getWidth();
            translateY -= (focusY - lastFocusY) * 2f / getHeight();
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        applyMatrix();
        return true;
    }

    private void applyMatrix() {
        float maxX = Math.max(0f, scale * contentX - 1f);
        float maxY = Math.max(0f, scale * contentY - 1f);
        translateX = Math.max(-maxX, Math.min(maxX, translateX));
        translateY = Math.max(-maxY, Math.min(maxY, translateY));
        if (renderer == null) {
            return;
        }
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, translateX, translateY, 0f);
        Matrix.scaleM(matrix, 0, scale, scale, 1f);
        renderer.setMatrix(matrix);
        requestRender();
    }
}
