/*
 * Compiles GLES 2.0 shaders and links them into programs, returning the GL object name or 0 on
 * failure, with the info log sent to the Android log. linkProgram compiles the vertex shader and
 * then the fragment shader through compileShader before linking them; calls need a current GL
 * context on the calling thread.
 */
package com.elvavik.camera.filter.utils;

import android.opengl.GLES20;
import android.util.Log;

public class ShaderUtils {

  public static int compileShader(int type, String code) {
    final int[] args = new int[1];
    final int shader = GLES20.glCreateShader(type);

    if (shader == 0) {
      return 0;
    }

    GLES20.glShaderSource(shader, code);
    GLES20.glCompileShader(shader);
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, args, 0);

    // Status 0 means the compile failed; the shader is deleted so only a compiled name or 0 is
    // returned.
    if (args[0] == 0) {
      Log.e("ShaderUtils", GLES20.glGetShaderInfoLog(shader));
      GLES20.glDeleteShader(shader);
      return 0;
    }

    return shader;
  }

  public static int linkProgram(String vertexCode, String fragmentCode) {

    final int[] args = new int[1];

    int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexCode);
    if (vertexShader == 0) {
      return 0;
    }

    int fragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode);
    if (fragShader == 0) {
      GLES20.glDeleteShader(vertexShader);
      return 0;
    }

    final int program = GLES20.glCreateProgram();

    if (program == 0) {
      return 0;
    }

    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragShader);
    GLES20.glLinkProgram(program);

    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, args, 0);
    if (args[0] == 0) {
      Log.e("ShaderUtils", "Error linking program:");
      Log.e("ShaderUtils", GLES20.glGetProgramInfoLog(program));
      GLES20.glDeleteProgram(program);
      return 0;
    }

    // After a successful link the shaders are only flagged for deletion; GL frees them when the
    // program that holds them is deleted.
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(fragShader);

    return program;
  }

}
