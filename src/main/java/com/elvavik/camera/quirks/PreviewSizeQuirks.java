package com.elvavik.camera.quirks;

import android.os.Build;

import com.elvavik.camera.core.CameraImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Preview sizes to avoid on specific models. The map holds one size per model.
 */
public class PreviewSizeQuirks {

    private final static Map<String, CameraImpl.PreviewSize> sizesByModel = new HashMap<>();

    static {
        sizesByModel.put("ASUS_T00F", new CameraImpl.PreviewSize(640, 480));
        // This put replaces the previous one for the same key, leaving 320x240 as the only entry
        // for that model.
        sizesByModel.put("ASUS_T00F", new CameraImpl.PreviewSize(320, 240));
    }

    /**
     * False only when the exact model matches and the stored size equals size.
     */
    public static boolean isPreviewSizeSupported(CameraImpl.PreviewSize size) {
        for (Map.Entry<String, CameraImpl.PreviewSize> entry : sizesByModel.entrySet()) {
            String model = entry.getKey();
            CameraImpl.PreviewSize previewSize = entry.getValue();
            if (model.equals(Build.MODEL) && previewSize.equals(size)) {
                return false;
            }
        }
        return true;
    }
}
