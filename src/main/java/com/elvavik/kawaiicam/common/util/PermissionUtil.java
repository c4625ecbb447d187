package com.elvavik.kawaiicam.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {
    /**
     * If the {@code context} is granted the permission {@code permission}
     * @param context Context for check
     * @param permission Permission
     * @return It will be on of {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}
     */
    public static int checkPermission(Context context, String permission) {
        // Below API 23 (M), permissions are granted at install time, so this branch always reports
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED;
        } else {
            // From API 23 on, the result is decided at run time by ContextCompat.checkSelfPermission.
            return ContextCompat.checkSelfPermission(context, permission);
        }
    }

    /**
     * If the {@code context} is granted the permission {@code permission}
     * @param context Context for check
     * @param permission Permission
     * @return true if the {@code permission} is permitted, else false.
     */
    public static boolean hasPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as not permitted.
        return checkPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
