/*
 * Computes where a camera preview is drawn for a given orientation, surface-texture size and
 * normalized crop rectangle. Setters store the inputs, and updateLayout turns them into a crop
 * size and a draw rectangle offset so the crop lands at the viewport origin. It also produces a
 * vertex rectangle in source pixels, plus a transform matrix and texture coordinates taken from
 * GlConstants. Orientation must be 0, 90, 180 or 270; other values are logged and leave the
 * earlier crop, draw rectangle and matrix in place. correctedOrientation adds 180 degrees when
 * OrientationUtils reports that the hint flips orientation. copyFrom copies every field but shares
 * the matrix and coordinate arrays.
 */
package com.elvavik.camera.preview.core.render;

import android.graphics.RectF;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.constant.GlConstants;
import com.elvavik.camera.preview.util.OrientationUtils;
import com.elvavik.camera.preview.util.Size;
import com.elvavik.camera.preview.gles.DrawRect;
import com.elvavik.library.log.Logger;

public class PreviewLayout {
    private final String TAG = PreviewLayout.class.getSimpleName();
    private Logger logger = LogcatLogger.getInstance();
    private final Size viewSize = new Size();
    private boolean valid;
    /**
     * Derived from orientation and hint in correctOrientation; updateLayout ignores it and uses
     * the raw orientation.
     */
    private int correctedOrientation = 90;
    private int orientation = 90;
    private boolean hint = false;
    /**
     * The default matrix matches the default orientation of 90; textureCoords stays null until the
     * first updateLayout.
     */
    private float[] transformMatrix = GlConstants.TRANSFORM_ROT90;
    private float[] textureCoords;
    private int cropWidth, cropHeight;
    private final DrawRect vertexRect = new DrawRect();
    private final DrawRect drawRect = new DrawRect();
    private final DrawRect viewport = new DrawRect();
    private final RectF cropRect = new RectF(); // normalized crop region
    private final Size surfaceTextureSize = new Size();
    private final Size outputSize = new Size();
    private final Size inputSize = new Size();
    private final Size sourceSize = new Size();

    private void computeLayout(Size size, RectF cropRect, int orientation) {
        int vw, vh;
        // For 90 and 270 the surface's width and height are swapped, so the layout works in the
        // rotated frame.
        if (orientation == 270 || orientation == 90) {
            vw = size.height;
            vh = size.width;
        } else {
            vw = size.width;
            vh = size.height;
        }
        float left, right, top, bottom;
        if (orientation != 0) {
            // Each orientation maps the crop edges into the rotated frame; 90 is the identity
            // mapping.
            if (orientation == 90) {
                left = cropRect.left;
                right = cropRect.right;
                top = cropRect.top;
                bottom = cropRect.bottom;
            } else if (orientation == 180) {
                left = 1.0F - cropRect.bottom;
                right = 1.0F - cropRect.top;
                top = cropRect.left;
                bottom = cropRect.right;
            } else if (orientation == 270) {
                left = 1.0F - cropRect.right;
                right = 1.0F - cropRect.left;
                top = 1.0F - cropRect.bottom;
                bottom = 1.0F - cropRect.top;
            } else {
                // Returning here leaves cropWidth, drawRect and viewport as the previous call set
                // them.
                logger.log("invalid mOrientation", Logger.LogLevel.ERROR);
                return;
            }
        } else {
            // Example: a crop of left 0.25, right 0.75, top 0, bottom 1 gives left 0, right 1, top
            // 0.25, bottom 0.75.
            left = cropRect.top;
            right = cropRect.bottom;
            top = 1.0F - cropRect.right;
            bottom = 1.0F - cropRect.left;
        }
        // Example: orientation 90 with a 1280x720 surface gives vw 720 and vh 1280. A crop of 0..1
        // by 0.25..0.75 then gives 720x640.
        cropWidth = (int)((right - left) * vw + 0.5F);
        cropHeight = (int)((bottom - top) * vh + 0.5F);
        // Negative offsets shift the full vw x vh quad so the crop's corner lands at the viewport
        // origin; in the example above y is -(int)(0.25*1280+0.5) = -320 and x is 0.
        drawRect.x = -(int)(left * vw + 0.5F);
        drawRect.y = -(int)((1.0F - bottom) * vh + 0.5F);
        drawRect.width = vw;
        drawRect.height = vh;
        viewport.x = 0;
        viewport.y = 0;
        viewport.width = cropWidth;
        viewport.height = cropHeight;
    }

    private void applyOrientation(int orientation) {
        if (orientation != 0) {
            if (orientation == 90) {
                transformMatrix = GlConstants.TRANSFORM_ROT90;
                textureCoords = GlConstants.TEXCOORDS_ROT90;
            } else if (orientation == 180) {
                transformMatrix = GlConstants.TRANSFORM_ROT180;
                textureCoords = GlConstants.TEXCOORDS_ROT180;
            } else if (orientation == 270) {
                transformMatrix = GlConstants.TRANSFORM_ROT270;
                textureCoords = GlConstants.TEXCOORDS_ROT270;
            } else {
                logger.log("invalid mOrientation", Logger.LogLevel.ERROR);
            }
        } else {
            transformMatrix = GlConstants.TRANSFORM_ROT0;
            textureCoords = GlConstants.TEXCOORDS_ROT0;
        }
    }

    public int getOrientation() { return orientation; }
    public DrawRect getVertexRect() { return vertexRect; }
    public DrawRect getDrawRect() { return drawRect; }
    public DrawRect getViewport() { return viewport; }
    public Size getSurfaceTextureSize() { return surfaceTextureSize; }
    public Size getInputSize() { return inputSize; }
    public RectF getCropRect() { return cropRect; }
    public Size getViewSize() { return viewSize; }

    public void setOrientation(int o) {
        // An unchanged value returns early; hint changes reach correctedOrientation through
        // setHint.
        if (orientation == o) return;
        logger.log("new processOrientation:" + o, Logger.LogLevel.DEBUG);
        orientation = o;
        correctOrientation();
    }

    public void setViewSize(int w, int h) {
        viewSize.width = w;
        viewSize.height = h;
    }

    /**
     * Values are copied, so later changes to r do not affect this layout.
     */
    public void setCropRect(RectF r) {
        cropRect.left = r.left;
        cropRect.right = r.right;
        cropRect.top = r.top;
        cropRect.bottom = r.bottom;
    }

    public void setSurfaceTextureSize(Size s) {
        applySurfaceTextureSize(s.width, s.height);
    }

    public boolean isValid() { return valid; }
    public int getCorrectedOrientation() { return correctedOrientation; }
    public Size getOutputSize() { return outputSize; }
    public float[] getTransformMatrix() { return transformMatrix; }
    public boolean isHint() { return hint; }
    public int getCropWidth() { return cropWidth; }
    public int getCropHeight() { return cropHeight; }
    public float[] getTextureCoords() { return textureCoords; }
    public int getRawOrientation() { return orientation; }

    public void copyFrom(PreviewLayout other) {
        valid = other.valid;
        correctedOrientation = other.correctedOrientation;
        orientation = other.orientation;
        hint = other.hint;
        viewSize.width = other.viewSize.width;
        viewSize.height = other.viewSize.height;
        // These arrays are shared by reference with the other layout.
        transformMatrix = other.transformMatrix;
        textureCoords = other.textureCoords;
        cropWidth = other.cropWidth;
        cropHeight = other.cropHeight;
        vertexRect.copyFrom(other.vertexRect);
        drawRect.copyFrom(other.drawRect);
        viewport.copyFrom(other.viewport);
        cropRect.set(other.cropRect);
        surfaceTextureSize.width = other.surfaceTextureSize.width;
        surfaceTextureSize.height = other.surfaceTextureSize.height;
        outputSize.width = other.outputSize.width;
        outputSize.height = other.outputSize.height;
        inputSize.width = other.inputSize.width;
        inputSize.height = other.inputSize.height;
        sourceSize.width = other.sourceSize.width;
        sourceSize.height = other.sourceSize.height;
    }

    public void setHint(boolean h) {
        logger.log("setHint", Logger.LogLevel.DEBUG);
        hint = h;
        correctOrientation();
    }

    public void applySurfaceTextureSize(int w, int h) {
        logger.log("setSurfaceTextureSize mWidth:" + w + " mHeight:" + h, Logger.LogLevel.DEBUG);
        surfaceTextureSize.width = w;
        surfaceTextureSize.height = h;
    }

    private void correctOrientation() {
        int co = orientation;
        if (OrientationUtils.flipsOrientation(hint)) {
            // Example: 90 becomes 270, and 270 becomes (450 % 360) = 90.
            co = (orientation + 180) % 360;
        }
        correctedOrientation = co;
        logger.log("corrected mOrientation:" + correctedOrientation, Logger.LogLevel.DEBUG);
    }

    public void setOutputSize(Size s) {
        outputSize.width = s.width;
        outputSize.height = s.height;
    }

    private void computeVertexRect() {
        // Pixels of sourceSize, with y measured from the bottom. Example: source 1280x720 with
        // crop left 0.25, right 0.75, top 0, bottom 0.5 gives x 320, y 360, width 640 and height
        // 360. A source size never set gives an empty rectangle.
        vertexRect.x = (int)(sourceSize.width * cropRect.left + 0.5F);
        vertexRect.y = (int)((1.0F - cropRect.bottom) * sourceSize.height + 0.5F);
        vertexRect.width = (int)(cropRect.width() * sourceSize.width + 0.5F);
        vertexRect.height = (int)(cropRect.height() * sourceSize.height + 0.5F);
    }

    public void updateLayout() {
        // A crop of zero width or height becomes the full frame and is written back, so
        // getCropRect afterwards returns 0..1 on both axes.
        if (cropRect.width() == 0.0F || cropRect.height() == 0.0F) {
            cropRect.left = 0.0F;
            cropRect.right = 1.0F;
            cropRect.top = 0.0F;
            cropRect.bottom = 1.0F;
        }
        // All three steps read fields set beforehand by the setters; the crop is normalized first
        // so computeLayout never sees a degenerate rectangle.
        int o = getRawOrientation();
        computeLayout(getSurfaceTextureSize(), getCropRect(), o);
        computeVertexRect();
        applyOrientation(o);
    }

    public void setSourceSize(int w, int h) {
        // Read only by computeVertexRect.
        sourceSize.width = w;
        sourceSize.height = h;
    }
}
