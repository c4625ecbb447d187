/*
 * Holds shared constants for the puzzle editor: six frame asset names, the bitmap config used to
 * decode asset pieces, and five crop modes.
 */
package com.elvavik.kawaiicam.editor.puzzle.utils;

import android.graphics.Bitmap;

public class PuzzleConstant {
    public static final String[] FRAME_ASSET_NAMES = {"lingbling_androi", "pink_androi",
            "huancaixi_androi", "menghuanxi_androi", "quchunyou_androi", "xiaochihuo_androi"};
    /**
     * RGB_565 stores 16 bits per pixel and has no alpha channel.
     */
    public static final Bitmap.Config PHOTO_CONFIG = Bitmap.Config.RGB_565;

    public enum CropMode {
        /**
         * 原图大小
         */
        ORIGINAL_SIZE,
        /**
         * 1:1
         */
        SIZE_1_TO_1,
        /**
         * 3:4
         */
        SIZE_3_TO_4,
        /**
         * 屏幕分辨率
         */
        SCREEN_SIZE,
        /**
         * 自由
         */
        NO_LIMIT;
    }
}
