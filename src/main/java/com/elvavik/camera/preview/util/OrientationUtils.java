package com.elvavik.camera.preview.util;

public class OrientationUtils {

    /**
     * Whether the orientation hint turns the processed image by half a turn.
     */
    public static boolean flipsOrientation(boolean hint) {
        return hint;
    }
}
