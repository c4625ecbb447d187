/*
 * Holds the serializable state of one puzzle item: a four-value matrix, lock and selection flags,
 * a photo string with a numeric type, two frame flags and two pairs of dimensions. Every member is
 * a plain getter or setter, so no value is checked or derived here, and callers keep the fields
 * consistent with each other.
 */
package com.elvavik.kawaiicam.editor.puzzle.model;

import java.io.Serializable;

public class PuzzleItemEntity implements Serializable {
    /**
     * Fixed so that stored instances keep deserializing; renaming or retyping a field can still
     * stop them from being read back.
     */
    private static final long serialVersionUID = 1226506503692570703L;
    /**
     * Starts as four zeros; setMatrixValue can replace it with an array of any length, or with
     * null.
     */
    private float[] mMatrixValue = new float[4];
    private boolean isLock = false;
    private boolean isSelected = false;
    private String mPhotoString;
    private int mPhotoType = 1;
    private boolean isWihteFrame = false;
    private boolean isShadeFrame = false;
    /**
     * All four dimensions stay 0 until set, so a 0 means the setter has not run or was given 0.
     */
    private int mRealPhotoWidth = 0;
    private int mRealPhotoHeight = 0;
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;

    public int getBitmapHeight() {
        return mBitmapHeight;
    }

    public int getBitmapWidth() {
        return mBitmapWidth;
    }

    /**
     * Returns the stored array itself, so writing into it changes this entity.
     */
    public float[] getMatrixValue() {
        return this.mMatrixValue;
    }

    public String getPhotoString() {
        return this.mPhotoString;
    }

    public int getPhotoType() {
        return this.mPhotoType;
    }

    public int getRealPhotoHeight() {
        return this.mRealPhotoHeight;
    }

    public int getRealPhotoWidth() {
        return this.mRealPhotoWidth;
    }

    public boolean isLock() {
        return this.isLock;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public boolean isShadeFrame() {
        return this.isShadeFrame;
    }

    public boolean isWihteFrame() {
        return this.isWihteFrame;
    }

    public void setBitmapHeight(int mBitmapHeight) {
        this.mBitmapHeight = mBitmapHeight;
    }

    public void setBitmapWidth(int mBitmapWidth) {
        this.mBitmapWidth = mBitmapWidth;
    }

    public void setLock(boolean isLock) {
        this.isLock = isLock;
    }

    /**
     * Keeps the caller's array by reference instead of copying it.
     */
    public void setMatrixValue(float[] mMatrixValue) {
        this.mMatrixValue = mMatrixValue;
    }

    public void setPhotoString(String mPhotoString) {
        this.mPhotoString = mPhotoString;
    }

    public void setPhotoType(int mPhotoType) {
        this.mPhotoType = mPhotoType;
    }

    public void setRealPhotoHeight(int mRealPhotoHeight) {
        this.mRealPhotoHeight = mRealPhotoHeight;
    }

    public void setRealPhotoWidth(int mRealPhotoWidth) {
        this.mRealPhotoWidth = mRealPhotoWidth;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setShadeFrame(boolean isShadeFrame) {
        this.isShadeFrame = isShadeFrame;
    }

    public void setWihteFrame(boolean isWihteFrame) {
        this.isWihteFrame = isWihteFrame;
    }
}
