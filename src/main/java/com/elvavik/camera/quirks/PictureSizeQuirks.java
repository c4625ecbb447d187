/*
 * Rejects picture sizes for particular models. isPictureSizeSupported returns false only when
 * Build.MODEL equals a key exactly, with case counting, and the requested size equals that model's
 * entry.
 */
package com.elvavik.camera.quirks;

import android.os.Build;

import com.elvavik.camera.core.CameraImpl;

import java.util.HashMap;
import java.util.Map;

public class PictureSizeQuirks {

    /**
     * The map is keyed by model, so each model can hold only one rejected size. A second put for
     * the same model replaces the first.
     */
    private final static Map<String, CameraImpl.PictureSize> sizesByModel = new HashMap<>();

    static {
        sizesByModel.put("GT-I9192", new CameraImpl.PictureSize(1920, 1080));
        sizesByModel.put("HUAWEI MT7-TL10", new CameraImpl.PictureSize(1920, 1080));
        sizesByModel.put("MHA-AL00", new CameraImpl.PictureSize(1920, 1080));
        sizesByModel.put("PRA-AL00", new CameraImpl.PictureSize(1920, 1080));

    }

    public static boolean isPictureSizeSupported(CameraImpl.PictureSize size) {
        for (Map.Entry<String, CameraImpl.PictureSize> entry : sizesByModel.entrySet()) {
            String model = entry.getKey();
            CameraImpl.PictureSize pictureSize = entry.getValue();
            if (model.equals(Build.MODEL) && pictureSize.equals(size)) {
                return false;
            }
        }
        return true;
    }
}
