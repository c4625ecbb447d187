package com.elvavik.opengl.tune;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.elvavik.camera.filter.FilterRenderer;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.camera.filter.utils.Rotation;
import com.elvavik.opengl.brush.RotationBrush;
import com.elvavik.opengl.brush.SharpenBrush;
import com.elvavik.opengl.brush.TextureBrush;
import com.elvavik.opengl.render.OffscreenBuffer;
import com.elvavik.opengl.utils.TextureLoader;
import com.elvavik.opengl.widget.GestureGLSurfaceView;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's image pipeline. The panels set the parameters on the UI thread; each frame on the
 * GL thread draws the loaded image through them into the offscreen buffer: rotation, flips and
 * crop (OffscreenBuffer's texture coordinates, the buffer sized to the cropped part), the filter
 * (FilterRenderer), the tone adjustments (ToneBrush), clarity (SharpenBrush) and the overlays
 * (OverlayBrush, through the same crop, rotation and flips). The result stays
 * in the buffer's front framebuffer, which saving reads, and is shown fitted into the surface
 * under the view's zoom matrix.
 */
public class TuneRenderer implements BaseRenderer {
    private final Context context;
    private final ParametersModel params = new ParametersModel();
    private final float[] viewMatrix = new float[16];

    private volatile boolean filterChanged = true;
    private FilterRenderer filterRenderer;
    private ToneBrush toneBrush;
    private SharpenBrush sharpenBrush;
    private TextureBrush screenBrush;
    private OverlayBrush overlayBrush;
    /** Kept, so a new GL context can upload them again. */
    private final List<Bitmap> overlays = new ArrayList<>();
    private final List<Integer> overlayTextures = new ArrayList<>();

    private int viewWidth;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;

    /**
     * type: the only caller passes 0, and nothing reads it. The view is the one the renderer
     * draws for.
     */
    public TuneRenderer(Context context, int type, GestureGLSurfaceView view) {
        this.context = context;
        Matrix.setIdentityM(viewMatrix, 0);
    }

    /** The live parameters; panels snapshot them with cloneParams. */
    public ParametersModel getParams() {
        return params;
    }

    /** null removes the filter. The filter object is kept, so its strength can change in place. */
    public void setFilter(Filter filter) {
        params.mFilter = filter;
        filterChanged = true;
    }

    /** 0..1; applies to the current filter. */
    public void setFilterStrength(float strength) {
        if (params.mFilter != null) {
            params.mFilter.setStrength(strength);
        }
    }

    public void setBrightness(int progress) {
        params.mBrightnessProgress = progress;
    }

    public void setContrast(int progress) {
        params.mContrastProgress = progress;
    }

    public void setSaturation(int progress) {
        params.mSaturationProgress = progress;
    }

    public void setHue(int progress) {
        params.mHueProgress = progress;
    }

    public void setClarity(int progress) {
        params.mClarityProgress = progress;
    }

    public void setFade(int progress) {
        params.mFadeProgress = progress;
    }

    public void setHighLightProgress(int progress) {
        params.mHighLightProgress = progress;
    }

    public void setShadowProgress(int progress) {
        params.mShadowProgress = progress;
    }

    public void setRotation(Rotation rotation) {
        params.mRotation = rotation;
    }

    public void setHorizontalFlip(boolean flip) {
        params.isHorizontalFlip = flip;
    }

    public void setVerticalFlip(boolean flip) {
        params.isVerticalFlip = flip;
    }

    /** Fractions of the unrotated image, top-left origin; the rect is copied. */
    public void setCropRect(RectF cropRect) {
        params.mCropRectF = new RectF(cropRect);
    }

    /**
     * A bitmap drawn over the result from the next frame on, such as the placed stickers: of the
     * loaded picture's size and in its coordinates, so it goes through the same crop, rotation and
     * flips as the picture.
     */
    public void addOverlay(Bitmap overlay) {
        synchronized (overlays) {
            overlays.add(overlay);
        }
    }

    @Override
    public void reinit() {
        // The programs of the old context are gone with it, so every pass is built anew.
        filterRenderer = new FilterRenderer();
        filterChanged = true;
        toneBrush = new ToneBrush(context);
        toneBrush.init();
        sharpenBrush = new SharpenBrush(context);
        sharpenBrush.init();
        screenBrush = new RotationBrush() {
        };
        screenBrush.init();
        overlayBrush = new OverlayBrush(context);
        overlayBrush.init();
        overlayTextures.clear();
    }

    @Override
    public void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    @Override
    public void setMatrix(float[] matrix) {
        synchronized (viewMatrix) {
            System.arraycopy(matrix, 0, viewMatrix, 0, 16);
        }
    }

    @Override
    public void onDraw(OffscreenBuffer buffer, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Nothing is loaded in this GL context yet.
        if (buffer == null || buffer.getOutWidth() == 0 || imageWidth == 0) {
            return;
        }
        ParametersModel p = params;
        RectF crop = p.mCropRectF;
        int width = Math.max(1, Math.round(imageWidth * crop.width()));
        int height = Math.max(1, Math.round(imageHeight * crop.height()));
        if (p.mRotation == Rotation.ROTATION_90 || p.mRotation == Rotation.ROTATION_270) {
            buffer.resize(height, width, false);
        } else {
            buffer.resize(width, height, false);
        }
        buffer.setTextureCoords(p.mRotation, p.isHorizontalFlip, p.isVerticalFlip, crop);
        buffer.draw();

        // Passes between the buffer's own textures keep the image upright with its coordinates.
        FloatBuffer vertices = buffer.getVertexBuffer();
        FloatBuffer coords = buffer.getTextureBuffer();
        if (filterChanged) {
            filterChanged = false;
            if (p.mFilter == null) {
                filterRenderer.release();
            } else {
                filterRenderer.setFilter(context, p.mFilter);
            }
        }
        Filter filter = p.mFilter;
        if (filter != null && filterRenderer.getFilter() != null) {
            filterRenderer.getFilter().setIntensity(filter.getStrength());
            buffer.swapIfResult(filterRenderer.render(buffer.getTexture(), buffer.getBackFrameBuffer(),
                    buffer.getTexture(), buffer.getBackTexture(), buffer.getWidth(), buffer.getHeight()));
        }

        toneBrush.set(p);
        toneBrush.drawToTarget(buffer, vertices, coords);

        if (p.mClarityProgress > 0) {
            sharpenBrush.setSharpness(p.mClarityProgress / 100f);
            sharpenBrush.setSize(buffer.getWidth(), buffer.getHeight());
            sharpenBrush.drawToTarget(buffer, vertices, coords);
        }

        synchronized (overlays) {
            for (int i = overlayTextures.size(); i < overlays.size(); i++) {
                overlayTextures.add(TextureLoader.loadTexture(overlays.get(i), false));
            }
        }
        if (!overlayTextures.isEmpty()) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffer.getFrameBuffer());
            GLES20.glViewport(0, 0, buffer.getWidth(), buffer.getHeight());
            for (int overlay : overlayTextures) {
                overlayBrush.draw(overlay, vertices, buffer.getFlippedTextureBuffer());
            }
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        screenBrush.setMatrix(displayMatrix(buffer.getWidth(), buffer.getHeight()));
        screenBrush.draw(buffer.getTexture(), vertexBuffer, textureBuffer);
    }

    /**
     * The view's zoom matrix applied to the picture fitted into the surface with its aspect
     * kept: a 1200x1600 picture in a 1080x1920 surface fills the width and 0.75 of the height.
     */
    private float[] displayMatrix(int width, int height) {
        float pictureAspect = (float) width / height;
        float viewAspect = viewHeight == 0 ? pictureAspect : (float) viewWidth / viewHeight;
        float[] fit = new float[16];
        Matrix.setIdentityM(fit, 0);
        Matrix.scaleM(fit, 0, Math.min(1f, pictureAspect / viewAspect), Math.min(1f, viewAspect / pictureAspect), 1f);
        float[] result = new float[16];
        synchronized (viewMatrix) {
            Matrix.multiplyMM(result, 0, viewMatrix, 0, fit, 0);
        }
        return result;
    }

    /**
     * Draws a texture over the target, keeping its alpha: Android bitmaps are premultiplied.
     */
    private static class OverlayBrush extends TextureBrush {
        OverlayBrush(Context context) {
            super(context);
        }

        @Override
        protected void onPreDraw() {
            super.onPreDraw();
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public String getFragmentShader() {
            return "precision highp float;\n" +
                    "uniform sampler2D texture;\n" +
                    "varying vec2 v_TextureCoordinates;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_FragColor = texture2D(texture, v_TextureCoordinates);\n" +
                    "}";
        }
    }

    /**
     * One pass for what no brush or filter in the tree does: brightness, contrast, saturation,
     * hue, highlights, shadows and fade. Every value is neutral at its ParametersModel default.
     */
    private static class ToneBrush extends TextureBrush {
        private static final String[] NAMES = {"brightness", "contrast", "saturation", "hue", "highlight", "shadow", "fade"};
        private final int[] locations = new int[NAMES.length];
        private final float[] values = new float[NAMES.length];

        ToneBrush(Context context) {
            super(context);
        }

        void set(ParametersModel p) {
            values[0] = (p.mBrightnessProgress - 50) / 250f;
            values[1] = 1f + (p.mContrastProgress - 50) / 100f;
            values[2] = p.mSaturationProgress / 50f;
            values[3] = (float) Math.PI * (p.mHueProgress - 50) / 50f;
            values[4] = p.mHighLightProgress / 100f;
            values[5] = p.mShadowProgress / 100f;
            values[6] = p.mFadeProgress / 100f;
        }

        @Override
        protected void onProgramCreated(int programId) {
            super.onProgramCreated(programId);
            for (int i = 0; i < NAMES.length; i++) {
                locations[i] = GLES20.glGetUniformLocation(programId, NAMES[i]);
            }
        }

        @Override
        protected void onPreDraw() {
            super.onPreDraw();
            for (int i = 0; i < NAMES.length; i++) {
                GLES20.glUniform1f(locations[i], values[i]);
            }
        }

        @Override
        public String getFragmentShader() {
            return "precision highp float;\n" +
                    "uniform sampler2D texture;\n" +
                    "uniform float brightness, contrast, saturation, hue, highlight, shadow, fade;\n" +
                    "varying vec2 v_TextureCoordinates;\n" +
                    "const vec3 W = vec3(0.299, 0.587, 0.114);\n" +
                    "void main()\n" +
                    "{\n" +
                    "    vec3 c = texture2D(texture, v_TextureCoordinates).rgb + brightness;\n" +
                    "    c = (c - 0.5) * contrast + 0.5;\n" +
                    "    c = mix(vec3(dot(c, W)), c, saturation);\n" +
                    // Hue turns the colour around the grey axis in YIQ.
                    "    float y = dot(c, W);\n" +
                    "    vec2 iq = vec2(dot(c, vec3(0.596, -0.274, -0.322)), dot(c, vec3(0.211, -0.523, 0.312)));\n" +
                    "    iq = vec2(iq.x * cos(hue) - iq.y * sin(hue), iq.x * sin(hue) + iq.y * cos(hue));\n" +
                    "    c = y + vec3(0.956 * iq.x + 0.621 * iq.y, -0.272 * iq.x - 0.647 * iq.y, -1.106 * iq.x + 1.703 * iq.y);\n" +
                    "    float l = dot(c, W);\n" +
                    "    c += highlight * 0.3 * smoothstep(0.5, 1.0, l);\n" +
                    "    c += shadow * 0.3 * (1.0 - smoothstep(0.0, 0.5, l));\n" +
                    "    c = mix(c, c * 0.75 + 0.18, fade);\n" +
                    "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n" +
                    "}";
        }
    }
}
