/*
 * Places a camera preview view inside a computed display area and lays a cover view over it that
 * masks everything outside that area. It can also animate the cover between areas and draw
 * frame-rate text. Touches go through a CameraGestureDetector, plus an optional extra one, and
 * every gesture is passed on to a PreviewLayoutCallback. On a size change, updateDisplayArea fits
 * the area to the preview params and informs the cover and the callback. If the camera is marked
 * opened, updatePreviewRect then scales the preview size to cover that area, and onLayout places
 * the preview view there. The preview params and the callback should be set before the view is
 * sized or touched, since these paths read them directly.
 */
package com.elvavik.camera.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.RestrictTo;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.elvavik.camera.R;
import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.util.CameraGestureDetector;
import com.elvavik.library.log.Logger;

public class CameraPreviewLayout extends ViewGroup implements CameraGestureDetector.GestureListener {

    private static final String TAG = "CameraPreviewLayout";
    /**
     * Maps the indexes 0, 1 and 2 to the full-screen, 4:3 and 1:1 ratios, in the order the static
     * block below fills them.
     */
    private static final SparseArray<CameraImpl.AspectRatio> aspectRatios = new SparseArray<>();

    static {
        int index = 0;
        aspectRatios.put(index++, CameraImpl.AspectRatio.FULL_SCREEN);
        aspectRatios.put(index++, CameraImpl.AspectRatio.RATIO_4_3);
        aspectRatios.put(index, CameraImpl.AspectRatio.RATIO_1_1);
    }

    public static final int DEFAULT_COVER_COLOR = Color.parseColor("#ffffff");
    public static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#fbd4e9");
    public static final int DEFAULT_FPS_COLOR = Color.parseColor("#fbd4e9");
    private Logger logger = LogcatLogger.getInstance();
    /**
     * After a size change this holds the full view; after a display-area change it holds the
     * previous display area, which is passed to the callback as the old area.
     */
    private final Rect surfaceRect = new Rect();
    /**
     * The current display area in view pixels. It is reused in place, so the reference returned by
     * getDisplayArea changes whenever the area is recomputed.
     */
    private final Rect displayArea = new Rect();
    /**
     * Where the preview view is laid out. It may extend past the display area and the view, and it
     * stays empty until updatePreviewRect first changes it.
     */
    private final Rect previewRect = new Rect();
    /**
     * viewRect holds the new view size and layoutRect the previous one, both anchored at 0,0, for
     * onLayoutChanged.
     */
    private final Rect viewRect = new Rect();
    private final Rect layoutRect = new Rect();
    /**
     * Reused as the return value of getDisplayRectOnSurface, so each call overwrites the result of
     * the previous one.
     */
    private final RectF displayRectF = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPreviewLayout.PreviewLayoutCallback callback;
    private CameraPreviewLayout.PreviewCover previewCover;
    private View previewView;
    private CameraImpl.PreviewParams previewParams;
    private CameraImpl.Size previewSize;
    private CameraGestureDetector gestureDetector;
    private CameraGestureDetector extraGestureDetector;
    private int coverAnimDuration;
    private int coverAnimInterpolatorRes = android.R.anim.accelerate_decelerate_interpolator;
    private boolean previewCoverEnabled = true;
    private int coverIconRes;
    private int coverIconHeight;
    private int coverIconWidth;
    private int coverBackgroundColor;
    private int fpsColor;
    private int coverColor;
    private long cameraFps;
    private long renderFps;
    private boolean fpsEnabled;
    private boolean cameraOpened;

    public CameraPreviewLayout(Context context) {
        this(context, null);
    }

    public CameraPreviewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.gestureDetector = new CameraGestureDetector(context, this);
        // A ViewGroup normally skips onDraw; edit mode turns drawing on so onDraw can paint the
        // display area in the layout preview.
        if (isInEditMode()) {
            setWillNotDraw(false);
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPreviewLayout);
            // For each pair of attributes, the second one overrides the first only when it is set.
            // Without attrs, every value stays zero, including the animation duration; the
            // interpolator keeps its default.
            this.coverIconRes = a.getResourceId(R.styleable.CameraPreviewLayout_coverIcon, 0);
            this.coverIconRes = a.getResourceId(R.styleable.CameraPreviewLayout_previewCoverIcon, this.coverIconRes);
            this.coverIconWidth = a.getDimensionPixelOffset(R.styleable.CameraPreviewLayout_coverIconWidth, 0);
            this.coverIconWidth = a.getDimensionPixelOffset(R.styleable.CameraPreviewLayout_previewCoverIconWidth, this.coverIconWidth);
            this.coverIconHeight = a.getDimensionPixelOffset(R.styleable.CameraPreviewLayout_coverIconHeight, 0);
            this.coverIconHeight = a.getDimensionPixelOffset(R.styleable.CameraPreviewLayout_previewCoverIconHeight, this.coverIconHeight);
            this.coverAnimDuration = a.getInt(R.styleable.CameraPreviewLayout_coverAnimDuration, 350);
            this.coverAnimDuration = a.getInt(R.styleable.CameraPreviewLayout_previewCoverAnimDuration, this.coverAnimDuration);
            this.coverColor = a.getColor(R.styleable.CameraPreviewLayout_coverColor, DEFAULT_COVER_COLOR);
            this.coverColor = a.getColor(R.styleable.CameraPreviewLayout_surfaceCoverColor, this.coverColor);
            this.fpsColor = a.getColor(R.styleable.CameraPreviewLayout_fpsColor, DEFAULT_FPS_COLOR);
            this.coverBackgroundColor = a.getColor(R.styleable.CameraPreviewLayout_coverBackgroundColor, DEFAULT_BACKGROUND_COLOR);
            this.coverBackgroundColor = a.getColor(R.styleable.CameraPreviewLayout_previewCoverColor, this.coverBackgroundColor);
            this.coverAnimInterpolatorRes = a
                    .getResourceId(R.styleable.CameraPreviewLayout_previewCoverAnimInterpolator,
                            android.R.anim.accelerate_decelerate_interpolator);
            a.recycle();
        }
    }

    /**
     * Reports the size change to the callback as new and old rectangles, for example 1080x1920
     * after 0x0 on the first layout.
     */
    private void updateBounds(int w, int h, int oldW, int oldH) {
        this.layoutRect.set(0, 0, oldW, oldH);
        this.viewRect.set(0, 0, w, h);
        if (callback != null) {
            callback.onLayoutChanged(this, this.viewRect, this.layoutRect);
        }
    }

    /**
     * Fits a rectangle of the params' aspect ratio into the view minus its margins, aligns it,
     * shifts it by surfaceOffsetY, and keeps it inside the vertical margins. It does nothing until
     * both a cover exists and the params carry a ratio, so before the first attach no area is
     * computed.
     */
    public void updateDisplayArea() {
        final CameraImpl.PreviewParams cameraParams = this.previewParams;
        final PreviewCover previewCover = this.previewCover;
        if (previewCover != null) {
            if (cameraParams == null) {
                return;
            }
            CameraImpl.AspectRatio ratio = cameraParams.aspectRatio;
            if (ratio == null) {
                return;
            }
            Rect displayArea = new Rect();
            int marginLeft = cameraParams.previewMarginLeft;
            int marginTop = cameraParams.previewMarginTop;
            int marginRight = getWidth() - cameraParams.previewMarginRight;
            int marginBottom = getHeight() - cameraParams.previewMarginBottom;
            int availableWidth = marginRight - marginLeft;
            int availableHeight = marginBottom - marginTop;
            // ratio.value() is used as height divided by width. With 1000x1200 available and a
            // value of 1.5, the full width gives a height of 1500, which is too tall, so the
            // height becomes 1200 and the width 1200 / 1.5 = 800.
            final float ratioNum = ratio.value();
            int actualWidth = availableWidth;
            int actualHeight = (int) (actualWidth * ratioNum + 0.5f);
            if (actualHeight > availableHeight) {
                actualHeight = availableHeight;
                actualWidth = (int) (actualHeight / ratioNum + 0.5f);

            }
            int left, top, right, bottom;
            // The rectangle is always centred horizontally. surfaceAlign 1 pins it to the top
            // margin, 2 to the bottom margin, and any other value centres it vertically, so in the
            // example the left edge is (1000 - 800) / 2 = 100 past the left margin.
            switch (cameraParams.surfaceAlign) {
                case 1:
                    left = marginLeft + (availableWidth - actualWidth) / 2;
                    top = marginTop;
                    right = left + actualWidth;
                    bottom = top + actualHeight;
                    break;
                case 2:
                    left = marginLeft + (availableWidth - actualWidth) / 2;
                    bottom = marginBottom;
                    right = left + actualWidth;
                    top = bottom - actualHeight;
                    break;
                default:
                    left = marginLeft + (availableWidth - actualWidth) / 2;
                    top = marginTop + (availableHeight - actualHeight) / 2;
                    right = left + actualWidth;
                    bottom = top + actualHeight;
                    break;
            }
            top += cameraParams.surfaceOffsetY;
            bottom += cameraParams.surfaceOffsetY;
            // The offset may push the rectangle past a margin; it is then slid back, keeping its
            // height. For example, top 100 with an offset of -150 gives -50, so with a top margin
            // of 0 both edges move down by 50.
            if (top < marginTop) {
                int diff = marginTop - top;
                top = marginTop;
                bottom += diff;
            } else if (bottom > marginBottom) {
                int diff = marginBottom - bottom;
                bottom = marginBottom;
                top += diff;
            }
            displayArea.set(left, top, right, bottom);
            // The cover and the callback are touched only when the area really changes, so
            // repeated size changes with the same result cause no relayout.
            final boolean sizeChanged = !this.displayArea.equals(displayArea);
            if (sizeChanged) {
                // The old area is saved into surfaceRect before being overwritten, so the callback
                // receives both the new and the previous display area.
                this.surfaceRect.set(this.displayArea);
                this.displayArea.set(displayArea);
                previewCover.updateTargetRect(this.displayArea.left,
                        this.displayArea.top,
                        this.displayArea.right,
                        this.displayArea.bottom);
                previewCover.requestLayout();
                this.callback.onDisplayAreaChanged(this, this.displayArea, this.surfaceRect);
            }
        }
    }

    @Override
    public void onCancel(PointF target, MotionEvent event) {
        // A cancel reaches the callback twice: as onCancel with the target point, and as
        // onTouchCancel.
        this.callback.onCancel(target, event);
        this.callback.onTouchCancel(event);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setPreviewView(View previewView, ViewGroup.LayoutParams params) {
        this.previewView = previewView;
        addView(previewView, 0, params);
    }

    public boolean containsPoint(float x, float y) {
        // The coordinates are truncated to ints, and Rect.contains treats the right and bottom
        // edges as outside.
        return this.displayArea.contains((int) x, (int) y);
    }

    @Override
    public boolean onPointerDown(MotionEvent event) {
        return this.callback.onPointerDown(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e1, MotionEvent e2) {
        return this.callback.onSingleTapUp(e1, e2);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return callback.onScroll(e1, e2, dx, dy);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e1, MotionEvent e2, MotionEvent e3) {
        return this.callback.onDoubleTap(e1, e2, e3);
    }

    @Override
    public boolean onScaleBegin(CameraGestureDetector detector) {
        return this.callback.onScaleBegin(detector);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // A show-press is forwarded only as a touch cancel, not as a press.
        this.callback.onTouchCancel(e);
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e1, MotionEvent e2) {
        int x = (int) e1.getX();
        int y = (int) e1.getY();
        // Whether the tap hit the display area is judged from the first event's position.
        this.callback.onSingleTapConfirmed(e1, e2, this.displayArea.contains(x, y));
    }

    /**
     * Runs the same computation as updatePreviewRect without storing anything, and reports whether
     * that call would move the preview. Both copies must change together, or this answer will no
     * longer match what updatePreviewRect does.
     */
    public boolean isPreviewRectChanged() {
        Rect newPreviewRect = new Rect();
        int actualWidth = 0, actualHeight = 0;
        if (this.previewSize != null) {
            actualWidth = this.previewSize.width;
            actualHeight = this.previewSize.height;
        } else if (isInEditMode()) {
            actualWidth = 1080;
            actualHeight = 1920;
        }
        // The smaller of the two ratios is used, so the preview is scaled until it covers the
        // display area in both directions and the excess is cropped. For a 1000x1000 area and a
        // 1200x1600 preview, the scale is 1.2 and the scaled size is 1000x1333.
        final float widthRatio = (float) actualWidth / this.displayArea.width();
        final float heightRatio = (float) actualHeight / this.displayArea.height();
        final float scale = Math.min(widthRatio, heightRatio);
        final int scaledWidth = (int) (actualWidth / scale + 0.5f);
        final int scaledHeight = (int) (actualHeight / scale + 0.5f);
        final int displayLeft = this.displayArea.left;
        final int displayTop = this.displayArea.top;
        final int scaledBottom = displayTop + scaledHeight;
        final int leftOffset = (scaledWidth - this.displayArea.width()) / 2;
        int resultLeft = displayLeft - leftOffset;
        int resultRight = displayLeft + scaledWidth - leftOffset;
        int offsetTop;
        // previewAlign 1 aligns the preview's top with the area's top, 2 its bottom, and anything
        // else centres it. Centred, the example gets offsetTop (1333 - 1000) / 2 = 166, so it
        // spans -166 to 1167.
        switch (this.previewParams.previewAlign) {
            case 1:
                offsetTop = 0;
                break;
            case 2:
                offsetTop = scaledHeight - this.displayArea.height();
                break;
            default:
                offsetTop = (scaledHeight - this.displayArea.height()) / 2;
        }
        int resultTop = displayTop - offsetTop + this.previewParams.previewOffsetY;
        int resultBottom = scaledBottom - offsetTop + this.previewParams.previewOffsetY;
        // After the offset is applied, a gap at the top or bottom of the display area is closed by
        // sliding the preview back while keeping its height. A top landing at 30 inside an area
        // starting at 0 moves the whole rectangle up by 30.
        if (resultTop > this.displayArea.top) {
            int distance = resultTop - this.displayArea.top;
            resultTop = this.displayArea.top;
            resultBottom = resultBottom - distance;
        } else if (resultBottom < this.displayArea.bottom) {
            int distance = resultBottom - this.displayArea.bottom;
            resultTop = resultTop - distance;
            resultBottom = this.displayArea.bottom;
        }
        newPreviewRect.set(resultLeft, resultTop, resultRight, resultBottom);
        return !previewRect.equals(newPreviewRect);
    }

    @Override
    public boolean onDrag(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return this.callback.onDrag(e1, e2, dx, dy);
    }

    @Override
    public boolean onScale(CameraGestureDetector detector) {
        return this.callback.onScale(detector);
    }

    /**
     * Needs a non-empty display area and non-null preview params. Without a preview size the
     * dimensions stay 0, outside edit mode, so the ratios and the resulting rectangle are
     * zero-sized.
     */
    public void updatePreviewRect() {
        if (previewView == null) {
            return;
        }
        Rect newPreviewRect = new Rect();
        int actualWidth = 0, actualHeight = 0;
        if (this.previewSize != null) {
            actualWidth = this.previewSize.width;
            actualHeight = this.previewSize.height;
        } else if (isInEditMode()) {
            actualWidth = 1080;
            actualHeight = 1920;
        }
        final float widthRatio = (float) actualWidth / this.displayArea.width();
        final float heightRatio = (float) actualHeight / this.displayArea.height();
        final float scale = Math.min(widthRatio, heightRatio);
        final int scaledWidth = (int) (actualWidth / scale + 0.5f);
        final int scaledHeight = (int) (actualHeight / scale + 0.5f);
        final int displayLeft = this.displayArea.left;
        final int displayTop = this.displayArea.top;
        final int scaledBottom = displayTop + scaledHeight;
        final int leftOffset = (scaledWidth - this.displayArea.width()) / 2;
        int resultLeft = displayLeft - leftOffset;
        int resultRight = displayLeft + scaledWidth - leftOffset;
        int offsetTop;
        switch (this.previewParams.previewAlign) {
            case 1:
                offsetTop = 0;
                break;
            case 2:
                offsetTop = scaledHeight - this.displayArea.height();
                break;
            default:
                offsetTop = (scaledHeight - this.displayArea.height()) / 2;
        }
        int resultTop = displayTop - offsetTop + this.previewParams.previewOffsetY;
        int resultBottom = scaledBottom - offsetTop + this.previewParams.previewOffsetY;
        if (resultTop > this.displayArea.top) {
            int distance = resultTop - this.displayArea.top;
            resultTop = this.displayArea.top;
            resultBottom = resultBottom - distance;
        } else if (resultBottom < this.displayArea.bottom) {
            int distance = resultBottom - this.displayArea.bottom;
            resultTop = resultTop - distance;
            resultBottom = this.displayArea.bottom;
        }
        newPreviewRect.set(resultLeft, resultTop, resultRight, resultBottom);
        if (!previewRect.equals(newPreviewRect)) {
            // The area is copied so the callback gets a snapshot that later display-area updates
            // will not change.
            Rect displayAreaCopy = new Rect(this.displayArea);
            previewRect.set(newPreviewRect);
            if (previewView != null) {
                previewView.requestLayout();
            }
            callback.onPreviewRectChanged(this, previewRect, displayAreaCopy);
        }
    }

    @Override
    public void onScaleEnd(CameraGestureDetector detector) {
        this.callback.onScaleEnd(detector);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return this.callback.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return callback.onFling(e1, e2, velocityX, velocityY);
    }

    public void showPreviewCover() {
        if (previewCover != null) {
            previewCover.showCover();
        }
    }

    @Override
    public boolean onUp(MotionEvent e) {
        // Every lift of the finger is first reported as a touch cancel, then as onUp.
        this.callback.onTouchCancel(e);
        return this.callback.onUp(e);
    }

    @Override
    public boolean onScrollRight(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return this.callback.onScrollRight(e1, e2, dx, dy);
    }

    public void hidePreviewCover() {
        if (previewCover != null) {
            previewCover.hideCover();
        }
    }

    @Override
    public boolean onGestureStart(MotionEvent event) {
        return this.callback.onGestureStart(event);
    }

    @Override
    public boolean onScrollUp(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return this.callback.onScrollUp(e1, e2, dx, dy);
    }

    public boolean isFpsEnabled() {
        return this.fpsEnabled;
    }

    @Override
    public boolean onPointerUp(MotionEvent e) {
        return this.callback.onPointerUp(e);
    }

    @Override
    public boolean onScrollLeft(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return this.callback.onScrollLeft(e1, e2, dx, dy);
    }

    @Override
    public boolean shouldHandleLongPress(MotionEvent event) {
        return this.callback.shouldHandleLongPress(event);
    }

    @Override
    public boolean onScrollDown(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return this.callback.onScrollDown(e1, e2, dx, dy);
    }

    public Rect getDisplayArea() {
        // Returns the live field, not a copy; changing it changes what containsPoint, layout and
        // drawing use.
        return displayArea;
    }

    public Point getDisplayAreaCenter() {
        return new Point(displayArea.centerX(), displayArea.centerY());
    }

    public int getDisplayAreaHeight() {
        return displayArea.height();
    }

    public int getDisplayAreaWidth() {
        return displayArea.width();
    }

    /**
     * Gives the display area as fractions of the preview rectangle, for example to crop the camera
     * frame to what is visible. If the preview does not fully contain the area, the whole frame, 0
     * to 1, is returned.
     */
    public RectF getDisplayRectOnSurface() {
        float lX, rX, tY, bY;
        lX = tY = 0;
        rX = bY = 1;
        if (previewRect.contains(displayArea)) {
            final float pWidth = previewRect.width();
            final float pHeight = previewRect.height();
            final float dWidth = displayArea.width();
            final float dHeight = displayArea.height();
            final float dLeft = displayArea.left - previewRect.left;
            final float dTop = displayArea.top - previewRect.top;
            final float dRight = dLeft + dWidth;
            final float dBottom = dTop + dHeight;
            // Equal sizes are mapped straight to 0 and 1 rather than divided. In the earlier
            // example the vertical range is 166 / 1333 ≈ 0.125 to 1166 / 1333 ≈ 0.875.
            if (dWidth == pWidth) {
                lX = 0;
                rX = 1;
            } else {
                lX = dLeft / pWidth;
                rX = dRight / pWidth;

            }
            if (dHeight == pHeight) {
                tY = 0;
                bY = 1;
            } else {
                tY = dTop / pHeight;
                bY = dBottom / pHeight;
            }
        }
        displayRectF.set(lX, tY, rX, bY);
        return displayRectF;
    }

    public int getMarginBottomOfDisplayArea() {
        // Distance from the bottom of the display area to the bottom of this view.
        return getHeight() - displayArea.bottom;
    }

    public int getMarginTopOfDisplayArea() {
        return displayArea.top;
    }

    public View getPreviewView() {
        return previewView;
    }

    @Override
    public boolean onGestureEnd(MotionEvent event) {
        return this.callback.onGestureEnd(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode() && previewCover == null) {
            // The cover is created on the first attach and stays a child when the layout is
            // attached again. It is added after the preview view, so it draws on top of it, and
            // previewCoverEnabled is read only at its construction.
            previewCover = new PreviewCover(getContext(),
                    coverColor,
                    fpsColor,
                    coverBackgroundColor,
                    coverIconRes,
                    coverIconWidth,
                    coverIconHeight,
                    coverAnimInterpolatorRes,
                    coverAnimDuration);
            ViewGroup.LayoutParams params = generateDefaultLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            addView(previewCover, params);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            paint.setStyle(Paint.Style.FILL);
            // 0xaaaaaa as an int has a zero alpha byte, so the alpha is set to 255 afterwards to
            // make the fill visible.
            paint.setColor(0xaaaaaa);
            paint.setAlpha(255);
            canvas.drawRect(displayArea, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The preview view is placed only once a preview rectangle exists; until then it keeps
        // whatever bounds it had. Every other child, including the cover, fills the whole view.
        if (previewView != null && !isInEditMode() && !previewRect.isEmpty()) {
            previewView.layout(previewRect.left, previewRect.top, previewRect.right, previewRect.bottom);
        }
        for (int i = 0, size = getChildCount(); i < size; i++) {
            View child = getChildAt(i);
            if (child == previewView) {
                continue;
            }
            child.layout(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored: the given sizes become this view's size, and every child is
        // measured to exactly that size.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0, size = getChildCount(); i < size; i++) {
            getChildAt(i)
                    .measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both rectangles reset to the new full size; updateBounds then overwrites viewRect with
        // the same value and layoutRect with the old size.
        this.surfaceRect.set(0, 0, w, h);
        this.viewRect.set(0, 0, w, h);
        updateBounds(w, h, oldw, oldh);
        int shortEdge = Math.min(w, h);
        int longEdge = Math.max(w, h);
        // FULL_SCREEN is a shared constant, so setting its sides here affects every user of that
        // ratio. It is done before updateDisplayArea so that call sees the new size.
        CameraImpl.AspectRatio.FULL_SCREEN.setShortSide(shortEdge);
        CameraImpl.AspectRatio.FULL_SCREEN.setLongSide(longEdge);
        updateDisplayArea();
        // The preview rectangle is recomputed on resize only while the camera is marked opened,
        // because it needs preview params and, normally, a preview size.
        if (cameraOpened) {
            updatePreviewRect();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, since |= does not short-circuit, and the callback's
        // onTouch runs even when a detector already consumed the event. The event counts as
        // handled if any of them returns true.
        boolean r = gestureDetector.onTouchEvent(event);
        r |= extraGestureDetector != null && extraGestureDetector.onTouchEvent(event);
        return this.callback.onTouch(event) | r;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Any SurfaceView or TextureView added, including one inflated from XML, becomes the
        // preview view; a later one replaces an earlier one.
        if (child instanceof SurfaceView || child instanceof TextureView) {
            this.previewView = child;
        }
    }

    /**
     * @see PreviewCover#setAnimationEnabled(boolean)
     */
    public void setAnimEnabled(boolean enable) {
        if (previewCover != null) {
            previewCover.setAnimationEnabled(enable);
        }
    }

    /**
     * Controls only whether onSizeChanged also recomputes the preview rectangle.
     */
    public void setCameraOpened(boolean opened) {
        this.cameraOpened = opened;
    }

    public void setExtraGestureDetector(CameraGestureDetector extraGestureDetector) {
        this.extraGestureDetector = extraGestureDetector;
    }

    /**
     * Ignored while FPS display is off. postInvalidate may be called from a non-UI thread, so the
     * cover redraws its text on the UI thread.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setFps(long renderFps) {
        if (!fpsEnabled) {
            return;
        }
        this.renderFps = renderFps;
        if (this.previewCover != null) {
            previewCover.postInvalidate();
        }
    }

    public void setFpsEnabled(boolean fpsEnabled) {
        this.fpsEnabled = fpsEnabled;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setInputFps(long cameraFps) {
        if (!fpsEnabled) {
            return;
        }
        this.cameraFps = cameraFps;
        if (this.previewCover != null) {
            previewCover.postInvalidate();
        }
    }

    /**
     * Read when the cover is built, for its initial background and icon visibility, and by each
     * showCover call; hideCover and animations do not check it.
     */
    public void setPreviewCoverEnabled(boolean enabled) {
        this.previewCoverEnabled = enabled;
    }

    public void setPreviewLayoutCallback(CameraPreviewLayout.PreviewLayoutCallback callback) {
        this.callback = callback;
    }

    public void setPreviewParams(CameraImpl.PreviewParams previewParams) {
        this.previewParams = previewParams;
    }

    public void setPreviewSize(CameraImpl.Size previewSize) {
        this.previewSize = previewSize;
    }

    public interface PreviewLayoutCallback {

        boolean onPointerDown(MotionEvent event);

        boolean onDown(MotionEvent event);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy);

        boolean onScrollRight(MotionEvent e1, MotionEvent e2, float dx, float dy);

        boolean onFling(MotionEvent oldEvent, MotionEvent newEvent, float velocityX, float velocityY);

        boolean onDrag(MotionEvent e1, MotionEvent e2, float dx, float dy);

        boolean onSingleTapUp(MotionEvent e1, MotionEvent e2);

        boolean onDoubleTap(MotionEvent e1, MotionEvent e2, MotionEvent e3);

        boolean onPointerUp(MotionEvent event);

        boolean onUp(MotionEvent event);

        boolean onGestureEnd(MotionEvent event);

        boolean onTouch(MotionEvent event);

        boolean shouldHandleLongPress(MotionEvent event);

        boolean onScrollDown(MotionEvent event1, MotionEvent event2, float dx, float dy);

        boolean onGestureStart(MotionEvent event);

        boolean onScrollUp(MotionEvent event1, MotionEvent event2, float dx, float dy);

        boolean onScaleBegin(CameraGestureDetector detector);

        boolean onScale(CameraGestureDetector detector);

        boolean onScrollLeft(MotionEvent e1, MotionEvent e2, float dx, float dy);

        void onTouchCancel(MotionEvent event);

        void onDisplayAreaChanged(CameraPreviewLayout previewLayout, Rect displayArea, Rect oldDisplayArea);

        void onSingleTapConfirmed(MotionEvent event, MotionEvent event1, boolean inArea);

        void onPreviewRectChanged(CameraPreviewLayout previewLayout, Rect previewRect, Rect displayArea);

        void onLayoutChanged(CameraPreviewLayout previewLayout, Rect newViewRect, Rect oldViewRect);

        void onCancel(PointF touchPoint, MotionEvent event);

        void onScaleEnd(CameraGestureDetector detector);
    }

        /**
         * A full-size overlay whose background fills the whole view while shown. On top, it paints
         * coverColor on the four strips outside animRect, and inside that rectangle the icon and
         * optional FPS text. animRect moves from startRect to boundsRect, either at once or
         * through the animator. Clearing the background while leaving the strips lets the preview
         * show through the hole.
         */
        private class PreviewCover extends View implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

            private final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            private Rect boundsRect = new Rect();
            private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private int fpsColor;
            private int coverColor, iconWidth, iconHeight;
            private boolean coverVisible, hideOnAnimEnd;
            private int animDuration;
            private int backgroundColor;
            private Drawable icon;
            /**
             * startRect is where the current move began, boundsRect the target display area, and
             * animRect the rectangle drawn at this moment.
             */
            private Rect startRect;
            private Rect animRect;

            public PreviewCover(Context context,
                                int coverColor,
                                int fpsColor,
                                int backgroundColor,
                                int iconId,
                                int iconWidth,
                                int iconHeight,
                                int interpolatorId,
                                int animDuration) {
                super(context, null);
                // Drawing stays off until updateTargetRect supplies the first area, so until then
                // only the background colour is shown.
                setWillNotDraw(true);
                this.startRect = new Rect();
                this.animRect = new Rect();
                this.fpsColor = fpsColor;
                this.coverColor = coverColor;
                this.animDuration = animDuration;
                this.backgroundColor = backgroundColor;
                setBackgroundColor(!previewCoverEnabled ? Color.TRANSPARENT : backgroundColor);
                Interpolator interpolator = AnimationUtils.loadInterpolator(context, interpolatorId);
                if (interpolator != null) {
                    animator.setInterpolator(interpolator);
                }
                // The duration starts at 0, which updateTargetRect treats as "move without
                // animating", until setAnimationEnabled turns animation on.
                animator.setDuration(0);
                animator.addListener(this);
                animator.addUpdateListener(this);
                this.iconWidth = iconWidth;
                this.iconHeight = iconHeight;
                try {
                    //noinspection deprecation
                    icon = getResources().getDrawable(iconId);
                    if (icon != null) {
                        icon.setVisible(previewCoverEnabled, false);
                    }
                } catch (Resources.NotFoundException ignored) {
                    // maybe an invalid resource id
                }
            }

            /**
             * Records the cover as visible even when the cover is disabled, so a later animation
             * does not hide it at the end.
             */
            private void showCover() {
                logger.log("showPreviewCover", Logger.LogLevel.DEBUG);
                hideOnAnimEnd = false;
                coverVisible = true;
                if (previewCoverEnabled) {
                    setBackgroundColor(backgroundColor);
                    if (icon != null) {
                        icon.setVisible(true, false);
                    }
                    invalidate();
                }
            }

            /**
             * With duration 0 all three rectangles jump to the target and the icon is centred on
             * it. Otherwise the animator runs from startRect, and onAnimationUpdate moves animRect
             * and the icon.
             */
            private void updateTargetRect(int l, int t, int r, int b) {
                setWillNotDraw(false);
                boundsRect.set(l, t, r, b);
                if (animator.getDuration() == 0) {
                    animRect.set(boundsRect);
                    startRect.set(boundsRect);
                    if (this.icon != null) {
                        int cX = animRect.centerX();
                        int cY = animRect.centerY();
                        int w = iconWidth != 0 ? iconWidth : this.icon.getIntrinsicWidth();
                        int h = iconHeight != 0 ? iconHeight : this.icon.getIntrinsicHeight();
                        // Half-sizes use integer division, so odd sizes lose a pixel: a width of
                        // 101 gives bounds from cX - 50 to cX + 50, 100 pixels wide.
                        this.icon.setBounds(cX - w / 2, cY - h / 2, cX + w / 2, cY + h / 2);
                    }
                } else {
                    animator.start();
                }
            }

            /**
             * If true the cover animates to a new display area, otherwise it moves there directly.
             */
            private void setAnimationEnabled(boolean use) {
                animator.setDuration(use ? animDuration : 0);
            }

            private void hideCover() {
                // While an animation runs, hiding is deferred; onAnimationEnd clears the
                // background and icon when hideOnAnimEnd is set.
                if (!animator.isRunning()) {
                    logger.log("hidePreviewCover", Logger.LogLevel.DEBUG);
                    setBackgroundColor(Color.TRANSPARENT);
                    if (icon != null) {
                        icon.setVisible(false, false);
                    }
                    coverVisible = false;
                    invalidate();
                } else {
                    logger.log("Hide preview cover on anim end.",
                            Logger.LogLevel.DEBUG);
                    hideOnAnimEnd = true;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The move is settled at the target, so the next animation starts from this area.
                startRect.set(boundsRect);
                animRect.set(boundsRect);
                if (icon != null && hideOnAnimEnd) {
                    icon.setVisible(false, false);
                }
                if (hideOnAnimEnd) {
                    setBackgroundColor(Color.TRANSPARENT);
                }
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {
                // The cover is shown for the length of any animation. If it was hidden beforehand,
                // hideOnAnimEnd hides it again at the end.
                if (icon != null) {
                    icon.setVisible(true, false);
                }
                setBackgroundColor(backgroundColor);
                invalidate();
                if (!coverVisible) {
                    hideOnAnimEnd = true;
                }
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each edge moves linearly, after the interpolator, from its start to its target.
                // A left edge going from 0 to 100 is at 25 when the animated value is 0.25.
                float value = (float) animation.getAnimatedValue();
                int diffLeft = boundsRect.left - startRect.left;
                int diffRight = boundsRect.right - startRect.right;
                int diffTop = boundsRect.top - startRect.top;
                int diffBottom = boundsRect.bottom - startRect.bottom;
                animRect.left = (int) (startRect.left + diffLeft * value);
                animRect.right = (int) (startRect.right + diffRight * value);
                animRect.top = (int) (startRect.top + diffTop * value);
                animRect.bottom = (int) (startRect.bottom + diffBottom * value);
                if (this.icon != null) {
                    // The animated value from 0 to 1 is spread over drawable levels 0 to 10000, so
                    // a level-aware icon can follow the animation's progress.
                    this.icon.setLevel((int) (value * 10000));
                    int cX = animRect.centerX();
                    int cY = animRect.centerY();
                    int w = iconWidth != 0 ? iconWidth : this.icon.getIntrinsicWidth();
                    int h = iconHeight != 0 ? iconHeight : this.icon.getIntrinsicHeight();
                    this.icon.setBounds(cX - w / 2, cY - h / 2, cX + w / 2, cY + h / 2);
                }
                invalidate();
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                this.paint.setColor(coverColor);
                int canvasWidth = getWidth();
                int canvasHeight = getHeight();
                // The icon is drawn before the strips, so any part of it outside animRect is
                // painted over by the cover colour. The four strips overlap at the corners.
                if (icon != null && icon.isVisible()) {
                    icon.draw(canvas);
                }
                canvas.drawRect(0, 0, canvasWidth, animRect.top, this.paint);
                canvas.drawRect(0, animRect.bottom, canvasWidth, canvasHeight, this.paint);
                canvas.drawRect(0, 0, animRect.left, canvasHeight, this.paint);
                canvas.drawRect(animRect.right, 0, canvasWidth, canvasHeight, this.paint);
                if (fpsEnabled) {
                    this.paint.setColor(fpsColor);
                    this.paint.setTextSize(35);
                    // Text size 35 pixels, with the lines placed 35 and 70 pixels below the top of
                    // the visible rectangle.
                    canvas.drawText("Camera FPS: " + cameraFps, animRect.left, animRect.top + 35, this.paint);
                    canvas.drawText("Render FPS: " + renderFps, animRect.left, animRect.top + 70, this.paint);
                }
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Any size change resets the duration to 0, so animation must be enabled again
                // afterwards. The empty rectangles start as the full view, so the first move comes
                // from the whole view.
                animator.setDuration(0);
                if (startRect.isEmpty()) {
                    startRect.set(0, 0, w, h);
                }
                if (animRect.isEmpty()) {
                    animRect.set(0, 0, w, h);
                }
            }
        }

}
