/*
 * Extends TextureBrush and always draws with its own vertex buffer built from
 * Coordinates.vertices, ignoring the buffer passed to draw.
 */
package com.elvavik.opengl.brush;

import android.opengl.GLES20;

import com.elvavik.camera.filter.utils.Rotation;
import com.elvavik.opengl.Coordinates;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RotationBrush extends TextureBrush {
    private FloatBuffer vertexBuffer;
    private Rotation rotation;
    private boolean flipX;
    private boolean flipY;

    protected RotationBrush() {
        super(null);
    }

    @Override
    protected void onInit() {
        super.onInit();
        vertexBuffer = ByteBuffer.allocateDirect(Coordinates.vertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(Coordinates.vertices);
        rotation = Rotation.NORMAL;
        flipY = false;
        flipX = false;
    }

    @Override
    protected void bindPosition(FloatBuffer ignore) {
        // put left the position at the end, so it is rewound; Coordinates.vertices must hold 3
        // floats per vertex for the 12-byte stride.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12,
                vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
    }

    public enum RotationType {
        CCW,
        CW
    }
}
