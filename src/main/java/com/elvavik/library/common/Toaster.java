/*
 * Shows a short toast, either from a literal message or from a string resource id, using the given
 * context.
 */
package com.elvavik.library.common;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Shows short toasts.
 */
public class Toaster {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast.makeText resolves the id against the context's resources.
     */
    public static void show(Context context, @StringRes int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }
}
