/*
 * Returns Glide's request manager for the context, cast to the app's subclass. The cast throws
 * ClassCastException unless Glide produced a GlideRequestManager.
 */
package com.elvavik.kawaiicam.app;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Helper class for {@link com.bumptech.glide.Glide}
 */
public final class GlideHelper {
    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager) Glide.with(context);
    }
}
