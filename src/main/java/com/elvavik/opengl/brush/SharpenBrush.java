/*
 * Sharpens a texture in two stages. The vertex shader computes four neighbour coordinates one
 * texel away, plus the centre and edge weights. The fragment shader then combines the five
 * samples. Uniform locations are looked up once in onProgramCreated, when the first draw creates
 * the program. On every draw, onSetup uploads the texel steps and sharpness, and onPreDraw binds
 * the source texture to unit 0, so setSize must be called before drawing.
 */
package com.elvavik.opengl.brush;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Sharpens by subtracting the four neighbouring texels from a boosted centre texel. The texel
 * step comes from the size given to setSize, the size of the texture drawn.
 */
public class SharpenBrush extends BaseBrush {
    /**
     * These initializers run after the super constructor returns and before onProgramCreated
     * replaces the values at the first draw.
     */
    private int textureLocation = -1;
    private int widthFactorLocation = -1;
    private int heightFactorLocation = -1;
    private int sharpnessLocation;
    private float sharpness = 1.0f;

    public SharpenBrush(Context context) {
        super(context);
    }

    @Override
    protected void onInit() {
        super.onInit();
    }

    public void setSharpness(float sharpness) {
        // Read in each draw's onSetup, so a change takes effect on the next draw; 0 gives weights
        // 1 and 0, which leaves the image unchanged.
        this.sharpness = sharpness;
    }

    @Override
    protected void onProgramCreated(int programId) {
        super.onProgramCreated(programId);
        textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
        widthFactorLocation = GLES20.glGetUniformLocation(programId, "imageWidthFactor");
        heightFactorLocation = GLES20.glGetUniformLocation(programId, "imageHeightFactor");
        sharpnessLocation = GLES20.glGetUniformLocation(programId, "sharpness");
    }

    @Override
    public String getVertexShader() {
        // No matrix is applied, so position passes through unchanged. The multipliers depend only
        // on sharpness and so are constant across the quad; sharpness 1 gives centre 5 and edge 1,
        // that is five times the centre minus the four neighbours.
        return "precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 texcoord;\n" +
                " \n" +
                "uniform float imageWidthFactor; \n" +
                "uniform float imageHeightFactor; \n" +
                "uniform float sharpness;\n" +
                "\n" +
                "varying vec2 v_TextureCoordinates;\n" +
                "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate; \n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "\n" +
                "varying float centerMultiplier;\n" +
                "varying float edgeMultiplier;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "\n" +
                "    vec2 widthStep = vec2(imageWidthFactor, 0.0);\n" +
                "    vec2 heightStep = vec2(0.0, imageHeightFactor);\n" +
                "\n" +
                "    v_TextureCoordinates = texcoord.xy;\n" +
                "    leftTextureCoordinate = texcoord.xy - widthStep;\n" +
                "    rightTextureCoordinate = texcoord.xy + widthStep;\n" +
                "    topTextureCoordinate = texcoord.xy + heightStep;     \n" +
                "    bottomTextureCoordinate = texcoord.xy - heightStep;\n" +
                "\n" +
                "    centerMultiplier = 1.0 + 4.0 * sharpness;\n" +
                "    edgeMultiplier = sharpness;\n" +
                "}";
    }

    @Override
    public String getFragmentShader() {
        // The result is (1 + 4s)·centre − s·(sum of neighbours), with alpha from the bottom
        // neighbour's sample. In a flat region with s = 0.5 it gives 3c − 0.5·4c = c, so uniform
        // areas keep their colour.
        return "precision highp float;\n" +
                "varying highp vec2 v_TextureCoordinates;\n" +
                "varying highp vec2 leftTextureCoordinate;\n" +
                "varying highp vec2 rightTextureCoordinate; \n" +
                "varying highp vec2 topTextureCoordinate;\n" +
                "varying highp vec2 bottomTextureCoordinate;\n" +
                "\n" +
                "varying highp float centerMultiplier;\n" +
                "varying highp float edgeMultiplier;\n" +
                "\n" +
                "uniform sampler2D u_Texture;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    highp vec3 textureColor = texture2D(u_Texture, v_TextureCoordinates).rgb;\n" +
                "    highp vec3 leftTextureColor = texture2D(u_Texture, leftTextureCoordinate).rgb;\n" +
                "    highp vec3 rightTextureColor = texture2D(u_Texture, rightTextureCoordinate).rgb;\n" +
                "    highp vec3 topTextureColor = texture2D(u_Texture, topTextureCoordinate).rgb;\n" +
                "    highp vec3 bottomTextureColor = texture2D(u_Texture, bottomTextureCoordinate).rgb;\n" +
                "\n" +
                "    gl_FragColor = vec4((textureColor * centerMultiplier - (leftTextureColor * edgeMultiplier + rightTextureColor * edgeMultiplier + topTextureColor * edgeMultiplier + bottomTextureColor * edgeMultiplier)), texture2D(u_Texture, bottomTextureCoordinate).w);\n" +
                "}";
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // A texture id of -1 skips binding and leaves whatever is bound on unit 0.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureLocation, 0);
        }
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // One texel in texture coordinates: a width of 1080 gives a step of about 0.000926. If
        // setSize was never called, the size is 0 and 1.0f / 0 yields Infinity.
        GLES20.glUniform1f(widthFactorLocation, 1.0f / outputWidth);
        GLES20.glUniform1f(heightFactorLocation, 1.0f / outputHeight);
        GLES20.glUniform1f(sharpnessLocation, sharpness);
    }
}
