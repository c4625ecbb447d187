package com.elvavik.library.common;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * Gets the short side of screen
     *
     * @param context the context
     * @return the short side length
     */
    public static int getShortSide(Context context) {
        // A null context or application context yields 0 instead of throwing, so callers must
        // handle 0.
        if (context == null || context.getApplicationContext() == null) {
            return 0;
        }
        DisplayMetrics metric = context.getApplicationContext().getResources().getDisplayMetrics();
        // Takes the smaller of width and height, so the result does not depend on orientation.
        return metric.widthPixels > metric.heightPixels ? metric.heightPixels : metric.widthPixels;
    }

    /**
     * Get the density
     *
     * @param context the context
     * @return the density
     */
    public static float getDensity(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return 0.f;
        }
        DisplayMetrics metric = context.getApplicationContext().getResources().getDisplayMetrics();
        return metric.density;
    }

    /**
     * Gets the long side of screen
     *
     * @param context the context
     * @return the long side length
     */
    public static int getLongSide(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return 0;
        }
        DisplayMetrics metric = context.getApplicationContext().getResources().getDisplayMetrics();
        return metric.widthPixels > metric.heightPixels ? metric.widthPixels : metric.heightPixels;
    }

    /**
     * Converts dip to px
     *
     * @param context the context
     * @param dip     the dip value
     * @return result px
     */
    public static int dipToPx(Context context, float dip) {
        if (context == null || context.getApplicationContext() == null) {
            return 0;
        }
        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds non-negative results to nearest. For example, 10 dip at density 2.75
        // gives 27.5 + 0.5, which is 28 px.
        return (int) (dip * density + 0.5f);
    }
}
