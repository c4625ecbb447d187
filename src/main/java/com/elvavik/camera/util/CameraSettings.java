/*
 * Stores and reads camera settings in the private SharedPreferences file "setting_config":
 * supported preview and picture sizes per camera facing, the auto-mirror flag and a per-facing
 * image orientation. Every method first gets the preferences through getPreferences, and a null
 * context turns a save into a no-op and a read into its fallback.
 */
package com.elvavik.camera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.elvavik.camera.core.CameraImpl;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CameraSettings {
    /**
     * Sizes are stored as "WIDTHxHEIGHT" strings in a TreeSet, so duplicates collapse and the set
     * is sorted as text; for example "640x480" sorts after "1920x1080".
     */
    public static void saveSupportedPreviewSizes(Context context, CameraImpl.Facing facing, List<CameraImpl.PreviewSize> sizes) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            String key = facing == CameraImpl.Facing.FRONT ? "supported_preview_sizes_of_front" : "supported_preview_sizes_of_back";
            Set<String> value = new TreeSet<>();
            for (CameraImpl.PreviewSize previewSize : sizes) {
                value.add(previewSize.width + "x" + previewSize.height);
            }
            preferences.edit().putStringSet(key, value).apply();
        }
    }

    public static void saveSupportedPictureSizes(Context context, CameraImpl.Facing facing, List<CameraImpl.PictureSize> sizes) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            String key = facing == CameraImpl.Facing.FRONT ? "supported_picture_sizes_of_front" : "supported_picture_sizes_of_back";
            Set<String> value = new TreeSet<>();
            for (CameraImpl.PictureSize pictureSize : sizes) {
                value.add(pictureSize.width + "x" + pictureSize.height);
            }
            preferences.edit().putStringSet(key, value).apply();
        }
    }

    /**
     * The default is true for every model except the one named in the comparison; a stored value
     * overrides it, and a null context gives false.
     */
    public static boolean isAutoMirrorEnabled(Context context) {
        boolean value = !"M032".equals(Build.MODEL);
        SharedPreferences preferences = getPreferences(context);
        return preferences != null && preferences.getBoolean("auto_mirror", value);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context == null ? null : context.getSharedPreferences("setting_config", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value or 0 if none; ExifUtils.computeImageRotation treats 1 to 3 as
     * quarter turns.
     */
    public static int getImageOrientation(Context context, CameraImpl.Facing facing) {
        int value = 0;
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            String key = facing == CameraImpl.Facing.FRONT ? "NEW_FRONT_IMAGE_ORITATION_NEW" : "NEW_REAR_IMAGE_ORITATION_NEW";
            value = preferences.getInt(key, 0);
        }
        return value;
    }
}
