package com.elvavik.kawaiicam.app;

import android.content.Context;

import com.bumptech.glide.e_2;

/**
 * Helper class for {@link com.bumptech.glide.e_2}
 */
public final class GlideHelper {
    /**
     * Throws ClassCastException unless the returned object is a GlideRequestManager.
     */
    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager) e_2.b(context);
    }
}
