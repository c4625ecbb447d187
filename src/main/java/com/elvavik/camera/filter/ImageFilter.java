/*
 * Maps each source pixel through a colour lookup image and blends the result over the original.
 * The lookup image named by setAssetPath reaches the base class through getTexturePaths; each draw
 * binds the first of textureIds to unit 1 and uploads intensity, and afterwards unit 1 is cleared
 * and unit 0 made active again.
 */
package com.elvavik.camera.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * Colour filter from a material: a 512x512 lookup image of 8x8 tiles, one tile per blue level,
 * red across and green down each tile. intensity mixes the looked-up colour over the source.
 * PassthroughFilter gives the vertex shader.
 */
public class ImageFilter extends PassthroughFilter {
    private String assetPath;
    private int lookupTextureLocation = -1;
    private int intensityLocation = -1;

    public ImageFilter(Context context) {
        super(context);
    }

    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }

    @Override
    protected ArrayList<String> getTexturePaths() {
        ArrayList<String> paths = new ArrayList<>();
        // assetPath is read here, not in setAssetPath, so it must be set before the base class
        // asks for its texture paths; if it is unset, the list holds a single null.
        paths.add(assetPath);
        return paths;
    }

    @Override
    protected void onProgramLinked(int program) {
        super.onProgramLinked(program);
        lookupTextureLocation = GLES20.glGetUniformLocation(programId, "lookupTexture");
        intensityLocation = GLES20.glGetUniformLocation(programId, "intensity");
    }

    @Override
    protected void onSetUniforms() {
        super.onSetUniforms();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds.get(0));
        // The sampler uniform takes the unit number 1, not the texture id.
        GLES20.glUniform1i(lookupTextureLocation, 1);
        GLES20.glUniform1f(intensityLocation, intensity);
    }

    @Override
    protected void onDrawFinished() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Making unit 0 active again sends later texture binds, including the base class's, to
        // unit 0 rather than unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        super.onDrawFinished();
    }

    @Override
    public String getFragmentShader() {
        // With 64 blue levels, blue 0.5 gives 31.5: tile 31 has origin (0.875, 0.375), tile 32 has
        // origin (0, 0.5), and the two samples mix half and half; the half-texel offset and the
        // 1/512 shrink keep every sample inside its tile.
        return "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D srcTexture;\n" +
                "uniform sampler2D lookupTexture;\n" +
                "uniform float intensity;\n" +
                "vec2 tile(float index, vec3 color)\n" +
                "{\n" +
                "    vec2 origin = vec2(mod(index, 8.0), floor(index / 8.0)) * 0.125;\n" +
                "    return origin + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n" +
                "}\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(srcTexture, textureCoordinate);\n" +
                "    float blue = color.b * 63.0;\n" +
                "    vec4 low = texture2D(lookupTexture, tile(floor(blue), color.rgb));\n" +
                "    vec4 high = texture2D(lookupTexture, tile(ceil(blue), color.rgb));\n" +
                "    vec4 mapped = mix(low, high, fract(blue));\n" +
                "    gl_FragColor = vec4(mix(color.rgb, mapped.rgb, intensity), color.a);\n" +
                "}";
    }
}
