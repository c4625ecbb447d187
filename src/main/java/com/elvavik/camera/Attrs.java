package com.elvavik.camera;

import com.elvavik.kawaiicam.R;

/**
 * The camera library's styleables, declared in res/values/attrs.xml; aapt builds them into the
 * app's R.styleable.
 */
public final class Attrs {

    public static final class Styleable {
        public static final int[] CameraPreviewLayout = R.styleable.CameraPreviewLayout;
        public static final int CameraPreviewLayout_coverIcon = R.styleable.CameraPreviewLayout_coverIcon;
        public static final int CameraPreviewLayout_previewCoverIcon = R.styleable.CameraPreviewLayout_previewCoverIcon;
        public static final int CameraPreviewLayout_coverIconWidth = R.styleable.CameraPreviewLayout_coverIconWidth;
        public static final int CameraPreviewLayout_previewCoverIconWidth = R.styleable.CameraPreviewLayout_previewCoverIconWidth;
        public static final int CameraPreviewLayout_coverIconHeight = R.styleable.CameraPreviewLayout_coverIconHeight;
        public static final int CameraPreviewLayout_previewCoverIconHeight = R.styleable.CameraPreviewLayout_previewCoverIconHeight;
        public static final int CameraPreviewLayout_coverAnimDuration = R.styleable.CameraPreviewLayout_coverAnimDuration;
        public static final int CameraPreviewLayout_previewCoverAnimDuration = R.styleable.CameraPreviewLayout_previewCoverAnimDuration;
        public static final int CameraPreviewLayout_coverColor = R.styleable.CameraPreviewLayout_coverColor;
        public static final int CameraPreviewLayout_surfaceCoverColor = R.styleable.CameraPreviewLayout_surfaceCoverColor;
        public static final int CameraPreviewLayout_fpsColor = R.styleable.CameraPreviewLayout_fpsColor;
        public static final int CameraPreviewLayout_coverBackgroundColor = R.styleable.CameraPreviewLayout_coverBackgroundColor;
        public static final int CameraPreviewLayout_previewCoverColor = R.styleable.CameraPreviewLayout_previewCoverColor;
        public static final int CameraPreviewLayout_previewCoverAnimInterpolator = R.styleable.CameraPreviewLayout_previewCoverAnimInterpolator;

        public static final int[] CameraSecurityProgram = R.styleable.CameraSecurityProgram;
        public static final int CameraSecurityProgram_name = R.styleable.CameraSecurityProgram_name;
        public static final int CameraSecurityProgram_packageName = R.styleable.CameraSecurityProgram_packageName;
        public static final int CameraSecurityProgram_brand = R.styleable.CameraSecurityProgram_brand;
        public static final int CameraSecurityProgram_manufacturer = R.styleable.CameraSecurityProgram_manufacturer;
        public static final int CameraSecurityProgram_type = R.styleable.CameraSecurityProgram_type;
        public static final int CameraSecurityProgram_value = R.styleable.CameraSecurityProgram_value;
    }
}
