/*
 * Holds the two GL programs that the render engine draws with, along with a one-slot texture id
 * array. The getters return null until initPrograms builds the programs, and again after release.
 * release frees each program and nulls it, so a second call does nothing.
 */
package com.elvavik.camera.preview.core;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.gles.GlProgram;
import com.elvavik.library.log.Logger;

public class GlPrograms {
  private static final String TAG = "i";

  private GlProgram textureProgram;
  private GlProgram outputProgram;

  private Logger logger = LogcatLogger.getInstance();

  /* Texture id buffer reused by the draw call */
  private int[] textureIds = new int[1];

  GlPrograms() {
  }

  void initPrograms(){
    logger.log("initPrograms", Logger.LogLevel.DEBUG);
    this.textureProgram = new GlProgram(1);
    this.outputProgram = new GlProgram(5);
  }

  void release(){
    logger.log("release", Logger.LogLevel.DEBUG);
    if (this.textureProgram != null) {
      this.textureProgram.release();
      this.textureProgram = null;
    }
    if (this.outputProgram != null) {
      this.outputProgram.release();
      this.outputProgram = null;
    }
  }

  int[] getTextureIds(){
    return this.textureIds;
  }

  public GlProgram getTextureProgram(){
    return this.textureProgram;
  }
  public GlProgram getOutputProgram(){
    return this.outputProgram;
  }

}
