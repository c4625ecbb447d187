package com.elvavik.opengl.tune;

import android.graphics.RectF;

import com.elvavik.camera.filter.data.Filter;
import com.elvavik.camera.filter.utils.Rotation;

/**
 * The editing state of TuneRenderer, read by the panels and restored from a cloneParams snapshot
 * on cancel. The adjust bars sit at 50 when neutral, the others at 0.
 */
public class ParametersModel {
    public int mBrightnessProgress = 50;
    public int mContrastProgress = 50;
    public int mSaturationProgress = 50;
    public int mHueProgress = 50;
    public int mClarityProgress = 0;
    public int mFadeProgress = 0;
    public int mHighLightProgress = 0;
    public int mShadowProgress = 0;

    /** null while no filter is applied. */
    public Filter mFilter = null;
    public Rotation mRotation = Rotation.NORMAL;
    public boolean isHorizontalFlip = false;
    public boolean isVerticalFlip = false;
    /** The kept part of the image in 0..1 fractions, top-left origin. */
    public RectF mCropRectF = new RectF(0, 0, 1, 1);

    /**
     * A copy that shares nothing a panel changes in place: the filter and the crop rect are
     * copied too.
     */
    public ParametersModel cloneParams() {
        ParametersModel copy = new ParametersModel();
        copy.mBrightnessProgress = mBrightnessProgress;
        copy.mContrastProgress = mContrastProgress;
        copy.mSaturationProgress = mSaturationProgress;
        copy.mHueProgress = mHueProgress;
        copy.mClarityProgress = mClarityProgress;
        copy.mFadeProgress = mFadeProgress;
        copy.mHighLightProgress = mHighLightProgress;
        copy.mShadowProgress = mShadowProgress;
        if (mFilter != null) {
            copy.mFilter = new Filter();
            copy.mFilter.setName(mFilter.getName());
            copy.mFilter.setColor(mFilter.getColor());
            copy.mFilter.setMaterial(mFilter.getMaterial());
            copy.mFilter.setThumbnail(mFilter.getThumbnail());
            copy.mFilter.setStrength(mFilter.getStrength());
        }
        copy.mRotation = mRotation;
        copy.isHorizontalFlip = isHorizontalFlip;
        copy.isVerticalFlip = isVerticalFlip;
        copy.mCropRectF = new RectF(mCropRectF);
        return copy;
    }
}
