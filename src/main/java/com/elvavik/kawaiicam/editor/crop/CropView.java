/*
 * Draws a crop frame over an image that is fitted inside this view, and lets the user move,
 * pinch-resize and handle-drag the frame within the image bounds. setImageSize stores the image
 * size in image pixels, and onSizeChanged then builds transformMatrix, which maps image
 * coordinates into the view with padding. The same pass sets maxClipRectF as the image's on-screen
 * rectangle and starts a centred square frame. Touches on the frame body go to onTouchEvent, while
 * touches on the eight handle children go to onTouch; both change cutViewRect and re-place the
 * handles through layoutHandles. onDraw dims the area outside the frame and draws a border and a
 * thirds grid, and setAspectRatio animates the frame to a new ratio; getRealRect maps the frame
 * back to image pixels.
 */
package com.elvavik.kawaiicam.editor.crop;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elvavik.kawaiicam.R;
import com.elvavik.library.common.ScreenUtils;

/**
 * ViewGroup whose only children are the eight handle ImageViews inflated in the constructor; it
 * registers itself as their OnTouchListener, so handle drags arrive in onTouch while drags and
 * pinches on the frame body arrive in onTouchEvent. Handle indices follow layoutHandles: 0–3 are
 * the corners clockwise from top-left, and 4–7 are the top, right, bottom and left edge midpoints.
 */
public class CropView extends ViewGroup implements View.OnTouchListener {
    // 裁剪框 中间 四个角 的八个handler
    private ImageView[] handles;

    // 四个角的handler的形状
    private Drawable cornerDrawable = null;

    // 中间横向 handler的形状
    private Drawable horizontalDrawable = null;

    // 中间纵向 handler的形状
    private Drawable verticalDrawable = null;

    // 按下的点
    private PointF touchDownPoint;

    // 是否移动了
    private boolean hasMoved;

    // 这个View的宽高
    private int viewWidth;
    /**
     * Set in onSizeChanged and used only as the target box, minus padding on every side, that the
     * image is fitted into.
     */
    private int viewHeight;

    // 用来变换
    private Matrix transformMatrix;

    // 裁剪框的边框
    private Paint borderPaint;

    // 网格
    private Paint gridPaint;

    // 黑色阴影
    private Paint maskPaint;

    // 阴影path
    private Path maskPath;

    // 动画的
    private RectF animRect;

    // 要裁剪的Image
    private Rect clipImageRect = null;

    // 裁剪框 的 区域
    private RectF cutViewRect;

    // 最大的裁剪区域
    private RectF maxClipRectF;

    // 是否拖动裁剪框
    private boolean isDragging = false;

    // 上一次点击的点
    private PointF lastTouchPoint = null;

    //宽高比
    private float aspectX = 0;
    /**
     * With both aspect values at 0 the frame resizes freely; with both non-zero, corner drags keep
     * width:height equal to aspectX:aspectY.
     */
    private float aspectY = 0;

    // 是否是自由状态
    private boolean isFreeMode = true;

    // 保存按下时 的 距离
    private double startDistance = 0;
    // 保存当前的距离
    private double currentDistance = 0;

    /**
     * Pinch sensitivity per pixel of finger-distance change; fingers 100 px further apart than at
     * the second touch give a multiple of 1 + 100 × 0.002 = 1.2.
     */
    private double scaleStep = 0.002f;

    // 保存缩放之前的 cutViewRect
    private RectF rectBeforeScale = new RectF();

    // 边框之间的间距
    private int padding = 0;

    // 几种模式：0 无、1 拖动、2 缩放、3 禁止触摸
    private int mode = 0;

    // 当前的手指Id
    private int activePointerId = -1;

    // 是否按比例裁剪
    private boolean keepRatio = true;

    // 动画参数
    private RectF animStartRect = new RectF(), animEndRect = new RectF();

    /**
     * Milliseconds the ratio animation lasts; computeAnimStep overwrites it with 200, 300, 400 or
     * 600 depending on how much the size changes.
     */
    private long animDuration = 300;
    /**
     * While true, onDraw interpolates the frame from animStartRect to animEndRect and
     * re-invalidates every frame.
     */
    private boolean isAnimating;
    /**
     * Wall-clock start of the animation in milliseconds, compared against System.currentTimeMillis
     * in onDraw; -1 when no animation runs.
     */
    private long animStartTime = -1;
    /**
     * Per-millisecond change of left, right, top and bottom, in that order (not the RectF field
     * order).
     */
    private float[] animStep;

    /**
     * 计算两点之间的距离
     *
     * @param one 第一个点
     * @param two 第二个点
     * @return 两点之间的距离
     */
    private double distance(PointF one, PointF two) {
        float x = one.x - two.x;
        float y = one.y - two.y;
        // Plain Euclidean distance; used both for the 10 px slop before a drag starts and for the
        // pinch finger spread.
        return Math.sqrt(x * x + y * y);
    }

    /**
     * 根据给定的比率 和要裁剪的区域 返回一个适合范围的区域
     *
     * @param ratioX     要设置 横向比例
     * @param ratioY     纵向
     * @param targetRect 裁剪区域
     * @return 适应裁剪区域的 设置比例区域
     */
    private Rect fitRatioRect(Rect targetRect, float ratioX, float ratioY) {
        // Returns the largest rectangle of ratio ratioX:ratioY that fits inside targetRect, placed
        // at the origin; only the size matters to callers, who re-centre it.
        float ratio = ratioX / ratioY;
        float targetRatio = (float) targetRect.width() / targetRect.height();

        int width = targetRect.width();
        int height = targetRect.height();


        // A target that is narrower than the wanted ratio keeps its width and shrinks height;
        // otherwise it keeps height and shrinks width. For a 1000×500 target and 1:1, targetRatio
        // 2 is not below 1, so width = 500 × 1 gives 500×500. For 400×800 and 1:1, 0.5 < 1 gives
        // height = 400, so 400×400.
        if (targetRatio < ratio) {
            height = (int) (width / ratio);
        } else {
            width = (int) (height * ratio);
        }

        return new Rect(0, 0, width, height);
    }

    /**
     * 根据Matrix 和 矩形 求出来映射的点
     *
     * @param matrix 映射矩阵
     * @param rect   要映射的矩形
     */
    private RectF mapRectF(Matrix matrix, RectF rect) {
        float[] values = new float[9];
        matrix.getValues(values);
        float a = values[Matrix.MSCALE_X];
        float b = values[Matrix.MSKEW_X];
        float c = values[Matrix.MTRANS_X];
        float d = values[Matrix.MSKEW_Y];
        float e = values[Matrix.MSCALE_Y];
        float f = values[Matrix.MTRANS_Y];

        // The matrix given here is the inverse of one built by setRectToRect, so its skew entries
        // are zero and each coordinate reduces to scale × value + translate. With a forward scale
        // 0.5 and offset 20, the inverse has scale 2 and offset -40, so a view left of 120 maps to
        // image x 200.
        float x1 = a * rect.left + b * rect.left + c * 1;
        float y1 = d * rect.top + e * rect.top + f * 1;
        float x2 = a * rect.right + b * rect.right + c * 1;
        float y2 = d * rect.bottom + e * rect.bottom + f * 1;

        return new RectF(x1, y1, x2, y2);
    }


    /**
     * 计算扩大或者缩小后的区域
     */
    private void scaleCutRect(double multiple) {
        RectF newRect = new RectF();
        double realMulti = multiple;
        // Growing is capped so the frame, scaled about its centre, stays inside maxClipRectF. The
        // limit is the nearest image edge on each axis divided by the current half-size. A centre
        // at x 300 in a 0–500 range gives minRadiusX 200; with a half-width of 100, x allows at
        // most 2×.
        if (multiple > 1) {
            float minRadiusX, minRadiusY;
            float radiusX, radiusY;
            // 当前的中心点
            float centerX = rectBeforeScale.centerX();
            float centerY = rectBeforeScale.centerY();
            // 最大放大倍数  为 距离四条边距离最小的一个值
            minRadiusX = Math.min(centerX - maxClipRectF.left, maxClipRectF.right - centerX);
            minRadiusY = Math.min(centerY - maxClipRectF.top, maxClipRectF.bottom - centerY);
            radiusX = rectBeforeScale.width() / 2;
            radiusY = rectBeforeScale.height() / 2;

            double maxMulti = Math.min(minRadiusX / radiusX, minRadiusY / radiusY);
            if (multiple > maxMulti) realMulti = maxMulti;
        }
        else {
            // Shrinking is floored at twice the corner drawable size. When either side would fall
            // below the floor, the multiple is chosen so one side lands exactly on it. With 40×40
            // corners (floor 80×80), a 200×100 frame and multiple 0.5 give height 50 < 80. The
            // ratio 2 is not below 1, so realMulti = 80/100 = 0.8 and the frame becomes 160×80.
            float minWidth = cornerDrawable.getIntrinsicWidth() * 2;
            float minHeight = cornerDrawable.getIntrinsicHeight() * 2;
            double realWidth = rectBeforeScale.width() * multiple;
            double realHeight = rectBeforeScale.height() * multiple;
            if (realWidth < minWidth || realHeight < minHeight) {
                if (rectBeforeScale.width() / rectBeforeScale.height() < minWidth / minHeight) {
                    realMulti = minWidth / rectBeforeScale.width();
                } else {
                    realMulti = minHeight / rectBeforeScale.height();
                }
            }
        }

        // Scaling always starts from rectBeforeScale, the snapshot taken when the second finger
        // went down. Each move therefore recomputes from that snapshot rather than compounding,
        // and the centre stays fixed.
        float radiateX = (float) ((rectBeforeScale.width() * realMulti) / 2);
        float radiateY = (float) ((rectBeforeScale.height() * realMulti) / 2);

        newRect.left = rectBeforeScale.centerX();
        newRect.top = rectBeforeScale.centerY();

        newRect.right = newRect.left;
        newRect.bottom = newRect.top;

        newRect.inset(-radiateX, -radiateY);

        // Handles are re-placed only when the rectangle actually changed, which avoids a layout
        // call on every identical move event.
        if (!cutViewRect.equals(newRect)) {
            cutViewRect.set(newRect);
            layoutHandles(cutViewRect);
        }


    }

    /**
     * 设置 当前 的 宽高比例
     *
     * @param aspectX 宽的比例
     * @param aspectY 高的比例
     */
    private void setRatio(float aspectX, float aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    /**
     * 设置handler的资源
     *
     * @param cornerResource     角落的资源
     * @param horizontalResource 水平的资源
     * @param verticalResource   垂直的资源
     */
    private void setHandleDrawables(int cornerResource, int horizontalResource, int verticalResource) {
        // Loads the three resources and passes them to setDrawables, which also sizes each
        // drawable to its intrinsic bounds.
        setDrawables(getResources().getDrawable(cornerResource), getResources().getDrawable(horizontalResource), getResources().getDrawable(verticalResource));
    }

    /**
     * 布局裁剪框
     *
     * @param cutRect 当前的裁剪框区域大小
     */
    private void layoutHandles(RectF cutRect) {
        // points holds x,y pairs: the four corners clockwise from top-left, then the midpoints of
        // the top, right, bottom and left edges. This order matches the handles array index for
        // index.
        int index = 0;

        Rect r = new Rect();

        // 获取当前的裁剪区域的位置
        float[] points = new float[16];
        // 当前裁剪框的位置参数
        points[0] = cutRect.left;
        points[1] = cutRect.top;
        points[2] = cutRect.right;
        points[3] = cutRect.top;
        points[4] = cutRect.right;
        points[5] = cutRect.bottom;
        points[6] = cutRect.left;
        points[7] = cutRect.bottom;
        // 自由比例时 显示八个handler
        if (isFreeMode) {
            // Edge midpoints are needed only in free mode, because the edge handles are hidden
            // when a ratio is enforced.
            points[8] = (cutRect.right - cutRect.left) / 2 + cutRect.left;
            points[9] = cutRect.top;
            points[10] = cutRect.right;
            points[11] = (cutRect.bottom - cutRect.top) / 2 + cutRect.top;
            points[12] = (cutRect.right - cutRect.left) / 2 + cutRect.left;
            points[13] = cutRect.bottom;
            points[14] = cutRect.left;
            points[15] = (cutRect.bottom - cutRect.top) / 2 + cutRect.top;

            // Every handle, edge ones included, gets a box sized by the corner drawable and
            // centred on its point. With a 48×48 corner, startW and startH are 24, so point (100,
            // 50) gives the box 76,26 to 124,74.
            int startW = cornerDrawable.getIntrinsicWidth();
            int startH = cornerDrawable.getIntrinsicHeight();
            startW = startW >> 1;
            startH = startH >> 1;

            for (int i = 0; i < points.length; i += 2) {
                // Stops once all eight handles are placed, so the points array can never index
                // past handles.
                if (index == handles.length) {
                    break;
                }
                r.left = (int) points[i + 0];
                r.top = (int) points[i + 1];
                r.right = r.left;
                r.bottom = r.top;

                r.inset(-startW, -startH);
                handles[index++].layout(r.left, r.top, r.right, r.bottom);
                r.setEmpty();
            }
        } else {
            // points.length / 2 is 8, so i takes 0, 2, 4 and 6 and only the four corner handles
            // are positioned.
            for (int i = 0; i < points.length / 2; i += 2) {
                if (index == handles.length) {
                    break;
                }
                r.left = (int) points[i + 0];
                r.top = (int) points[i + 1];
                r.right = r.left;
                r.bottom = r.top;

                r.inset(-(cornerDrawable.getIntrinsicWidth() >> 1), -(cornerDrawable.getIntrinsicHeight() >> 1));
                handles[index++].layout(r.left, r.top, r.right, r.bottom);
                r.setEmpty();
            }

            // Edge handles 4–7 are given a zero-size box far off-screen, so in ratio mode they can
            // neither be seen nor touched.
            for (int i = 4; i < handles.length; i++) {
                handles[i].layout(-1000, -1000, -1000, -1000);
            }
        }
    }

    /**
     * 开始从 startRectF 到 endRectF 的动画
     */
    private void startAnimation(RectF startRectF, RectF endRectF) {
        // set copies the coordinates, so the end rectangle stays fixed even though callers pass
        // cutViewRect itself, which later moves.
        animStartRect.set(startRectF);
        animEndRect.set(endRectF);
        isAnimating = true;
        // Uses the same wall clock that onDraw reads to compute elapsed time.
        animStartTime = System.currentTimeMillis();
        computeAnimStep();
    }

    /**
     * Code-only constructor; it takes the attrs == null path, so default drawables are used and
     * padding stays 0.
     */
    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All rectangles, paints and the handle array are allocated before the edit-mode return so
        // that the fields are never null.
        handles = new ImageView[8];
        touchDownPoint = new PointF();
        hasMoved = false;

        transformMatrix = new Matrix();

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint = new Paint();

        maskPath = new Path();

        animRect = new RectF();

        cutViewRect = new RectF();

        maxClipRectF = new RectF();

        animStep = new float[4];


        // In the layout preview the constructor stops before loading drawables and inflating
        // children; onSizeChanged and onDraw also return early there.
        if (isInEditMode()) {
            return;
        } else if (attrs == null) {
            // Without XML attributes the default shape drawables are used, and padding is left at
            // 0.
            setHandleDrawables(R.drawable.editor_cut_point_shape, R.drawable.eidtor_cut_h_shape, R.drawable.editor_cut_v_shape);
        } else {
            TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.CropView);
            // Reads indices 0, 1 and 2 of the CropView styleable as the corner, horizontal and
            // vertical handle drawables, with mipmap fallbacks. Only this branch sets the 10 dp
            // padding around the fitted image.
            setHandleDrawables(t.getResourceId(0, R.mipmap.icon_cut_point), t.getResourceId(1, R.mipmap.icon_cut_h), t.getResourceId(2, R.mipmap.icon_cut_v));
            // 边框之间的间距 初始值为 0
            padding = ScreenUtils.dipToPx(getContext(), 10);
            t.recycle();
        }

        // The context is cast to Activity to reach its inflater, so this view must be created with
        // an Activity context or the cast throws ClassCastException. Inflating with attachToRoot
        // true adds the handle views as children of this group.
        Activity activity = (Activity) context;
        activity.getLayoutInflater().inflate(R.layout.layout_cut_view, this, true);
        handles[0] = findViewById(R.id.iv_cut_view_1);
        handles[1] = findViewById(R.id.iv_cut_view_2);
        handles[2] = findViewById(R.id.iv_cut_view_3);
        handles[3] = findViewById(R.id.iv_cut_view_4);
        handles[4] = findViewById(R.id.iv_cut_view_5);
        handles[5] = findViewById(R.id.iv_cut_view_6);
        handles[6] = findViewById(R.id.iv_cut_view_7);
        handles[7] = findViewById(R.id.iv_cut_view_8);

        Drawable d;
        // Indices 0–3 get the corner drawable, 4 and 6 (top and bottom middle) the horizontal one,
        // and 5 and 7 (right and left middle) the vertical one.
        for (int i = 0; i < handles.length; i++) {
            if (i < 4) {
                d = cornerDrawable;
            } else {
                if (i == 4 || i == 6) {
                    d = horizontalDrawable;
                } else {
                    d = verticalDrawable;
                }
            }
            handles[i].setImageDrawable(d);
            // Each handle forwards its touches to onTouch here, which resizes the frame from that
            // handle.
            handles[i].setOnTouchListener(this);
        }

        float lineWidth = getResources().getDimension(R.dimen.lineStroke);

        borderPaint.setColor(Color.WHITE);
        // The border is drawn at 190 alpha. The grid starts at 75 and is set to 0 when a finger
        // lifts, so it shows only during interaction.
        borderPaint.setAlpha(190);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(lineWidth);

        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(lineWidth);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAlpha(75);

        // Translucent black fill used for the dimmed area between the image bounds and the frame.
        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.argb(125, 0, 0, 0));

        // A ViewGroup skips onDraw by default; without this line the mask, border and grid would
        // never be drawn.
        this.setWillNotDraw(false);
    }


    /**
     * 设置 handler 的资源
     *
     * @param cornerDrawable     角落的资源
     * @param horizontalDrawable 水平的资源
     * @param verticalDrawable   垂直的资源
     */
    private void setDrawables(Drawable cornerDrawable, Drawable horizontalDrawable, Drawable verticalDrawable) {

        // These drawables size both the handle boxes and the minimum frame sizes in scaleCutRect
        // and resizeByHandle.
        this.cornerDrawable = cornerDrawable;
        this.horizontalDrawable = horizontalDrawable;
        this.verticalDrawable = verticalDrawable;

        this.cornerDrawable.setBounds(new Rect(0, 0, this.cornerDrawable.getIntrinsicWidth(), this.cornerDrawable.getIntrinsicHeight()));
        this.horizontalDrawable.setBounds(new Rect(0, 0, this.horizontalDrawable.getIntrinsicWidth(), this.horizontalDrawable.getIntrinsicHeight()));
        this.verticalDrawable.setBounds(0, 0, this.verticalDrawable.getIntrinsicWidth(), this.verticalDrawable.getIntrinsicHeight());
    }

    /**
     * 处理 handle 点击时候的 拉伸区域的逻辑
     *
     * @param v  点击的View
     * @param dX x坐标变化
     * @param dY y坐标变化
     */
    private void resizeByHandle(View v, float dX, float dY) {


        // Works on a copy so that clamping and minimum-size fixes are applied before cutViewRect
        // is touched, then commits once at the end.
        RectF r = new RectF(cutViewRect);

        // 最小宽高
        float minWidth = cornerDrawable.getIntrinsicWidth() + horizontalDrawable.getIntrinsicWidth();
        // The minimum frame is one corner plus one edge drawable on each axis; for example, a 40
        // px corner and a 30 px horizontal drawable give minWidth 70.
        float minHeight = cornerDrawable.getIntrinsicHeight() + verticalDrawable.getIntrinsicHeight();

        // In ratio mode the larger minimum is kept and the other is derived from it through the
        // ratio. With a 70×60 minimum and 4:3, 70 > 60, so minHeight = 70 × 3/4 = 52.5.
        if (aspectX != 0 && aspectY != 0) {
            if (minWidth > minHeight) {
                minHeight = minWidth * (aspectY / aspectX);
            } else {
                minWidth = minHeight * (aspectX / aspectY);
            }
        }

        // Each handle limits only the edges it moves. A delta that would carry an edge within 1 px
        // of maxClipRectF is replaced by the exact distance to that bound. With a bound left of
        // 20, a frame left of 30 and dX -15, 15 < 21, so dX becomes -10 and the edge lands on 20.
        if (v == handles[0]) {
            if (r.left + dX < maxClipRectF.left + 1) {
                dX = maxClipRectF.left - cutViewRect.left;
            }
            if (cutViewRect.top + dY < maxClipRectF.top + 1) {
                dY = maxClipRectF.top - cutViewRect.top;
            }
        } else if (v == handles[1]) {
            if (r.right + dX > maxClipRectF.right - 1) {
                dX = maxClipRectF.right - cutViewRect.right;
            }
            if (cutViewRect.top + dY < maxClipRectF.top + 1) {
                dY = maxClipRectF.top - cutViewRect.top;
            }
        } else if (v == handles[2]) {
            if (r.right + dX > maxClipRectF.right - 1) {
                dX = maxClipRectF.right - cutViewRect.right;
            }
            if (r.bottom + dY > maxClipRectF.bottom - 1) {
                dY = maxClipRectF.bottom - cutViewRect.bottom;
            }
        } else if (v == handles[3]) {
            if (r.left + dX < maxClipRectF.left + 1) {
                dX = maxClipRectF.left - cutViewRect.left;
            }
            if (r.bottom + dY > maxClipRectF.bottom - 1) {
                dY = maxClipRectF.bottom - cutViewRect.bottom;
            }
        } else if (v == handles[4]) {
            if (r.top + dY < maxClipRectF.top + 1) {
                dY = maxClipRectF.top - cutViewRect.top;
            }
        } else if (v == handles[5]) {
            if (r.right + dX > maxClipRectF.right - 1) {
                dX = maxClipRectF.right - cutViewRect.right;
            }
        } else if (v == handles[6]) {
            if (r.bottom + dY > maxClipRectF.bottom - 1) {
                dY = maxClipRectF.bottom - cutViewRect.bottom;
            }
        } else if (v == handles[7]) {
            if (r.left + dX < maxClipRectF.left + 1) {
                dX = maxClipRectF.left - cutViewRect.left;
            }
        }

        // In ratio mode a drag with a zero component is dropped. Same-sign deltas are accepted
        // only by the top-left and bottom-right corners, and opposite-sign deltas only by the
        // other two corners. Edge handles get nothing.
        if (aspectX != 0 && aspectY != 0) {
            if ((dX > 0 && dY > 0) || (dX < 0 && dY < 0)) {
                if (v == handles[0] || v == handles[2]) {
                    // The component that overshoots the ratio is cut back to match the other. At
                    // 1:1 on handle 2 with dX 10 and dY 4, |10/4| > 1, so dX becomes 4 and the
                    // corner moves diagonally.
                    if (Math.abs(dX / dY) > Math.abs(aspectX / aspectY)) {
                        dX = (aspectX / aspectY) * dY;
                    } else {
                        dY = (aspectY / aspectX) * dX;
                    }
                } else {
                    dY = dX = 0;
                }
            } else if ((dX < 0 && dY > 0) || (dX > 0 && dY < 0)) {
                if (v == handles[1] || v == handles[3]) {
                    if (Math.abs(dX / dY) > Math.abs(aspectX / aspectY)) {
                        // Magnitudes come from Math.abs, and the original sign is put back so the
                        // corner still moves in the direction of the finger.
                        dX = (dX > 0 ? 1 : -1) * ((aspectX / aspectY) * Math.abs(dY));
                    } else {
                        dY = (dY > 0 ? 1 : -1) * ((aspectY / aspectX) * Math.abs(dX));
                    }
                } else {
                    dY = dX = 0;
                }
            } else {
                dY = dX = 0;
            }
        } else {
            // In free mode the top and bottom middle handles discard horizontal movement; the side
            // handles later use only dX anyway.
            if (dY != 0) {
                if (v == handles[4] || v == handles[6]) {
                    dX = 0;
                }
            } else if (dX != 0) {
                if (v == handles[5] || v == handles[7]) {
                    dY = 0;
                }
            }
        }

        if (dX != 0 || dY != 0) {
            if (v == handles[0]) {
                r.left = r.left + dX;
                r.top = r.top + dY;
                // For corners in ratio mode, falling below either minimum pins both sides to the
                // minimum, anchored at the opposite corner, so the ratio is not broken by fixing
                // one axis. Free mode fixes each axis on its own.
                if (aspectX != 0 || aspectY != 0) {
                    if (r.width() < minWidth || r.height() < minHeight) {
                        r.left = r.right - minWidth;
                        r.top = r.bottom - minHeight;
                    }
                } else {
                    if (r.width() < minWidth) {
                        r.left = r.right - minWidth;
                    }
                    if (r.height() < minHeight) {
                        r.top = r.bottom - minHeight;
                    }
                }
            } else if (v == handles[1]) {
                r.right = r.right + dX;
                r.top = r.top + dY;
                if (aspectX != 0 || aspectY != 0) {
                    if (r.width() < minWidth || r.height() < minHeight) {
                        r.right = r.left + minWidth;
                        r.top = r.bottom - minHeight;
                    }
                } else {
                    if (r.width() < minWidth) {
                        r.right = r.left + minWidth;
                    }
                    if (r.height() < minHeight) {
                        r.top = r.bottom - minHeight;
                    }
                }
            } else if (v == handles[2]) {
                r.right = r.right + dX;
                r.bottom = r.bottom + dY;
                if (aspectX != 0 || aspectY != 0) {
                    if (r.width() < minWidth || r.height() < minHeight) {
                        r.right = r.left + minWidth;
                        r.bottom = r.top + minHeight;
                    }
                } else {
                    if (r.width() < minWidth) {
                        r.right = r.left + minWidth;
                    }
                    if (r.height() < minHeight) {
                        r.bottom = r.top + minHeight;
                    }
                }
            } else if (v == handles[3]) {
                r.left = r.left + dX;
                r.bottom = r.bottom + dY;
                if (aspectX != 0 || aspectY != 0) {
                    if (r.width() < minWidth || r.height() < minHeight) {
                        r.left = r.right - minWidth;
                        r.bottom = r.top + minHeight;
                    }
                } else {
                    if (r.width() < minWidth) {
                        r.left = r.right - minWidth;
                    }
                    if (r.height() < minHeight) {
                        r.bottom = r.top + minHeight;
                    }
                }
            } else if (v == handles[4]) {
                // Edge handles apply the minimum only in free mode, because in ratio mode their
                // deltas were already zeroed above.
                r.top = r.top + dY;
                if (aspectX == 0 && aspectY == 0) {
                    if (r.height() < minHeight) {
                        r.top = r.bottom - minHeight;
                    }
                }
            } else if (v == handles[5]) {
                r.right = r.right + dX;
                if (aspectX == 0 && aspectY == 0) {
                    if (r.width() < minWidth) {
                        r.right = r.left + minWidth;
                    }
                }
            } else if (v == handles[6]) {
                r.bottom = r.bottom + dY;
                if (aspectX == 0 && aspectY == 0) {
                    if (r.height() < minHeight) {
                        r.bottom = r.top + minHeight;
                    }
                }
            } else if (v == handles[7]) {
                r.left = r.left + dX;
                if (aspectX == 0 && aspectY == 0) {
                    if (r.width() < minWidth) {
                        r.left = r.right - minWidth;
                    }
                }
            }
        }

        // Commits and re-places the handles only on a real change; the caller then invalidates to
        // redraw.
        if (!cutViewRect.equals(r)) {
            cutViewRect.set(r);
            layoutHandles(cutViewRect);
        }
    }


    /**
     * 计算每次刷新动画的步长
     */
    private void computeAnimStep() {
        // Returns without touching animStep when either rectangle is empty.
        if (animStartRect == null || animStartRect.isEmpty() || animEndRect == null || animEndRect.isEmpty()) {
            return;
        }
        float widthChange = Math.abs(animEndRect.width() - animStartRect.width());
        float heightChange = Math.abs(animEndRect.height() - animStartRect.height());

        // The duration scales with the size change measured against the screen's long side. With a
        // 1920 px long side, a change over 960 takes 600 ms, a width change over 640 takes 400 ms,
        // a width change over 480 takes 300 ms, and anything else 200 ms.
        int longSize = ScreenUtils.getLongSide(getContext());

        if (widthChange > longSize / 2 || heightChange > longSize / 2) animDuration = 600;
        else if (widthChange > longSize / 3) animDuration = 400;
        else if (widthChange > longSize / 4) animDuration = 300;
        else animDuration = 200;

        // The steps are pixels per millisecond; moving left from 100 to 400 over 300 ms gives 1
        // px/ms.
        animStep[0] = (animEndRect.left - animStartRect.left) / animDuration;
        animStep[1] = (animEndRect.right - animStartRect.right) / animDuration;
        animStep[2] = (animEndRect.top - animStartRect.top) / animDuration;
        animStep[3] = (animEndRect.bottom - animStartRect.bottom) / animDuration;
    }


    /**
     * The handle children are positioned directly by layoutHandles and updateMaxRectLayout through
     * child.layout, so the standard layout pass places nothing.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * The order matters: updateMaxRectLayout needs the new size to build transformMatrix and
     * maxClipRectF, and centerCutRect then maps its square through that matrix.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) {
            return;
        }

        viewWidth = w;
        viewHeight = h;

        // A zero dimension would leave no box to fit the image into, so mapping is skipped until a
        // real size arrives.
        if (w == 0 || h == 0) {
            return;
        }

        updateMaxRectLayout();

        centerCutRect();

    }

    /**
     * 布局居中的 裁剪区域
     */
    private void centerCutRect() {
        // Restores free mode and builds the largest centred square in image pixels before mapping
        // it to view coordinates. For a 1000×500 image the square is 500×500 centred at 500,250,
        // so it spans 250,0 to 750,500 before mapping.
        isFreeMode = true;
        Rect rect = fitRatioRect(clipImageRect, 1, 1);
        Rect realRect = new Rect();
        realRect.left = clipImageRect.centerX();
        realRect.top = clipImageRect.centerY();
        realRect.right = realRect.left;
        realRect.bottom = realRect.top;
        realRect.inset(-(rect.width() >> 1), -(rect.height() >> 1));
        cutViewRect.set(realRect);
        // mapRect transforms in place, turning the image-pixel square into screen coordinates.
        transformMatrix.mapRect(cutViewRect);
        layoutHandles(cutViewRect);
        invalidate();
    }

    /**
     * 更新最大的布局
     */
    private void updateMaxRectLayout() {
        // Without an image size there is nothing to fit, so setImageSize has to run before the
        // view gets its size for the frame to appear.
        if (clipImageRect == null) return;
        // 把图片区域按padding居中映射到View中
        RectF r = new RectF(clipImageRect);
        transformMatrix.reset();
        // CENTER picks one uniform scale and centres the image in the padded box. A 1000×500 image
        // in a 1080×1920 view with 30 px padding gets scale 1020/1000 = 1.02 and becomes 1020×510.
        // Its top is then 30 + (1860 − 510) / 2 = 705.
        transformMatrix.setRectToRect(r, new RectF(padding, padding, viewWidth - padding, viewHeight - padding), Matrix.ScaleToFit.CENTER);
        // maxClipRectF is the image's on-screen rectangle; every drag, pinch and handle resize is
        // bounded by it.
        transformMatrix.mapRect(maxClipRectF, r);

        Rect rr = new Rect();
        float[] points = new float[16];

        // Handle points sit 1 px inside the image bounds, matching the 1 px margin used when
        // resizeByHandle clamps.
        points[0] = maxClipRectF.left + 1;
        points[1] = maxClipRectF.top + 1;
        points[2] = maxClipRectF.right - 1;
        points[3] = maxClipRectF.top + 1;
        points[4] = maxClipRectF.right - 1;
        points[5] = maxClipRectF.bottom - 1;
        points[6] = maxClipRectF.left + 1;
        points[7] = maxClipRectF.bottom - 1;

        int startW = cornerDrawable.getIntrinsicWidth();
        int startH = cornerDrawable.getIntrinsicHeight();

        startW = startW >> 1;
        startH = startH >> 1;

        int index = 0;


        // Chooses eight or four handles from the aspect values rather than isFreeMode; with
        // setImageSize's zero ratio this takes the eight-handle path.
        if (aspectX == 0 && aspectY == 0) {
            points[8] = (maxClipRectF.right - maxClipRectF.left) / 2 + maxClipRectF.left;
            points[9] = maxClipRectF.top + 1;
            points[10] = maxClipRectF.right - 1;
            points[11] = (maxClipRectF.bottom - maxClipRectF.top) / 2 + maxClipRectF.top;


            points[12] = (maxClipRectF.right - maxClipRectF.left) / 2 + maxClipRectF.left;
            points[13] = maxClipRectF.bottom - 1;
            points[14] = maxClipRectF.left + 1;
            points[15] = (maxClipRectF.bottom - maxClipRectF.top) / 2 + maxClipRectF.top;


            for (int i = 0; i < points.length; i += 2) {
                if (index == handles.length) {
                    break;
                }
                rr.left = (int) points[i + 0];
                rr.top = (int) points[i + 1];
                rr.right = rr.left;
                rr.bottom = rr.top;

                rr.inset(-startW, -startH);
                handles[index++].layout(rr.left, rr.top, rr.right, rr.bottom);
                rr.setEmpty();
            }
        } else {
            // Only corners are placed here, and the edge handles are parked off-screen as in
            // layoutHandles.
            for (int i = 0; i < points.length / 2; i += 2) {
                if (index == handles.length) {
                    break;
                }
                rr.left = (int) points[i + 0];
                rr.top = (int) points[i + 1];
                rr.right = rr.left;
                rr.bottom = rr.top;

                rr.inset(-startW, -startH);
                handles[index++].layout(rr.left, rr.top, rr.right, rr.bottom);
                rr.setEmpty();
            }

            for (int x = 4; x < handles.length; x++) {
                handles[x].layout(-1000, -1000, -1000, -1000);
            }
        }

        // Makes the frame cover the whole image; onSizeChanged then replaces this with the centred
        // square.
        resetCutRect();
        invalidate();
    }

    /**
     * 重置裁剪区域
     */
    private void resetCutRect() {
        cutViewRect.set(maxClipRectF);
    }

    private void setClipImageRect(Rect rect) {
        // Stores a copy, so later changes to the caller's Rect do not move the crop bounds.
        clipImageRect = new Rect(rect);
    }


    /**
     * 同比例缩放当前区域
     *
     * @param ratioX 横向比例
     * @param ratioY 纵向比例
     * @param center 为true时占满可用区域，否则为一半大小
     */
    public void setAspectRatio(float ratioX, float ratioY, boolean center) {
        // Throws when setImageSize has not run, since both the fitted size and the centre come
        // from clipImageRect.
        if (clipImageRect == null) {
            throw new NullPointerException("init method should be called first");
        }

        aspectX = ratioX;
        aspectY = ratioY;

        // A zero in either value switches back to free mode, keeps the current frame and only
        // re-places the handles, with no animation.
        if (aspectX == 0 || aspectY == 0) {
            isFreeMode = true;
            layoutHandles(cutViewRect);
        } else {
            isFreeMode = false;
            Rect clipRect = fitRatioRect(clipImageRect, ratioX, ratioY);
            Rect realRect = new Rect();
            realRect.left = clipImageRect.centerX();
            realRect.top = clipImageRect.centerY();
            realRect.right = realRect.left;
            realRect.bottom = realRect.top;
            // Shifting by 1 halves the fitted size, so the frame fills the image. Shifting by 2
            // quarters it, so the frame is half as wide and tall. A 1000×500 fit becomes 1000×500
            // with center true, or 500×250 with center false, both around the image centre.
            realRect.inset(-(clipRect.width() >> (center ? 1 : 2)), -(clipRect.height() >> (center ? 1 : 2)));

            // Snapshots the on-screen frame before cutViewRect is overwritten, so the animation
            // starts from where the user sees it.
            RectF startRect = new RectF();
            startRect.set(cutViewRect);

            cutViewRect.set(realRect);
            transformMatrix.mapRect(cutViewRect);

            // cutViewRect already holds the end state; onDraw draws the interpolated frame and
            // moves the handles on each frame until the time runs out.
            startAnimation(startRect, cutViewRect);
            gridPaint.setAlpha(75);
            invalidate();
        }
    }

    /**
     * 设置Image的大小
     *
     * @param w 宽
     * @param h 高
     */
    public void setImageSize(int w, int h) {

        // Only records the size and resets the ratio; transformMatrix and maxClipRectF are built
        // when onSizeChanged runs.
        setClipImageRect(new Rect(0, 0, w, h));

        setRatio(0, 0);

        postInvalidate();

    }


    public RectF getCutViewRect() {
        // Returns the live field, so changes made by a caller alter the frame directly.
        return cutViewRect;
    }


    public RectF getMaxClipRectF() {
        return maxClipRectF;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Inverts the image-to-view matrix to express the frame in image pixels; only left and top are
     * clamped at 0.
     */
    public RectF getRealRect() {
        Matrix matrix = new Matrix();
        transformMatrix.invert(matrix);

        RectF r = mapRectF(matrix, cutViewRect);
        if (r.left < 0) r.left = 0;
        if (r.top < 0) r.top = 0;
        return r;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }

        maskPath.reset();
        // The image bounds are added counter-clockwise and the frame clockwise. Under the default
        // non-zero winding rule the frame becomes a hole, so only the image area outside the frame
        // is dimmed.
        maskPath.addRect(maxClipRectF, Path.Direction.CCW);
        animRect.setEmpty();

        if (isAnimating) {
            long currentTime = System.currentTimeMillis();
            long deltaTime = currentTime - animStartTime;
            // Once the duration has passed, the exact end rectangle is drawn and animation state
            // is cleared, so rounding in the steps never leaves the frame short.
            if (deltaTime > animDuration) {
                animRect.set(animEndRect);
                layoutHandles(animEndRect);
                resetAnimation();
            } else {
                // Linear interpolation: with a left step of 1 px/ms, 150 ms in puts left at start
                // + 150.
                animRect.left = (animStartRect.left + animStep[0] * deltaTime);
                animRect.right = (animStartRect.right + animStep[1] * deltaTime);
                animRect.top = (animStartRect.top + animStep[2] * deltaTime);
                animRect.bottom = (animStartRect.bottom + animStep[3] * deltaTime);
                layoutHandles(animRect);
            }
        } else {
            animRect.set(cutViewRect);
        }

        maskPath.addRect(animRect, Path.Direction.CW);
        float left = animRect.left;
        float right = animRect.right;
        float top = animRect.top;
        float bottom = animRect.bottom;

        canvas.drawPath(maskPath, maskPaint);
        canvas.drawRect(animRect, borderPaint);

        // Divides the frame into thirds; a 300 px wide frame gets vertical lines at +100 and +200.
        float dw = (right - left) / 3.0f;
        float dh = (bottom - top) / 3.0f;

        canvas.drawLine(left + dw, top, left + dw, bottom, gridPaint);
        canvas.drawLine(left + dw * 2, top, left + dw * 2, bottom, gridPaint);
        canvas.drawLine(left, top + dh, right, top + dh, gridPaint);
        canvas.drawLine(left, top + 2 * dh, right, top + 2 * dh, gridPaint);

        // Re-invalidating from onDraw keeps frames coming until the elapsed time exceeds
        // animDuration.
        if (isAnimating) {
            invalidate();
        }
    }

    // 重置动画
    private void resetAnimation() {
        // Stops the per-frame redraw loop and marks the start time as unused.
        isAnimating = false;
        animStartTime = -1;
        animEndRect.setEmpty();
        animEndRect.setEmpty();
    }

    // handler 的触摸处理，拖动handler拉伸裁剪框
    @Override
    @Deprecated
    public boolean onTouch(View view, MotionEvent event) {
        // Mode 3 consumes every handle touch without acting on it.
        if (mode == 3) {
            return true;
        }
        int index = event.getActionIndex();// 获取当前的索引
        int pointerId = event.getPointerId(index);// 获取这个索引的pointerId
        // getAction is not masked, so a pointer-up for a pointer at index 1 or higher carries
        // index bits and falls into default. ACTION_POINTER_UP matches only when the lifted
        // pointer is at index 0.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Enlarges the touched handle while it is held; ACTION_UP plays the reverse
                // animation.
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.editor_cut_scale_to_big));
                // Coordinates are local to the handle view, not to this group.
                touchDownPoint.set(new PointF(event.getX(), event.getY()));
                gridPaint.setAlpha(75);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() > 1) {
                    if (pointerId == 0) {// 将要离开屏幕了
                        hasMoved = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.editor_cut_scale_to_normal));
                hasMoved = false;
                gridPaint.setAlpha(0);
                break;
            case MotionEvent.ACTION_MOVE:
                PointF last = new PointF(event.getX(), event.getY());
                // After the slop, touchDownPoint stays as the grab point in the handle's own
                // coordinates. Because the handle is re-laid under the finger after each resize,
                // the offset from that point is the movement since the previous relayout, not the
                // total drag.
                if (hasMoved) {
                    // Deltas are truncated to whole pixels before resizing.
                    int dX = (int) (last.x - touchDownPoint.x);
                    int dY = (int) (last.y - touchDownPoint.y);
                    resizeByHandle(view, dX, dY);
                    invalidate();
                } else {
                    // The finger must travel more than 10 px before resizing begins; the point
                    // reached then becomes the grab point, so the slop itself does not jump the
                    // frame.
                    if (distance(touchDownPoint, last) > 10) {
                        hasMoved = true;
                        touchDownPoint.set(last);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == 3) return true;


        // Unlike onTouch, this uses the masked action, so pointer events for any index reach their
        // cases.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                PointF pointF = new PointF(event.getX(), event.getY());
                lastTouchPoint = pointF;
                // A press inside the frame starts drag mode. A press outside sets mode 0 and
                // clears lastTouchPoint, so later moves are ignored until the next press.
                if (cutViewRect.contains(pointF.x, pointF.y)) {
                    mode = 1;
                    gridPaint.setAlpha(75);
                    invalidate();
                } else {
                    lastTouchPoint = null;
                    mode = 0;
                    return true;
                }
                break;
            }
            // Both first fingers inside the frame start a pinch and snapshot the spread and frame
            // for scaleCutRect. One finger inside switches to a drag that follows that pointer's
            // id.
            case MotionEvent.ACTION_POINTER_DOWN: {
                PointF one = new PointF(event.getX(0), event.getY(0));
                PointF two = new PointF(event.getX(1), event.getY(1));
                if (cutViewRect.contains(one.x, one.y) && cutViewRect.contains(two.x, two.y)) {
                    mode = 2;
                    startDistance = distance(one, two);
                    rectBeforeScale.set(cutViewRect);
                } else if (cutViewRect.contains(one.x, one.y)) {
                    mode = 1;
                    activePointerId = event.getPointerId(0);
                } else if (cutViewRect.contains(two.x, two.y)) {
                    mode = 1;
                    activePointerId = event.getPointerId(1);
                } else {
                    mode = 0;
                    activePointerId = -1;
                }
                return true;
            }
            // Pointers 0 and 1 are read while the lifted one is still in the event; if either is
            // inside the frame, dragging continues with it, otherwise all interaction stops.
            case MotionEvent.ACTION_POINTER_UP: {
                PointF one = new PointF(event.getX(0), event.getY(0));
                PointF two = new PointF(event.getX(1), event.getY(1));

                boolean oneInside = cutViewRect.contains(one.x, one.y);
                boolean twoInside = cutViewRect.contains(two.x, two.y);
                if (oneInside || twoInside) {
                    mode = 1;
                    activePointerId = oneInside ? event.getPointerId(0) : event.getPointerId(1);
                    return true;
                } else {
                    mode = 0;
                    activePointerId = -1;
                }
                return true;
            }
            // Ends the gesture and hides the grid by setting its alpha to 0.
            case MotionEvent.ACTION_UP:
                mode = 0;
                activePointerId = -1;

                isDragging = false;
                gridPaint.setAlpha(0);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    if (lastTouchPoint == null) {
                        return true;
                    }
                    PointF current = null;
                    int pointerIndex;

                    // With a tracked id, findPointerIndex gives its current index and returns -1
                    // if that pointer is gone. Without one, the first pointer inside the frame is
                    // used.
                    if (activePointerId != -1) {
                        pointerIndex = event.findPointerIndex(activePointerId);
                    } else {
                        if (event.getPointerCount() > 1) {
                            PointF one = new PointF(event.getX(0), event.getY(0));
                            PointF two = new PointF(event.getX(1), event.getY(1));
                            boolean oneInside = cutViewRect.contains(one.x, one.y);
                            boolean twoInside = cutViewRect.contains(two.x, two.y);

                            if (oneInside) {
                                pointerIndex = 0;
                            } else if (twoInside) {
                                pointerIndex = 1;
                            } else {
                                pointerIndex = -1;
                            }

                        } else {
                            PointF point = new PointF(event.getX(0), event.getY(0));
                            if (cutViewRect.contains(point.x, point.y)) {
                                pointerIndex = 0;
                            } else {
                                pointerIndex = -1;
                            }

                        }
                    }

                    // No usable pointer means this move is not consumed.
                    if (pointerIndex < 0) {
                        return false;
                    } else {
                        current = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
                    }

                    // Dragging uses the offset since the previous move, whereas onTouch uses the
                    // offset from a fixed grab point.
                    if (isDragging) {
                        int dX = (int) (current.x - lastTouchPoint.x);
                        int dY = (int) (current.y - lastTouchPoint.y);

                        // The frame is offset first and checked afterwards, so a move that leaves
                        // the image is corrected below rather than rejected.
                        cutViewRect.offset(dX, dY);

                        // 如果裁剪区域 都在MaxRect里面
                        if (maxClipRectF.contains(cutViewRect)) {
                            // While fully inside the bounds, the handles shift by the same
                            // whole-pixel delta instead of being recomputed.
                            for (int i = 0; i != handles.length; ++i) {
                                ImageView iv = handles[i];
                                iv.layout(iv.getLeft() + dX, iv.getTop() + dY, iv.getRight() + dX, iv.getBottom() + dY);
                            }

                        } else {
                            // Out-of-bounds frames are pushed back to the violated edge with their
                            // size kept. With a bounds left of 20, a frame left of 15 and width
                            // 200, left becomes 20 and right 220.
                            float left = cutViewRect.left;
                            float top = cutViewRect.top;
                            float right = cutViewRect.right;
                            float bottom = cutViewRect.bottom;

                            if (cutViewRect.left < maxClipRectF.left) {
                                left = maxClipRectF.left;
                                right = left + cutViewRect.width();
                            } else if (cutViewRect.right > maxClipRectF.right) {
                                right = maxClipRectF.right;
                                left = right - cutViewRect.width();
                            }
                            if (cutViewRect.top < maxClipRectF.top) {
                                top = maxClipRectF.top;
                                bottom = top + cutViewRect.height();
                            } else if (cutViewRect.bottom > maxClipRectF.bottom) {
                                bottom = maxClipRectF.bottom;
                                top = bottom - cutViewRect.height();
                            }

                            cutViewRect.left = left;
                            cutViewRect.top = top;
                            cutViewRect.right = right;
                            cutViewRect.bottom = bottom;
                            layoutHandles(cutViewRect);
                        }
                        invalidate();
                        lastTouchPoint = current;
                    } else {
                        // The first move beyond 10 px only sets the anchor and starts dragging,
                        // without moving the frame. With no tracked pointer yet, it also adopts
                        // that pointer's id.
                        if (distance(lastTouchPoint, current) > 10) {
                            lastTouchPoint = current;
                            isDragging = true;
                            if (activePointerId == -1) {
                                activePointerId = event.getPointerId(pointerIndex);
                            }
                        }
                    }
                } else if (mode == 2) {
                    isDragging = false;
                    event.getPointerCount();

                    currentDistance = distance(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
                    // The multiple comes from the change in finger spread since the second touch;
                    // the spread dropping by 50 px gives 1 − 50 × 0.002 = 0.9.
                    scaleCutRect(1 + (currentDistance - startDistance) * scaleStep);
                    invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Setting 3 makes both touch paths consume events without acting; the drag and pinch code also
     * overwrite this field as gestures begin and end.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

}
