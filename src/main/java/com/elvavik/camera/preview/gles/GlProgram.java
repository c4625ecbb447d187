/*
 * Builds a small shader program for one kind of texture and draws a full textured quad with it,
 * such as the GlConstants buffers and matrices. The constructor picks the sampler and the alpha
 * handling by type, links the program and looks up its attribute and uniform locations. draw then
 * binds everything, issues one triangle strip and unbinds it all again. Both need a current GL
 * context on the calling thread, and release deletes the program.
 */
package com.elvavik.camera.preview.gles;

import android.opengl.GLES20;

import com.elvavik.camera.filter.utils.ShaderUtils;

import java.nio.FloatBuffer;

/**
 * Draws a texture through two 4x4 matrices: the first moves the vertices, the second the texture
 * coordinates. Type 0 samples an external (OES) texture, type 1 a 2D texture drawn opaque, and
 * type 5 (output) a 2D texture keeping its alpha.
 */
public class GlProgram {
    /**
     * Any type other than 0 and 5, such as 1, samples a sampler2D and forces alpha to 1.
     */
    private static final int TYPE_OES = 0;
    private static final int TYPE_OUTPUT = 5;

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "uniform mat4 uMvpMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMvpMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private int program;
    private final int positionLocation;
    private final int textureCoordLocation;
    private final int mvpMatrixLocation;
    private final int texMatrixLocation;

    public GlProgram(int type) {
        String sampler = type == TYPE_OES ? "samplerExternalOES" : "sampler2D";
        String color = type == TYPE_OUTPUT ? "color" : "vec4(color.rgb, 1.0)";
        // An external texture needs the OES image extension declared at the top of the fragment
        // shader.
        String fragmentShader = (type == TYPE_OES ? "#extension GL_OES_EGL_image_external : require\n" : "") +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform " + sampler + " sTexture;\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                "    gl_FragColor = " + color + ";\n" +
                "}\n";
        program = ShaderUtils.linkProgram(VERTEX_SHADER, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMvpMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    /**
     * Draws textureIds[0] (bound to target, e.g. GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES) as a
     * triangle strip of two-component vertices into framebuffer (0 is the current surface), in the
     * current viewport.
     */
    public void draw(FloatBuffer vertices, FloatBuffer textureCoords, int[] textureIds, int target,
                     int framebuffer, float[] mvpMatrix, float[] texMatrix) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureIds[0]);
        // transpose is false, so the matrices are read column-major, the layout that
        // android.opengl.Matrix builds.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        vertices.position(0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // A stride of 8 bytes is two floats per vertex: x and y here, s and t for the texture
        // coordinates.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);
        textureCoords.position(0);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, textureCoords);
        // The vertex count comes from the buffer size, so the 8-float quad gives 4 vertices, which
        // make two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices.capacity() / 2);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        // The bindings are reset so that later GL code starts from the default framebuffer with no
        // program and no texture bound.
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
