/*
 * Draws the image as a circle or a rounded rectangle by painting through a BitmapShader instead of
 * letting the ImageView draw its drawable. Each setImage call turns the new drawable into a
 * bitmap, and onSizeChanged rebuilds the corner rectangles. Both then run updateShader, which
 * needs a bitmap and a laid-out size; it sizes the border and content areas and calls updateMatrix
 * to place the bitmap inside the content area. onDraw paints only with that shader and the border
 * paint, so nothing shows until a bitmap exists and the view has a size.
 */
package com.elvavik.kawaiicam.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.elvavik.kawaiicam.R;

public class CircleImageView extends AppCompatImageView {

    private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Area inside the border, in view pixels, that the image fills; the shader matrix is shifted
     * by borderWidth so the bitmap lands here.
     */
    private final RectF contentRect = new RectF();
    private final RectF viewRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private Bitmap image;
    private BitmapShader shader;
    /**
     * Radius of the drawn image circle: half of the smaller side of contentRect.
     */
    private float contentRadius;
    private int imageWidth;
    private int imageHeight;
    /**
     * Radius on which the border stroke is centred, so that with a stroke of borderWidth its outer
     * edge meets the view's shorter edge.
     */
    private float borderRadius;
    private int borderColor = Color.BLACK;
    private int borderWidth = 0;
    private ColorFilter colorFilter;


    /**
     * True paints a circle in onDraw; false paints a rectangle with cornerRadius corners.
     */
    private boolean circle = false;
    private int cornerRadius = 0;

    /**
     * 0 fits the bitmap to the content box by the view's scale type; 1 to 4 apply the fixed
     * scaleFactor and anchor the bitmap as updateMatrix shows.
     */
    private int scaleMode = 0;
    /**
     * Scale
     */
    private float scaleFactor = 1.0f;
    /**
     * A corner whose flag is false is painted square over the rounded rectangle in onDraw; all
     * four default to true in the constructor.
     */
    private boolean topLeftRounded;
    private boolean bottomLeftRounded;
    private boolean topRightRounded;
    private boolean bottomRightRounded;
    /**
     * Rebuilt in onSizeChanged and null until the first size change, which onDraw checks before
     * drawing.
     */
    private RectF bounds;
    private RectF cornerTopLeft;
    private RectF cornerBottomLeft;
    private RectF cornerTopRight;
    private RectF cornerBottomRight;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads border, shape and scale settings from the CircleImageView styleable; any attribute
        // the layout leaves out keeps the default given here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView,
                defStyleAttr, 0);

        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
        borderColor = a.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK);

        cornerRadius = a.getDimensionPixelSize(R.styleable.CircleImageView_civ_shape_round_radius, 0);
        circle = a.getBoolean(R.styleable.CircleImageView_civ_shape_circle, false);
        topLeftRounded = a.getBoolean(R.styleable.CircleImageView_civ_shape_left_top, true);
        bottomLeftRounded = a.getBoolean(R.styleable.CircleImageView_civ_shape_left_bottom, true);
        topRightRounded = a.getBoolean(R.styleable.CircleImageView_civ_shape_right_top, true);
        bottomRightRounded = a.getBoolean(R.styleable.CircleImageView_civ_shape_right_bottom, true);

        scaleMode = a.getInt(R.styleable.CircleImageView_civ_scale_mode, 0);
        scaleFactor = a.getFloat(R.styleable.CircleImageView_civ_scale_value, 1f);

        a.recycle();

    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        try {
            if (drawable instanceof BitmapDrawable) {
                // A BitmapDrawable hands back its own bitmap; any other drawable is rendered into
                // a new ARGB_8888 bitmap.
                return ((BitmapDrawable) drawable).getBitmap();
            } else {
                Bitmap bitmap;

                if (drawable instanceof ColorDrawable) {
                    // A ColorDrawable has no intrinsic size, so a 2x2 bitmap is enough for the
                    // clamped shader to spread its colour.
                    bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
                } else {
                    // Drawables without an intrinsic size report -1 here, and createBitmap then
                    // throws IllegalArgumentException; the catch turns that into null, as it does
                    // for an OutOfMemoryError.
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
                }

                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    private void updateShader() {
        if (image == null) {
            return;
        }

        // Both early returns leave the previous shader in place; onSizeChanged reruns this method
        // once the view has a size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CLAMP repeats the bitmap's edge pixels wherever the matrix leaves the shape uncovered.
        shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        imageHeight = image.getHeight();
        imageWidth = image.getWidth();

        {
            viewRect.set(0, 0, getWidth(), getHeight());
            // The stroke is centred on this radius, so subtracting borderWidth keeps its outer
            // half inside the view: for a 100x100 view with a 4 px border the radius is 48 and the
            // stroke spans 46 to 50.
            borderRadius = Math.min((viewRect.height() - borderWidth) / 2f, (viewRect.width() - borderWidth) / 2f);

            // Insetting by borderWidth on each side gives 4 to 96 in that example, a 92 px box
            // whose half, 46, is contentRadius and meets the stroke's inner edge.
            contentRect.set(borderWidth, borderWidth, viewRect.width() - borderWidth, viewRect.height() - borderWidth);
            contentRadius = Math.min(contentRect.height() / 2f, contentRect.width() / 2f);

            // updateMatrix reads the shader just created and the image size read above, so it must
            // run after them.
            updateMatrix();
            invalidate();
        }
    }

    private void updateMatrix() {
        float scale;
        float dx = 0.0f;
        float dy = 0.0f;
        // Mode 0 scales the bitmap so it covers the box, as with centre crop: a 200x100 bitmap in
        // a 100x100 box gives 20000 > 10000, so scale is 100 / 100 = 1 and dx is (100 - 200) / 2 =
        // -50, cutting 50 px from each side.
        if (scaleMode == 0) {
            float boxHeight = contentRect.height();
            float boxWidth = contentRect.width();
            // A circle shows only the square of the smaller side, so the fit is done against that
            // square.
            if (circle) {
                float min = Math.min(boxWidth, boxHeight);
                boxWidth = min;
                boxHeight = min;
            }
            ScaleType scaleType = getScaleType();
            if (imageWidth * boxHeight > imageHeight * boxWidth) {
                scale = boxHeight / imageHeight;
                dx = (boxWidth - imageWidth * scale) * 0.5f;
            } else {
                scale = boxWidth / imageWidth;
                dy = (boxHeight - imageHeight * scale) * 0.5f;
            }
            // FIT_START drops the centring offset, so the overflow is cut from the right or
            // bottom; FIT_END doubles it, so the overflow is cut from the left or top.
            if (scaleType == ScaleType.FIT_START) {
                dx = 0.0f;
                dy = 0.0f;
            } else if (scaleType == ScaleType.FIT_END) {
                dx *= 2.0f;
                dy *= 2.0f;
            }
            // Centres the square circle box inside a non-square content area; this adds zero when
            // the box is the whole area.
            dx += (contentRect.width() - boxWidth) / 2.0f;
            dy += (contentRect.height() - boxHeight) / 2.0f;

            shaderMatrix.set(null);
            shaderMatrix.setScale(scale, scale);
            // Offsets are rounded to whole pixels, then shifted by borderWidth because contentRect
            // starts that far from the view edge.
            shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);

        } else {
            // These modes use the fixed scaleFactor. Mode 1 leaves the bitmap at the top left, 2
            // lines its right edge up with the content width plus one pixel, 3 does the same for
            // its bottom edge and the content height, and 4 does both; any other value only
            // scales.
            shaderMatrix.reset();
            shaderMatrix.postScale(scaleFactor, scaleFactor);
            switch (scaleMode) {
                case 1:
                    break;
                case 2:
                    shaderMatrix.postTranslate(contentRect.width() - imageWidth * scaleFactor + 1.0f, 0.0f);
                    break;
                case 3:
                    shaderMatrix.postTranslate(0.0f, contentRect.height() - imageHeight * scaleFactor + 1.0f);
                    break;
                case 4:
                    shaderMatrix.postTranslate(contentRect.width() - imageWidth * scaleFactor + 1.0f, contentRect.height() - imageHeight * scaleFactor + 1.0f);
                    break;
            }
        }

        // shader is non-null here because updateMatrix is called only from updateShader, after the
        // shader is created.
        shader.setLocalMatrix(shaderMatrix);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }

        if (circle) {
            // Centred in the view with contentRadius, so the image fills the area inside the
            // border ring.
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, contentRadius, imagePaint);
        } else {

            //draw bitmap

            // 画背景
            if (bounds != null) {
                // The rounded rectangle covers the whole view rather than contentRect, using
                // cornerRadius on both axes.
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, imagePaint);
            }
            // 根据设置，画四个角的方角矩形
            if (!topLeftRounded && cornerTopLeft != null) {
                // Filling this cornerRadius square with the same shader paints over the rounded
                // corner and leaves it square; the other three corners work the same way.
                canvas.drawRect(cornerTopLeft, imagePaint);
            }
            if (!topRightRounded && cornerTopRight != null) {
                canvas.drawRect(cornerTopRight, imagePaint);
            }
            if (!bottomLeftRounded && cornerBottomLeft != null) {
                canvas.drawRect(cornerBottomLeft, imagePaint);
            }
            if (!bottomRightRounded && cornerBottomRight != null) {
                canvas.drawRect(cornerBottomRight, imagePaint);
            }
        }

        if (borderWidth != 0) {
            // The ring is drawn as a circle at borderRadius in both shape modes whenever
            // borderWidth is non-zero.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, borderPaint);
        }

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each corner square is cornerRadius on a side and anchored to one corner of the new size;
        // with cornerRadius 0 the squares are empty.
        bounds = new RectF(0, 0, w, h);
        cornerTopLeft = new RectF(0, 0, cornerRadius, cornerRadius);
        cornerBottomLeft = new RectF(0, bounds.bottom - cornerRadius, cornerRadius, bounds.bottom);
        cornerTopRight = new RectF(bounds.right - cornerRadius, 0, bounds.right, cornerRadius);
        cornerBottomRight = new RectF(bounds.right - cornerRadius, bounds.bottom - cornerRadius, bounds.right, bounds.bottom);

        // This is usually the first call made with a non-zero size, so the shader and matrix are
        // first built here.
        updateShader();
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Passing true throws IllegalArgumentException; false returns without reaching the
        // superclass.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        // Only the paint colour changes, and no geometry depends on it, so a redraw is enough.
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        // The width changes both radii and the content inset, so the shader and matrix are
        // rebuilt.
        this.borderWidth = borderWidth;
        updateShader();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (cf == colorFilter) {
            return;
        }

        this.colorFilter = cf;
        // The filter goes on imagePaint because onDraw draws the image only through that paint;
        // passing the same reference again does nothing.
        imagePaint.setColorFilter(this.colorFilter);
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Before the first layout getWidth() is 0, so updateShader returns early here and the
        // shader is built later in onSizeChanged.
        super.setImageDrawable(drawable);
        this.image = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        this.image = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // Reads back the drawable the superclass resolved for uri.
        this.image = toBitmap(getDrawable());
        updateShader();
    }
}
