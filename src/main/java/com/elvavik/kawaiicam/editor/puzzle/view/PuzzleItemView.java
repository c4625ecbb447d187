/*
 * Shows one puzzle photo as a view the user can drag, rotate and scale, drawing the bitmap through
 * its own Matrix. setBitmap must run first: it creates the matrix and the bitmap's four corners
 * and centre, which each transform step re-maps into destPoints so hit tests, border and corner
 * buttons follow the image. dispatchTouchEvent picks a mode on touch down (delete button, rotate
 * button or drag) and routes moves to dragTo, or to rotateWith plus scaleWith, each posting a step
 * onto the matrix. getMatrixsInfo and restoreState carry pivot, scale and degree out and back in.
 */
package com.elvavik.kawaiicam.editor.puzzle.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.elvavik.kawaiicam.R;
import com.elvavik.library.common.BitmapUtils;
import com.elvavik.library.common.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PuzzleItemView extends AppCompatImageView
{
    public static abstract interface OnDoubleTapListener
    {
        public abstract void onDoubleTapped(PuzzleItemView view);
    }

    public static abstract interface OnRemoveClickListener
    {
        public abstract void onRemoveClicked(PuzzleItemView view);
    }

    public static abstract interface OnPointDownListener
    {
        public abstract void onPointDown(PuzzleItemView view);
    }

    public static abstract interface OnPointUpListener
    {
        public abstract void onPointUp(PuzzleItemView view);
    }

    /**
     * The id is the low 32 bits of the current time in milliseconds, so views created in the same
     * millisecond share an id. The touch slop is half the platform's scaled slop, so drags start
     * sooner; the bitmap, matrix and point arrays are not ready until setBitmap is called.
     */
    public PuzzleItemView(Context context)
    {
        super(context);
        this.context = context;
        setId((int) System.currentTimeMillis());
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setFilterBitmap(true);
        borderPaint.setDither(true);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4F);
        gestureDetector = new GestureDetector(new DoubleTapListener());
        initUniqueKey();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 2;
    }

    /**
     * Posts a rotation onto the matrix about (px, py) when delta is true, otherwise about the
     * current mapped centre in destPoints[8..9]; degree is overwritten, not accumulated, so a
     * single call from restoreState sets the absolute angle. Re-mapping destPoints and destRect
     * afterwards keeps hit tests in step with the drawn image.
     */
    private void applyRotation(float degree, float px, float py, boolean delta)
    {
        rotateDelta = degree;
        this.degree = degree;

        if (delta)
            matrix.postRotate(rotateDelta, px, py);
        else
            matrix.postRotate(rotateDelta, destPoints[8], destPoints[9]);

        matrix.mapPoints(destPoints, sourcePoints);
        matrix.mapRect(destRect, bitmapRect);
    }

    /**
     * Same pattern as applyRotation for scale: scale is overwritten with the given factor, and
     * with delta false the px and py arguments are ignored in favour of the mapped centre.
     */
    private void applyScale(float scale, float px, float py, boolean delta)
    {
        this.scale = scale;
        scaleDelta = scale;

        if (delta)
            matrix.postScale(scaleDelta, scaleDelta, px, py);
        else
            matrix.postScale(scaleDelta, scaleDelta, destPoints[8], destPoints[9]);

        matrix.mapPoints(destPoints, sourcePoints);
        matrix.mapRect(destRect, bitmapRect);
    }

    /**
     * Plain Euclidean distance, e.g. (3,4) to (0,0) gives 5.
     */
    private float distance(float x1, float y1, float x2, float y2)
    {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt((x * x + y * y));
    }

    /**
     * Strokes the edges between the mapped top-left, top-right, bottom-right and bottom-left
     * corners in turn, so the outline follows rotation instead of using the axis-aligned destRect.
     */
    private void drawBorder(Canvas canvas)
    {
        canvas.drawLine(destPoints[0], destPoints[1], destPoints[2], destPoints[3], borderPaint);
        canvas.drawLine(destPoints[2], destPoints[3], destPoints[4], destPoints[5], borderPaint);
        canvas.drawLine(destPoints[4], destPoints[5], destPoints[6], destPoints[7], borderPaint);
        canvas.drawLine(destPoints[6], destPoints[7], destPoints[0], destPoints[1], borderPaint);
    }

    /**
     * Centres the delete icon on the top-left corner and the rotate icon on the bottom-right
     * corner; these positions must match hitDeleteButton and hitRotateButton.
     */
    private void drawButtons(Canvas canvas)
    {
        if (BitmapUtils.isAvailable(deleteButtonBitmap))
            canvas
                    .drawBitmap(deleteButtonBitmap,
                            destPoints[0] - buttonWidth / 2,
                            destPoints[1] - buttonHeight / 2,
                            bitmapPaint);

        if (BitmapUtils.isAvailable(rotateButtonBitmap))
            canvas
                    .drawBitmap(rotateButtonBitmap,
                            destPoints[4] - buttonWidth / 2,
                            destPoints[5] - buttonHeight / 2,
                            bitmapPaint);
    }

    /**
     * For a non-vertical edge, ry is the y of the edge's line at x, and the result is true when
     * the line lies below the point in screen coordinates. Example: edge (0,0)-(10,0) and point
     * (5,-3) give ry = 0 > -3, so true. For a vertical edge the result is true when x is on or
     * left of the line.
     */
    private boolean isLeftOfEdge(float x1, float y1, float x2, float y2, float x, float y)
    {
        if (x1 == x2)
        {
            if (x > x1)
                return false;
            else
                return true;
        }
        else
        {
            float ry = y1 - (x1 - x) * (y1 - y2) / (x1 - x2);
            if (ry > y)
                return true;
            return false;
        }
    }

    /**
     * Treats the mapped corners as a parallelogram: the point is inside when it lies on opposite
     * sides of the top edge and the bottom edge, and also on opposite sides of the right edge and
     * the left edge.
     */
    private boolean containsPoint(float x, float y)
    {
        boolean isLeftOfAB;
        boolean isLeftOfCD;
        isLeftOfAB = isLeftOfEdge(destPoints[0], destPoints[1], destPoints[2], destPoints[3], x, y);
        isLeftOfCD = isLeftOfEdge(destPoints[4], destPoints[5], destPoints[6], destPoints[7], x, y);
        if ((isLeftOfAB ^ isLeftOfCD))
        {
            isLeftOfAB = isLeftOfEdge(destPoints[2], destPoints[3], destPoints[4], destPoints[5], x, y);
            isLeftOfCD = isLeftOfEdge(destPoints[6], destPoints[7], destPoints[0], destPoints[1], x, y);
            return isLeftOfAB ^ isLeftOfCD;
        }
        else
        {
            return false;
        }
    }

    /**
     * The hit box is one button size, centred on the top-left corner with its coordinates
     * truncated to int; returns 0 on a hit and -1 otherwise, and callers only compare against -1.
     */
    private int hitDeleteButton(float x, float y)
    {
        RectF deleteRect = new RectF((int) destPoints[0] - buttonWidth / 2, (int) destPoints[1] - buttonHeight / 2, (int) destPoints[0] + buttonWidth / 2, (int) destPoints[1] + buttonHeight / 2);
        if (deleteRect.contains(x, y))
        {
            return 0;
        }
        else
            return -1;
    }

    /**
     * The hit box spans a full button width and height on each side of the bottom-right corner,
     * twice the drawn icon; returns 2 on a hit, -1 otherwise.
     */
    private int hitRotateButton(float x, float y)
    {
        RectF rotateRect = new RectF((int) destPoints[4] - buttonWidth, (int) destPoints[5] - buttonHeight, (int) destPoints[4] + buttonWidth, (int) destPoints[5] + buttonHeight);
        if (rotateRect.contains(x, y))
            return 2;
        else
            return -1;
    }

    /**
     * Used on touch down to decide whether this view takes the gesture; the button boxes are
     * checked too because they reach outside the image.
     */
    private boolean hitAnyPart(float x, float y)
    {
        if (containsPoint(x, y))
            return true;
        if (hitRotateButton(x, y) != -1)
            return true;
        if (hitDeleteButton(x, y) != -1)
            return true;
        else
            return false;
    }

    /**
     * Relies on pivot holding the image's current centre (it starts at the bitmap centre in
     * setBitmap): the translation is the gap to (x, y), and pivot and lastPivot are then set to
     * the target truncated to int.
     */
    private void moveTo(float x, float y)
    {
        deltaX = x - pivot.x;
        deltaY = y - pivot.y;
        pivot.x = (int) x;
        pivot.y = (int) y;

        lastPivot.x = pivot.x;
        lastPivot.y = pivot.y;

        matrix.postTranslate(deltaX, deltaY);

        matrix.mapPoints(destPoints, sourcePoints);
        matrix.mapRect(destRect, bitmapRect);
        clearAnimation();
    }

    /**
     * Distance between the first two pointers; with fewer than two pointers getX(1) throws, and
     * the catch turns that into 0.
     */
    private float getSpan(MotionEvent event)
    {
        float span = 0;
        try
        {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            span = (float) Math.sqrt(x * x + y * y);
        } catch (Exception ex)
        {
            span = 0;
        }
        return span;
    }

    /**
     * Moves smaller than this on both axes are not applied unless longPressed is set.
     */
    private int touchSlop;
    /**
     * Gesture mode chosen on touch down: 0 idle, 1 drag, 2 rotate and scale, 5 delete pressed.
     */
    private int touchMode = 0;
    private float downX, downY;
    private int canvasWidth, canvasHeight, index, uniqueKey, materialIndex;
    private Bitmap bitmap = null;
    private Bitmap rotateButtonBitmap = null;
    private Bitmap deleteButtonBitmap = null;
    private Paint borderPaint = null;
    private Paint maskPaint = null;
    private int buttonWidth = 0, buttonHeight = 0;
    private int bitmapWidth = 0, bitmapHeight = 0;
    private String photoPath, themeName;

    private Matrix matrix = null;
    //image center point
    private PointF pivot = null;
    private PointF lastPivot = null;
    //touch point
    private PointF touchPoint = null;
    private RectF bitmapRect = null;
    private RectF destRect = null;
    /**
     * Bitmap-space points as x,y pairs: [0..1] top-left, [2..3] top-right, [4..5] bottom-right,
     * [6..7] bottom-left, [8..9] centre. destPoints holds the same points mapped through matrix
     * and is refreshed after every matrix change.
     */
    private float[] sourcePoints = null;
    private float[] destPoints = null;
    /**
     * Angle from angleBetween for the current move; the matrix is rotated by rotation minus
     * lastRotation, so lastRotation must be seeded before the first move.
     */
    private float rotation = 0;
    private float lastRotation = 0;
    private float[] scratchPoints = null;
    private float deltaX = 0;
    private float deltaY = 0;
    /**
     * Accumulated scale factor relative to the bitmap; scaleWith caps it at 4 and checks it
     * against minScale, which restoreState sets to the restored scale.
     */
    private float scale = 1;
    private float degree = 0;
    private float scaleDelta = 1;
    private float minScale = 1;
    private float rotateDelta = 0;
    /**
     * Pointer span from the previous two-finger event, not a scale factor; scaleWith turns the
     * change in span into scaleDelta.
     */
    private float lastScale = 1;
    private float currentScale = 1;
    private boolean selected = false;
    /**
     * Set once a drag passes the move threshold or any rotate or second-pointer gesture begins;
     * reset on each touch down.
     */
    private boolean moved = false;
    private boolean locked = false;
    private Paint bitmapPaint = null;
    private Context context;
    private OnRemoveClickListener removeListener;
    private int photoType;
    private GestureDetector gestureDetector;
    private OnDoubleTapListener doubleTapListener;
    private boolean doubleTapCooldown = false;
    private boolean inDelAnimation = false;
    private boolean whiteFrame = false;
    private boolean shadeFrame = false;
    private int realPhotoWidth = 0;
    private int realPhotoHeight = 0;
    /**
     * Set by every drag, rotate and scale; cleared only through setEditedFlag.
     */
    private boolean edited = false;

    private OnPointDownListener pointDownListener = null;
    private OnPointUpListener pointUpListener = null;

    //long press
    private boolean longPressed = false;
    Handler handler = new Handler();
    private PaintFlagsDrawFilter drawFilter;

    /**
     * Computes asin(dx / distance) in degrees, which lies in -90..90, then widens it by quadrant
     * to -180..180. With center (0,0): current (-10,-10) gives dx=10, dy=10, asin 45, and the
     * fourth branch returns 135; current (10,10) gives -45 from the second branch. Equal points
     * make 0/0, so the NaN is returned as 0.
     */
    public float angleBetween(Point center, Point current)
    {
        float dx = center.x - current.x;
        float dy = center.y - current.y;
        float angle = (float) (Math.asin((dx) / Math.sqrt(dx * dx + dy * dy)) * 180 / Math.PI);

        if (Float.isNaN(angle))
        {
            return 0;
        }

        if (dx >= 0 && dy <= 0) // 第一象限
        {
            return angle;
        } else if (dx <= 0 && dy <= 0) // 第二象限
        {
            return angle;
        } else if (dx <= 0 && dy >= 0) // 第三象限
        {
            return -180 - angle;
        } else if (dx >= 0 && dy >= 0) // 第四象限
        {
            return 180 - angle;
        }
        return 0;
    }

    /**
     * Frees the item bitmap and both button bitmaps and clears the ImageView image; onDraw and
     * drawButtons check BitmapUtils.isAvailable before drawing them.
     */
    public void recycle()
    {
        BitmapUtils.recycle(bitmap);
        BitmapUtils.recycle(rotateButtonBitmap);
        BitmapUtils.recycle(deleteButtonBitmap);
        setImageBitmap(null);
    }

    /**
     * The step is measured from touchPoint, the position of the previous event seen by
     * dispatchTouchEvent, so each move applies only its own increment. For photo type 5 the whole
     * step is dropped when the new centre would leave the canvas or come within 48 dp of its
     * bottom.
     */
    public void dragTo(float x, float y)
    {
        Log.v("PuzzleItemView.java", "translate x = " + x + " , y = " + y);
        float translateX = x - touchPoint.x;
        float translateY = y - touchPoint.y;
        float tmpX = pivot.x + translateX;
        float tmpY = translateY + pivot.y;
        if (photoType == 5)
        {
            if (tmpX < 0 || tmpX > getCanvasWidth()
                || tmpY > (int) Math.ceil(
                    getCanvasHeight() - ScreenUtils.getDensity(getContext()) * 48f) || tmpY < 0)
            {
                Log.v("PuzzleItemView.java", "translate return !!!");
                return;
            }
        }
        pivot.x = tmpX;
        pivot.y = tmpY;
        deltaX = pivot.x - lastPivot.x;
        deltaY = pivot.y - lastPivot.y;
        Log.v("PuzzleItemView.java", "translate mDeltaX = " + deltaX + " mDeltaY = " + deltaY);
        // A move of at least 2 px on either axis marks the gesture as moved; the listed device
        // models need 5 px.
        float moveDistance = 2f;
        if (Build.MODEL.equals("LT22i") || Build.MODEL.equals("LT18i") || Build.MODEL.equals("LT26ii"))
        {
            moveDistance = 5f;
        }
        if (Math.abs(deltaX) >= moveDistance || Math.abs(deltaY) >= moveDistance)
        {
            moved = true;
        }
        // lastPivot is updated before setMatrix, but the step is already held in deltaX and
        // deltaY.
        lastPivot.x = pivot.x;
        lastPivot.y = pivot.y;
        setMatrix(0);
        edited = true;
    }

    /**
     * Takes the four values in the order getMatrixsInfo returns them. Order matters: the move
     * places the centre first, so scaling and rotating with delta false pivot about that new
     * centre; the restored scale also becomes minScale.
     */
    public void restoreState(float x, float y, float scale, float degree)
    {
        minScale = scale;
        moveTo(x, y);
        applyScale(scale, 0.0f, 0.0f, false);
        applyRotation(degree, 0.0f, 0.0f, false);
    }

    /**
     * Must be called before the view handles touches or is drawn, because it creates matrix, the
     * point arrays, pivot and touchPoint. The rotate icon's size is used for both buttons. The
     * matrix starts as identity, so the image first sits at the view's top-left with pivot at its
     * centre.
     */
    public void setBitmap(Bitmap bitmap)
    {
        rotateButtonBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.puzzle_btn_rotate_a);
        deleteButtonBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.puzzle_btn_delete_a);
        this.bitmap = bitmap;

        buttonWidth = rotateButtonBitmap.getWidth();
        buttonHeight = rotateButtonBitmap.getHeight();
        bitmapWidth = this.bitmap.getWidth();
        bitmapHeight = this.bitmap.getHeight();

        sourcePoints = new float[10];
        sourcePoints[0] = 0;
        sourcePoints[1] = 0;
        sourcePoints[2] = bitmapWidth;
        sourcePoints[3] = 0;
        sourcePoints[4] = bitmapWidth;
        sourcePoints[5] = bitmapHeight;
        sourcePoints[6] = 0;
        sourcePoints[7] = bitmapHeight;
        sourcePoints[8] = bitmapWidth / 2;
        sourcePoints[9] = bitmapHeight / 2;
        scratchPoints = new float[2];
        destPoints = sourcePoints.clone();
        bitmapRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        destRect = new RectF();
        matrix = new Matrix();

        pivot = new PointF(bitmapWidth / 2, bitmapHeight / 2);
        lastPivot = new PointF(bitmapWidth / 2, bitmapHeight / 2);
        touchPoint = new PointF(0, 0);

        setScaleType(ScaleType.MATRIX);

        maskPaint = new Paint();
        maskPaint.setColor(Color.RED);
        maskPaint.setAlpha(100);
        maskPaint.setAntiAlias(true);
        bitmapPaint = new Paint();
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
    }

    /**
     * With two pointers the angle is that of the line between them; with one pointer it is the
     * finger's angle about the mapped image centre.
     */
    public void rotateWith(MotionEvent event)
    {
        if (event.getPointerCount() == 2)
        {
            rotation =
                angleBetween(new Point((int) event.getX(0), (int) event.getY(0)),
                    new Point((int) event.getX(1), (int) event.getY(1)));
        } else
        {
            rotation =
                angleBetween(
                    new Point((int) event.getX(), (int) event.getY()),
                    new Point((int) destPoints[8], (int) destPoints[9]));
        }
        // Rotate before updating lastRotation, since setMatrix uses the difference; Java's
        // remainder keeps the sign, so degree stays strictly between -360 and 360.
        setMatrix(2);
        degree += rotation - lastRotation;
        degree %= 360;
        lastRotation = rotation;
        edited = true;
    }

    /**
     * Two pointers: scaleDelta = (span - previous span) / 200 + 1, e.g. a span of 340 after 300
     * gives 1.2. One pointer: the finger's distance from the centre over the bottom-right
     * corner's, e.g. 120 px over 100 px gives 1.2. The step is then capped so scale never passes 4
     * (at scale 3, scaleDelta is capped to 4/3).
     */
    public void scaleWith(MotionEvent event)
    {
        if (event.getPointerCount() == 2)
        {
            currentScale = getSpan(event);
            scaleDelta = ((currentScale - lastScale) / 200) + 1.0f;
            if ((bitmap.getWidth() * scale * scaleDelta) >= getCanvasWidth()
                || (bitmap.getHeight() * scale * scaleDelta) >= getCanvasHeight())
            {
                if (photoType == 3)
                    return;
            }
        } else
        {
            float lastX = destPoints[4];
            float lastY = destPoints[5];
            float curX = event.getX(), curY = event.getY();
            float px = destPoints[8], py = destPoints[9];
            float cornerDistance = distance(lastX, lastY, px, py);
            float fingerDistance = distance(curX, curY, px, py);
            scaleDelta = fingerDistance / cornerDistance;
        }
        if (scaleDelta > (4.0f / scale))
        {
            scaleDelta = (4.0f / scale);
        }
        // Photo type 3 refuses any step that would make the image as wide or as tall as the
        // canvas.
        if ((bitmap.getWidth() * scale * scaleDelta) >= getCanvasWidth()
            || (bitmap.getHeight() * scale * scaleDelta) >= getCanvasHeight())
        {
            if (photoType == 3)
                return;
        }

        // Other photo types refuse a step only when scale would reach minScale or below and both
        // sides would be under 40 dp; any one condition alone lets the step through.
        if ((scale * scaleDelta) <= minScale
            && (bitmap.getWidth() * scale * scaleDelta) < (40 * ScreenUtils.getDensity(getContext()))
            && (bitmap.getHeight() * scale * scaleDelta) < (40 * ScreenUtils.getDensity(getContext()))
            && photoType != 3)
        {
            return;
        }
        // The matrix is scaled before scale is multiplied, and lastScale takes currentScale so the
        // next two-finger move is measured from this span.
        setMatrix(1);
        scale *= scaleDelta;
        lastScale = currentScale;
        edited = true;
    }

    public boolean isLocked()
    {
        return locked;
    }

    /**
     * Formats day of month, 12-hour hour, minutes and seconds as eight digits, e.g. day 7 at
     * 3:04:05 gives 7030405; the largest value, 31125959, fits an int. The same clock time in the
     * morning and afternoon of one day gives the same key.
     */
    public void initUniqueKey()
    {
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("ddhhmmss");
        uniqueKey = Integer.parseInt(sdf.format(currentDate));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        // Locked views return false, so they take no part in the gesture.
        if (isLocked())
        {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // Returning false on a down that misses the image lets the touch fall through to
                // other views, and this view then gets no more events of that gesture.
                if (hitAnyPart(x, y))
                {
                    selected = true;
                } else
                {
                    selected = false;
                    invalidate();
                    return false;
                }
                // A delete press notifies the listener and returns at once, skipping the
                // touchPoint update and the superclass dispatch.
                if (hitDeleteButton(x, y) != -1)
                {
                    touchMode = 5;//delete bitmap
                    notifyRemoveClick();
                    return true;
                }
                if (hitRotateButton(x, y) != -1)
                {
                    // Seeding lastRotation with the finger's current angle makes the first move
                    // rotate only by how far the finger has turned since.
                    lastRotation =
                        angleBetween(
                            new Point((int) event.getX(), (int) event.getY()),
                            new Point((int) destPoints[8], (int) destPoints[9]));
                    touchMode = 2;//rotate
                } else
                {
                    touchMode = 1;//drag
                }
                moved = false;
                if (pointDownListener != null)
                {
                    pointDownListener.onPointDown(this);
                }
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                if (pointUpListener != null)
                {
                    pointUpListener.onPointUp(this);
                }
                longPressed = false;
                break;
            case MotionEvent.ACTION_MOVE:

                // A move is applied only past the slop from the last applied position, which is
                // then re-based; a smaller move in drag mode sets longPressed, after which every
                // move is applied until the finger lifts.
                if ((Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop)
                    || longPressed)
                {
                    downX = x;
                    downY = y;
                    if (!selected)
                    {
                        moved = true;
                        break;
                    }
                    if (touchMode == 1)//drag
                    {
                        dragTo(x, y);
                    } else if (touchMode == 2)
                    {
                        // The one-finger rotate handle rotates and scales from the same event.
                        moved = true;
                        rotateWith(event);
                        scaleWith(event);
                    }
                } else
                {
                    //long press
                    if (touchMode == 1)
                        longPressed = true;
                }

                break;
            // Lifting any one of several pointers stops manipulation until the next touch down.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                longPressed = false;
                break;
            // Seeds span and angle from the two pointers so the following moves apply only changes
            // since the second finger landed.
            case MotionEvent.ACTION_POINTER_DOWN://scale or rotate
                moved = true;
                lastScale = getSpan(event);
                lastRotation =
                    angleBetween(
                        new Point((int) event.getX(0), (int) event.getY(0)),
                        new Point((int) event.getX(1), (int) event.getY(1)));
                touchMode = 2;
                break;
        }
        // touchPoint is the reference dragTo measures the next step from; the superclass dispatch
        // then reaches onTouchEvent and its double-tap detector.
        touchPoint.x = x;
        touchPoint.y = y;
        invalidate();
        return super.dispatchTouchEvent(event);
    }

    /**
     * Posts one step onto the matrix: 0 translates by deltaX and deltaY, 1 scales by scaleDelta
     * and 2 rotates by rotation minus lastRotation, both about the current mapped centre; any
     * other code only re-maps the points.
     */
    private void setMatrix(int stateChangeCode)
    {
        switch (stateChangeCode)
        {
            case 0:
                matrix.postTranslate(deltaX, deltaY);
                break;
            case 1:
                matrix.postScale(scaleDelta, scaleDelta, destPoints[8], destPoints[9]);
                break;
            case 2:
                matrix.postRotate(rotation - lastRotation, destPoints[8], destPoints[9]);
                break;
        }
        matrix.mapPoints(destPoints, sourcePoints);
        matrix.mapRect(destRect, bitmapRect);
    }

    public int getBitmapHeight()
    {
        return bitmapHeight;
    }

    public int getBitmapWidth()
    {
        return bitmapWidth;
    }

    /**
     * Falls back to the screen's long side (the short side for the width) when no positive canvas
     * size is stored.
     */
    public int getCanvasHeight()
    {
        if (canvasHeight > 0)
        {
            return canvasHeight;
        }
        return ScreenUtils.getLongSide(getContext());
    }

    public int getCanvasWidth()
    {
        if (canvasWidth > 0)
        {
            return canvasWidth;
        }
        return ScreenUtils.getShortSide(getContext());
    }

    /**
     * Returns the live array, not a copy, so writes by callers change hit tests and drawing.
     */
    public float[] getDestPoint()
    {
        return destPoints;
    }

    public int getIndex()
    {
        return index;
    }

    public int getMaterialIndex()
    {
        return materialIndex;
    }

    /**
     * Also the live matrix used for drawing.
     */
    public Matrix getMatrixs()
    {
        return matrix;
    }

    /**
     * Pivot, scale and degree, in the order restoreState accepts them.
     */
    public float[] getMatrixsInfo()
    {
        float[] array = new float[4];

        array[0] = lastPivot.x;
        array[1] = lastPivot.y;
        array[2] = scale;
        array[3] = degree;
        Log.e("getMatrixsInfo", " mScale = " + scale);
        Log.e("getMatrixsInfo", " mDegree = " + degree);
        Log.e("getMatrixsInfo", " mLastPivotx = " + lastPivot.x);
        Log.e("getMatrixsInfo", " mLastPivoty = " + lastPivot.y);
        return array;
    }

    public String getPhotoPath()
    {
        return photoPath;
    }

    public int getPhotoType()
    {
        return photoType;
    }

    public int getRealPhotoHeight()
    {
        return realPhotoHeight;
    }

    public int getRealPhotoWidth()
    {
        return realPhotoWidth;
    }

    public boolean getSelectFlag()
    {
        return selected;
    }

    public String getThemeName()
    {
        return themeName;
    }

    public int getUniqueKey()
    {
        return uniqueKey;
    }

    @Override
    public boolean isSelected()
    {
        return selected;
    }

    /**
     * The superclass draw is not called, so only the bitmap drawn through matrix appears, not the
     * ImageView drawable. The anti-aliasing and bitmap-filtering draw filter is created once and
     * skipped on one listed device model.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (!(android.os.Build.MODEL.equals("3GC101")))
        {
            if (drawFilter == null)
                drawFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.setDrawFilter(drawFilter);
        }
        if (BitmapUtils.isAvailable(bitmap))
        {
            canvas.drawBitmap(bitmap, matrix, null);
        }

        // Border and buttons are shown only for a selected item whose photo type is not 5.
        if (selected && photoType != 5)
        {
            drawBorder(canvas);
            drawButtons(canvas);
        }
    }

    /**
     * Feeds events to the double-tap detector; reached through super.dispatchTouchEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (isLocked())
        {
            return false;
        }
        if (gestureDetector.onTouchEvent(event))
        {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * double tap事件的监听器
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Only taps inside the image count; the 800 ms cooldown drops repeated double taps,
            // and the flag is cleared on the Timer's own thread.
            int x = (int) e.getX(), y = (int) e.getY();//get double tap point
            if (containsPoint(x, y))
            {
                if (doubleTapCooldown)
                    return true;
                else
                    doubleTapCooldown = true;

                if (doubleTapListener != null)
                    doubleTapListener.onDoubleTapped(PuzzleItemView.this);

                Timer timer = new Timer();
                TimerTask resetTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        doubleTapCooldown = false;
                        // The timer's thread ends with its one task.
                        timer.cancel();
                    }
                };
                timer.schedule(resetTask, 800);
            }
            return true;
        }
    }

    private void notifyRemoveClick()
    {
        if (removeListener != null)
        {
            removeListener.onRemoveClicked(this);
        }
    }

    public void setEditedFlag(boolean edited)
    {
        this.edited = edited;
    }

    public void setInDelAnimation(boolean inDelAnimation)
    {
        this.inDelAnimation = inDelAnimation;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setLock(boolean lock)
    {
        locked = lock;
    }

    public void setMaterialIndex(int index)
    {
        materialIndex = index;
    }

    public void setOnClickRemoveViewListener(OnRemoveClickListener listener)
    {
        removeListener = listener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener)
    {
        doubleTapListener = listener;
    }

    public void setPhotoPath(String path)
    {
        photoPath = path;
    }

    public void setPhotoType(int type)
    {
        photoType = type;
    }

    public void setPointDownListener(OnPointDownListener listener)
    {
        pointDownListener = listener;
    }

    public void setPointUpListener(OnPointUpListener listener)
    {
        pointUpListener = listener;
    }

    public void setRealPhotoHeight(int height)
    {
        realPhotoHeight = height;
    }

    public void setRealPhotoWidth(int width)
    {
        realPhotoWidth = width;
    }

    public void setSelectFlag(boolean flag)
    {
        selected = flag;
    }

    /**
     * Only stores the flag; View's own selected state is left unchanged because super is not
     * called.
     */
    @Override
    public void setSelected(boolean flag)
    {
        selected = flag;
    }

    public void setShadeFrame(boolean flag)
    {
        shadeFrame = flag;
    }

    public void setThemeName(String name)
    {
        themeName = name;
    }

    public void setWhiteFrame(boolean flag)
    {
        whiteFrame = flag;
    }
}
