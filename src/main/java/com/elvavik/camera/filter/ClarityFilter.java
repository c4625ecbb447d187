/*
 * Draws the input texture adjusted toward a second texture. Where the input is darker than the
 * second texture's colour, the difference is added back scaled by clarityAlpha, plus a small fixed
 * lift. Callers pass the second texture through drawWithSecondTexture, which stores its id and
 * then runs the base draw sequence. Within that sequence, the bindInputTexture hook binds the
 * second texture to unit 1 and the bindTextureCoords hook feeds the same coordinates to a second
 * attribute.
 */
package com.elvavik.camera.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class ClarityFilter extends BaseFilter {
    public final static String TAG = "c";
    private int textureCoord2Location = -1;
    private int texture2Location = -1;
    private int clarityAlphaLocation = -1;
    /**
     * Bound to texture unit 1 on each draw; -1 until drawWithSecondTexture sets it.
     */
    private int secondTextureId = -1;
    /**
     * Weight of the correction in the fragment shader, sent on every draw by onSetUniforms.
     */
    private float clarityAlpha = 0.6f;

    public ClarityFilter(Context context) {
        super(context);
    }

    @Override
    protected void onProgramLinked(final int program) {
        super.onProgramLinked(program);
        textureCoord2Location = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        clarityAlphaLocation = GLES20.glGetUniformLocation(programId, "clarityAlpha");
    }

    /**
     * The id must be stored before super.draw because bindInputTexture reads it partway through
     * the draw.
     */
    public void drawWithSecondTexture(final int textureId, final int secondTextureId, final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer) {
        this.secondTextureId = secondTextureId;
        super.draw(textureId, vertexBuffer, textureBuffer);
    }

    @Override
    protected void bindTextureCoords(FloatBuffer textureBuffer) {
        super.bindTextureCoords(textureBuffer);
        ((Buffer) textureBuffer).position(0);
        // Stride 0 means tightly packed, the same layout as the base's stride of 8 for two floats,
        // so both coordinate attributes read identical values.
        GLES20.glVertexAttribPointer(textureCoord2Location, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoord2Location);
    }

    @Override
    protected void onDrawFinished() {
        super.onDrawFinished();
        // Disabled here because the base only disables its own two attributes.
        GLES20.glDisableVertexAttribArray(textureCoord2Location);
    }

    @Override
    protected void bindInputTexture(final int inputTexture) {
        super.bindInputTexture(inputTexture);
        // Skipped when the linked program lacks the uniform, leaving unit 1 untouched.
        if (texture2Location != -1) {
            // 纹理贴图 2
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId);
            GLES20.glUniform1i(texture2Location, 1);
        }
    }

    @Override
    protected void onSetUniforms() {
        super.onSetUniforms();
        GLES20.glUniform1f(clarityAlphaLocation, clarityAlpha);
    }

    //============== Override for build shaders ============= //
    @Override
    public String getVertexShader() {
        return "precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "}";
    }

    @Override
    public String getFragmentShader() {
        // Trace for one channel with clarityAlpha 0.6: an input of 0.5 and a second-texture value
        // of 0.6 give diff -0.1, so the input changes by (-0.1 + 0.015) * 0.6 = -0.051, to 0.449.
        // When the input is at or above the second texture, diff clamps to 0 and the input rises
        // by 0.015 * 0.6 = 0.009. The max only clamps the low end at 0.
        return "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "uniform float clarityAlpha;\n" +
                "void main()\n" +
                "{\n" +
                "    vec3 iColor = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
                "    vec3 meanColor = texture2D(inputImageTexture2, textureCoordinate2).rgb;\n" +
                "    vec3 diffColor = iColor - meanColor;\n" +
                "    diffColor = min(diffColor, 0.0);\n" +
                "    iColor += (diffColor + 0.015) * clarityAlpha;\n" +
                "    iColor = max(iColor, 0.0);\n" +
                "    gl_FragColor = vec4(iColor, 1.0);\n" +
                "}";
    }
}
