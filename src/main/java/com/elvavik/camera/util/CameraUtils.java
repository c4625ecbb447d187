/*
 * Rotation helpers that combine a camera's sensor orientation and facing with the display rotation
 * or the device orientation, plus small lookups for installed packages and list membership. All
 * angles are degrees in steps of 90.
 */
package com.elvavik.camera.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.elvavik.camera.core.CameraImpl;

import java.util.List;

public class CameraUtils {
    /**
     * Maps the display's Surface rotation constant to degrees; an unknown value is treated as 0.
     */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Front cameras subtract the device orientation and back cameras add it. Example: front sensor
     * 270 with device at 90 gives (270 - 90 + 360) % 360 = 180; back sensor 90 with device at 90
     * gives 180. An unknown orientation gives 0.
     */
    public static int getRotationForOrientation(CameraImpl.CameraInfo cameraInfo, int orientation) {
        int rotation = 0;
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            if (cameraInfo.getFacing() == CameraImpl.Facing.FRONT) {
                rotation = (cameraInfo.getOrientation() - orientation + 360) % 360;
            } else {
                rotation = (cameraInfo.getOrientation() + orientation) % 360;
            }
        }
        return rotation;
    }

    /**
     * Example: a front sensor at 270 on a display rotated 90 gives (360 - 360 % 360) % 360 = 0; a
     * back sensor at 90 on a display rotated 90 gives (90 - 90 + 360) % 360 = 0.
     */
    public static int getCameraDisplayRotation(CameraImpl.CameraInfo cameraInfo, Activity activity) {
        int displayRotation = getDisplayRotation(activity);
        int cameraDisplayRotation = 0;
        if (cameraInfo.getFacing() == CameraImpl.Facing.FRONT) {
            cameraDisplayRotation = (360 - (displayRotation + cameraInfo.getOrientation()) % 360) % 360;
        } else {
            cameraDisplayRotation = (cameraInfo.getOrientation() - displayRotation + 360) % 360;
        }
        return cameraDisplayRotation;
    }

    /**
     * Scans the whole installed package list and compares names exactly; packages with an empty
     * name are skipped.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if (!TextUtils.isEmpty(packageInfo.packageName) && packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null item or list; otherwise membership follows the list's contains,
     * which uses equals.
     */
    public static <T> boolean containsItem(T item, List<T> container) {
        return item != null && container != null && container.contains(item);
    }
}
