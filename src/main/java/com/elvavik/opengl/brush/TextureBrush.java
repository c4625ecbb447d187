/*
 * Copies a texture to the output with alpha forced to 1, moving vertices by the u_Matrix of the
 * inherited vertex shader. A 4x4 matrix buffer starts as the identity in onInit and is replaced by
 * setMatrix. draw always uses that buffer, while drawWithMatrix can upload the identity instead.
 * The source texture is bound to unit 0 in onPreDraw, after the attributes are bound.
 */
package com.elvavik.opengl.brush;

import android.content.Context;
import android.opengl.GLES20;

import com.elvavik.camera.filter.utils.TextureRotationUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureBrush extends BaseBrush {
    private FloatBuffer matrixBuffer;
    private int textureLocation;
    private int matrixLocation;

    public TextureBrush(Context context) {
        super(context);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Four bytes per float; rewinding lets glUniformMatrix4fv read from the first element.
        matrixBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.IDENTITY_MATRIX.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        matrixBuffer.put(TextureRotationUtils.IDENTITY_MATRIX).position(0);
    }

    @Override
    protected void onProgramCreated(int programId) {
        super.onProgramCreated(programId);
        textureLocation = GLES20.glGetUniformLocation(programId, "texture");
        matrixLocation = GLES20.glGetUniformLocation(programId, "u_Matrix");
    }

    @Override
    public void draw(int srcTexID, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        drawWithMatrix(srcTexID, vertexBuffer, textureBuffer, false);
    }

    /**
     * When useIdentityMatrix is true, the identity matrix is uploaded and the matrix from setMatrix
     * is skipped. When false, the matrix from setMatrix is used, which is the identity until set.
     */
    public void drawWithMatrix(int srcTexID, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, boolean useIdentityMatrix) {
        // When blending is enabled, ONE/ZERO makes the source replace the destination; this blend
        // state stays set after the call returns.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);

        textureId = srcTexID;
        runPendingTasks();
        GLES20.glUseProgram(getProgram());
        runPreDrawTasks();
        bindPosition(vertexBuffer);
        bindTexCoord(textureBuffer);
        onPreDraw();
        // Uploaded while the program is current and before onDraw issues the draw call.
        if (useIdentityMatrix) {
            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, TextureRotationUtils.IDENTITY_MATRIX, 0);
        } else {
            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrixBuffer);
        }
        onDraw();
    }

    public void setMatrix(float[] matrix) {
        // clear resets position and limit. A matrix longer than the capacity throws
        // BufferOverflowException, and a shorter one leaves the remaining old values in place.
        matrixBuffer.clear();
        matrixBuffer.put(matrix).position(0);
    }

    @Override
    public String getFragmentShader() {
        return "precision highp float;\n" +
                "uniform sampler2D texture;\n" +
                "varying vec2 v_TextureCoordinates;\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 src = texture2D(texture, v_TextureCoordinates);\n" +
                "    gl_FragColor = vec4(src.rgb, 1.0);\n" +
                "}";
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureLocation, 0);
        }
    }
}
