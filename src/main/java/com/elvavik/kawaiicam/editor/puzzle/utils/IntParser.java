/*
 * Parses a decimal integer, logging the exception and returning 0 when the string is null or not a
 * valid int.
 */
package com.elvavik.kawaiicam.editor.puzzle.utils;

import android.util.Log;

public class IntParser {
    private static final String TAG = "a";

    public static int parseIntSafely(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            Log.w(TAG, e);
            return 0;
        }
    }
}
