/*
 * Final skin-smoothing pass. It blends the input toward a mean texture by a weight derived from a
 * variance texture and the input's red level, then sharpens using a high-pass of the input's green
 * channel. drawWithTextures stores the mean and variance texture ids and runs the base draw. The
 * overridden hooks bind these textures to units 1 and 2, feed the same coordinates to two extra
 * attributes, and set the blur, one-pixel offset and sharpen uniforms.
 */
package com.elvavik.camera.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SkinSmoothFilter extends BaseFilter {
    public final static String TAG = "h";
    private int textureCoord2Location = -1;
    private int textureCoord3Location = -1;
    private int inputImage2Location = -1;
    private int inputImage3Location = -1;
    private int blurAlphaLocation = -1;
    private int widthOffsetLocation = -1;
    private int heightOffsetLocation = -1;
    private int sharpenLocation = -1;

    /**
     * Texture ids bound to units 1 and 2; drawWithTextures sets them before each draw, and they
     * are -1 until then.
     */
    private int meanTextureId = -1;
    private int varianceTextureId = -1;
    /**
     * Scaled by 0.6 when sent to the shader.
     */
    private float blurAlpha = 1f;
    /**
     * Mix weight between the smoothed colour and its sharpened version; 0 leaves the smoothed
     * colour as is.
     */
    private float sharpenValue = 0.35f;

    public SkinSmoothFilter(Context context) {
        super(context);
    }

    @Override
    protected void onProgramLinked(final int program) {
        super.onProgramLinked(program);
        // Looked up after the base locations; any name absent from the linked shader yields -1.
        textureCoord2Location = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        textureCoord3Location = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate3");
        inputImage2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        inputImage3Location = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
        blurAlphaLocation = GLES20.glGetUniformLocation(programId, "blurAlpha");
        widthOffsetLocation = GLES20.glGetUniformLocation(programId, "widthOffset");
        heightOffsetLocation = GLES20.glGetUniformLocation(programId, "heightOffset");
        sharpenLocation = GLES20.glGetUniformLocation(programId, "sharpen");
    }

    /**
     * Both ids must be stored before super.draw, because bindInputTexture reads them during the
     * draw.
     */
    public void drawWithTextures(final int textureId, final int meanTextureId, final int varianceTextureId, final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer) {
        this.meanTextureId = meanTextureId;
        this.varianceTextureId = varianceTextureId;
        super.draw(textureId, vertexBuffer, textureBuffer);
    }

    @Override
    protected void bindTextureCoords(FloatBuffer textureBuffer) {
        super.bindTextureCoords(textureBuffer);
        ((Buffer) textureBuffer).position(0);
        // All three coordinate attributes read the same buffer at stride 0 (tightly packed pairs),
        // so the mean and variance textures are sampled at the same points as the input.
        GLES20.glVertexAttribPointer(textureCoord2Location, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoord2Location);

        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(textureCoord3Location, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoord3Location);
    }

    @Override
    protected void onDrawFinished() {
        super.onDrawFinished();
        GLES20.glDisableVertexAttribArray(textureCoord2Location);
        // super only disables the base's two attributes, so the two extra ones are disabled here.
        GLES20.glDisableVertexAttribArray(textureCoord3Location);
    }

    /**
     * Takes effect on the next draw through onSetUniforms.
     */
    public void setBlurAlpha(float alpha) {
        this.blurAlpha = alpha;
    }

    @Override
    protected void bindInputTexture(final int inputTexture) {
        super.bindInputTexture(inputTexture);
        // Each extra texture is bound only if its sampler exists in the linked program.
        if (inputImage2Location != -1) {
            // 纹理贴图 2
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, meanTextureId);
            GLES20.glUniform1i(inputImage2Location, 1);
        }

        if (inputImage3Location != -1) {
            // 纹理贴图 3
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, varianceTextureId);
            GLES20.glUniform1i(inputImage3Location, 2);
        }
    }

    @Override
    protected void onSetUniforms() {
        super.onSetUniforms();
        // With the default blurAlpha of 1, the shader receives 0.6.
        GLES20.glUniform1f(blurAlphaLocation, blurAlpha * 0.6f);
        // One pixel in texture units, e.g. 1 / 720 ≈ 0.00139, used for the 3x3 neighbour samples;
        // this requires setOutputSize before the first draw.
        GLES20.glUniform1f(widthOffsetLocation, 1f / outputWidth);
        GLES20.glUniform1f(heightOffsetLocation, 1f / outputHeight);
        GLES20.glUniform1f(sharpenLocation, sharpenValue);
    }

    //============== Override for build shaders ============= //
    @Override
    public String getVertexShader() {
        return "precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                "attribute vec4 inputTextureCoordinate3;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                "varying vec2 textureCoordinate3;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
                "}";
    }

    /**
     * The second half applies a 3x3 kernel to green (0.25 at the centre, 0.125 on edges, 0.0625 on
     * corners, summing to 1) and sets hPass = g - blur + 0.5. It then moves resultColor by 2 *
     * hPass - 1, clamped at 0 below hPass 0.5 and at 1 above. For example, hPass 0.6 on a value of
     * 0.5 gives 0.7, which sharpen 0.35 mixes to 0.57.
     */
    @Override
    public String getFragmentShader() {
        // The blend weight kMin is (1 - v / (v + 0.1)) * p * blurAlpha, where v is the mean of the
        // variance texture's channels and p = clamp((min(r, meanR - 0.1) - 0.2) * 4, 0, 1). An
        // input red of 0.3 with a mean red of 0.5 gives p = 0.4, and v = 0.1 halves that, so kMin
        // = 0.2 * 0.6 = 0.12 at the default blurAlpha.
        return "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                "varying vec2 textureCoordinate3;\n" +
                "uniform sampler2D srcTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "uniform sampler2D inputImageTexture3;\n" +
                "uniform float blurAlpha;\n" +
                "uniform float widthOffset;\n" +
                "uniform float heightOffset;\n" +
                "uniform float sharpen;\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 iColor = texture2D(srcTexture, textureCoordinate);\n" +
                "    vec4 meanColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    vec4 varColor = texture2D(inputImageTexture3, textureCoordinate3);\n" +
                "    float theta = 0.1;\n" +
                "    float p = clamp((min(iColor.r, meanColor.r - 0.1) - 0.2) * 4.0, 0.0, 1.0);\n" +
                "    float meanVar = (varColor.r + varColor.g + varColor.b) / 3.0;\n" +
                "    float kMin; vec3 resultColor;\n" +
                "    kMin = (1.0 - meanVar / (meanVar + theta)) * p * blurAlpha;\n" +
                "    resultColor = mix(iColor.rgb, meanColor.rgb, kMin);\n" +
                "\n" +
                "    float sum = 0.25*iColor.g;\n" +
                "    sum += 0.125*texture2D(srcTexture,textureCoordinate+vec2(-widthOffset,0.0)).g;\n" +
                "    sum += 0.125*texture2D(srcTexture,textureCoordinate+vec2(widthOffset,0.0)).g;\n" +
                "    sum += 0.125*texture2D(srcTexture,textureCoordinate+vec2(0.0,-heightOffset)).g;\n" +
                "    sum += 0.125*texture2D(srcTexture,textureCoordinate+vec2(0.0,heightOffset)).g;\n" +
                "    sum += 0.0625*texture2D(srcTexture,textureCoordinate+vec2(widthOffset,heightOffset)).g;\n" +
                "    sum += 0.0625*texture2D(srcTexture,textureCoordinate+vec2(-widthOffset,-heightOffset)).g;\n" +
                "    sum += 0.0625*texture2D(srcTexture,textureCoordinate+vec2(-widthOffset,heightOffset)).g;\n" +
                "    sum += 0.0625*texture2D(srcTexture,textureCoordinate+vec2(widthOffset,-heightOffset)).g;\n" +
                "\n" +
                "    float hPass = iColor.g-sum+0.5;\n" +
                "    float flag = step(0.5, hPass);\n" +
                "    vec3 color = mix(max(vec3(0.0), (2.0*hPass + resultColor - 1.0)), min(vec3(1.0), (resultColor + 2.0*hPass - 1.0)), flag);\n" +
                "    color = mix(resultColor.rgb, color.rgb, sharpen);\n" +
                "\n" +
                "    gl_FragColor = vec4(color, 1.0);\n" +
                "}";
    }
}
