/*
 * Holds the camera settings (facing, aspect ratio, flash, filter, beauty strength) in a
 * serializable object, so that a copy can travel in an Intent extra under the ExtraCameraParams
 * key.
 */
package com.elvavik.kawaiicam.camera.model;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.filter.data.Filter;

import java.io.Serializable;

public class CameraParamsModel implements Serializable {
	public CameraImpl.Facing mCameraFacing = CameraImpl.Facing.FRONT;
	public CameraImpl.AspectRatio mAspectRatio = CameraImpl.AspectRatio.RATIO_4_3;
	public CameraImpl.FlashMode mFlashMode = CameraImpl.FlashMode.OFF;
	public Filter mFilter = null;
    public float mBeautyAlpha = DEFAULT_BEAUTY_ALPHA;
    
    public static final String ExtraCameraParams = "ExtraCameraParams";
    public static final float DEFAULT_BEAUTY_ALPHA = 1f;
    
    /**
     * Copies field by field; the copy shares the same filter object with the original, while the
     * enums and the float are plain values.
     */
    public CameraParamsModel cloneParams() {
        CameraParamsModel params = new CameraParamsModel();
        params.mCameraFacing = this.mCameraFacing;
        params.mAspectRatio = this.mAspectRatio;
        params.mFlashMode = this.mFlashMode;
        params.mFilter =  this.mFilter;
        params.mBeautyAlpha = this.mBeautyAlpha;
        return params;
    }
}
