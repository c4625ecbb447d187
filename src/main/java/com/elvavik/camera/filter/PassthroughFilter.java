/*
 * Copies the input texture to the output unchanged, using BaseFilter's default attribute and
 * sampler names with no extra uniforms or hooks.
 */
package com.elvavik.camera.filter;

import android.content.Context;

public class PassthroughFilter extends BaseFilter {
    public final static String TAG = "g";

    public PassthroughFilter(Context context) {
        super(context);
    }

    //============== Override for build shaders ============= //
    @Override
    public String getVertexShader() {
        return "precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}";
    }

    @Override
    public String getFragmentShader() {
        // Samples srcTexture, the name BaseFilter binds to unit 0, and writes the texel including
        // its alpha, whereas the other filters here force alpha to 1.
        return "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D srcTexture;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = texture2D(srcTexture, textureCoordinate);\n" +
                "}\n";
    }

}
