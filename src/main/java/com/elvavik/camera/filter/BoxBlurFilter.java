/*
 * Blurs the input with a 3x3 box. The vertex shader precomputes the eight neighbour coordinates,
 * spaced by a stepSize uniform, and the fragment shader averages the nine samples. The stepSize
 * location is looked up once the program links, and the value is set on each draw from a fixed
 * spread divided by the output size.
 */
package com.elvavik.camera.filter;

import android.content.Context;
import android.opengl.GLES20;

public class BoxBlurFilter extends BaseFilter {

    public final static String TAG = "b";
    /**
     * -1 until onProgramLinked runs; glUniform2f ignores location -1.
     */
    private int stepSizeLocation = -1;
    /**
     * Distance in pixels between the centre sample and each neighbour sample, per axis.
     */
    private float spreadX = 13.5f;
    private float spreadY = 13.5f;

    public BoxBlurFilter(Context context) {
        super(context);
    }

    @Override
    protected void onProgramLinked(final int program) {
        super.onProgramLinked(program);
        stepSizeLocation = GLES20.glGetUniformLocation(programId, "stepSize");
    }

    @Override
    protected void onSetUniforms() {
        super.onSetUniforms();
        // Converts the pixel spread to texture units: for a 1080-pixel-wide output, 13.5 / 1080 =
        // 0.0125, so neighbours sit 13.5 pixels away. This needs setOutputSize first; float
        // division by a zero size gives infinity rather than an exception.
        GLES20.glUniform2f(stepSizeLocation, spreadX/outputWidth, spreadY/outputHeight);
    }

    //============== Override for build shaders ============= //
    @Override
    public String getVertexShader() {
        // Packs two neighbour coordinates into each vec4 varying (xy and zw), so the fragment
        // shader reads eight offsets from four varyings instead of computing them per pixel.
        return "precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec4 textureShift_1;\n" +
                "varying vec4 textureShift_2;\n" +
                "varying vec4 textureShift_3;\n" +
                "varying vec4 textureShift_4;\n" +
                "uniform vec2 stepSize;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureShift_1 = vec4(inputTextureCoordinate.xy + vec2(-1.0, -1.0) * stepSize.xy, inputTextureCoordinate.xy + vec2(0.0, -1.0) * stepSize.xy);\n" +
                "    textureShift_2 = vec4(inputTextureCoordinate.xy + vec2(1.0, -1.0) * stepSize.xy, inputTextureCoordinate.xy + vec2(1.0, 0.0) * stepSize.xy);\n" +
                "    textureShift_3 = vec4(inputTextureCoordinate.xy + vec2(1.0, 1.0) * stepSize.xy, inputTextureCoordinate.xy + vec2(0.0, 1.0) * stepSize.xy);\n" +
                "    textureShift_4 = vec4(inputTextureCoordinate.xy + vec2(-1.0, 1.0) * stepSize.xy, inputTextureCoordinate.xy + vec2(-1.0, 0.0) * stepSize.xy);\n" +
                "}";
    }

    @Override
    public String getFragmentShader() {
        // Sums the centre and eight neighbours and multiplies by 0.1111, about 1/9, giving their
        // mean; alpha is forced to 1.
        return "precision highp float;\n" +
                "uniform sampler2D srcTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec4 textureShift_1;\n" +
                "varying vec4 textureShift_2;\n" +
                "varying vec4 textureShift_3;\n" +
                "varying vec4 textureShift_4;\n" +
                "void main()\n" +
                "{\n" +
                "    vec3 sum = texture2D(srcTexture, textureCoordinate).rgb;\n" +
                "    sum += texture2D(srcTexture, textureShift_1.xy).rgb;\n" +
                "    sum += texture2D(srcTexture, textureShift_1.zw).rgb;\n" +
                "    sum += texture2D(srcTexture, textureShift_2.xy).rgb;\n" +
                "    sum += texture2D(srcTexture, textureShift_2.zw).rgb;\n" +
                "    sum += texture2D(srcTexture, textureShift_3.xy).rgb;\n" +
                "    sum += texture2D(srcTexture, textureShift_3.zw).rgb;\n" +
                "    sum += texture2D(srcTexture, textureShift_4.xy).rgb;\n" +
                "    sum += texture2D(srcTexture, textureShift_4.zw).rgb;\n" +
                "    gl_FragColor = vec4(sum * 0.1111, 1.0);\n" +
                "}";
    }
}
