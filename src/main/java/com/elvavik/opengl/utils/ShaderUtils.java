/*
 * Compiles GLSL ES shaders and links them into a program, returning 0 as the failure value at each
 * step. When compiling or linking fails, it logs the GL info log. createProgram calls
 * compileShader once per stage and deletes shader objects it no longer needs after a fragment
 * compile failure, a link failure or a successful link.
 */
package com.elvavik.opengl.utils;

import android.opengl.GLES20;
import android.util.Log;

public class ShaderUtils {

    public static int compileShader(int type, String shaderCode) {
        // glCreateShader returns 0 on failure; in that case compilation is skipped and 0 is
        // returned below.
        final int shaderHandle = GLES20.glCreateShader(type);

        if (shaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(shaderHandle, shaderCode);
            // Compile the shader.
            GLES20.glCompileShader(shaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // A status of 0 (GL_FALSE) means compilation failed; the shader is deleted so the
            // caller only sees 0.
            if (compileStatus[0] == 0) {
                // If the compilation failed, delete the shader.
                Log.e("ShaderUtils", GLES20.glGetShaderInfoLog(shaderHandle));
                GLES20.glDeleteShader(shaderHandle);
                return 0;
            }
        }
        if (shaderHandle == 0) {
            return 0;
        }
        return shaderHandle;
    }

    public static int createProgram(String vertexShaderCode, String fragShaderCode) {
        final int vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        if (vertexShaderHandle == 0) {
            return vertexShaderHandle;
        }

        final int fragShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragShaderCode);
        if (fragShaderHandle == 0) {
            // The vertex shader already compiled, so it is deleted before reporting failure.
            GLES20.glDeleteShader(vertexShaderHandle);
            return fragShaderHandle;
        }

        int program = GLES20.glCreateProgram();
        if (program == 0) {
            return 0;
        }

        // Bind the vertex shader to the program.
        GLES20.glAttachShader(program, vertexShaderHandle);

        // Bind the fragment shader to the program.
        GLES20.glAttachShader(program, fragShaderHandle);

        // Link the two shaders together into a program.
        GLES20.glLinkProgram(program);
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            Log.e("ShaderUtils", "Error linking program:");
            Log.e("ShaderUtils", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertexShaderHandle);
            GLES20.glDeleteShader(fragShaderHandle);
            return 0;
        }

        // Delete shader.
        GLES20.glDeleteShader(vertexShaderHandle);
        GLES20.glDeleteShader(fragShaderHandle);

        return program;
    }

}
