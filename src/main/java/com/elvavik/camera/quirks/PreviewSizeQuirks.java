package com.elvavik.camera.quirks;

import android.os.Build;

import com.elvavik.camera.core.CameraImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Preview sizes to avoid on specific models. The map is keyed by size, so a model can list
 * several sizes.
 */
public class PreviewSizeQuirks {

    private final static Map<CameraImpl.PreviewSize, String> modelsBySize = new HashMap<>();

    static {
        modelsBySize.put(new CameraImpl.PreviewSize(640, 480), "ASUS_T00F");
        modelsBySize.put(new CameraImpl.PreviewSize(320, 240), "ASUS_T00F");
    }

    /**
     * False only when the exact model matches and the stored size equals size.
     */
    public static boolean isPreviewSizeSupported(CameraImpl.PreviewSize size) {
        for (Map.Entry<CameraImpl.PreviewSize, String> entry : modelsBySize.entrySet()) {
            String model = entry.getValue();
            CameraImpl.PreviewSize previewSize = entry.getKey();
            if (model.equals(Build.MODEL) && previewSize.equals(size)) {
                return false;
            }
        }
        return true;
    }
}
