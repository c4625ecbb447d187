/*
 * Serializable value holder describing one filter by name, color, material and thumbnail strings
 * plus a strength; the strings stay null until set, and strength starts at 0.8.
 */
package com.elvavik.camera.filter.data;

import java.io.Serializable;

public class Filter implements Serializable {

  private String mName;
  private String mColor;
  private String mMaterial;
  private String mThumbnail;

  /**
   * FilterFactory passes this value unchanged to ImageFilter.setIntensity.
   */
  private float mStrength = .8F;

  public String getColor() {
    return mColor;
  }

  public String getMaterial() {
    return mMaterial;
  }

  public String getName() {
    return mName;
  }

  public float getStrength() {
    return mStrength;
  }

  public String getThumbnail() {
    return mThumbnail;
  }

  public void setColor(String mColor) {
    this.mColor = mColor;
  }

  public void setMaterial(String mMaterial) {
    this.mMaterial = mMaterial;
  }

  public void setName(String mName) {
    this.mName = mName;
  }

  public void setStrength(float mStrength) {
    this.mStrength = mStrength;
  }

  public void setThumbnail(String mThumbnail) {
    this.mThumbnail = mThumbnail;
  }
}
