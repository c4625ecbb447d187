/*
 * Decides whether a focus mode should be used on this device by comparing Build.MODEL, ignoring
 * case, with per-mode model lists. isFocusSupported checks one set of lists and
 * isFocusModeSupported checks a second set of exclusion lists. A match returns false and anything
 * else returns true. Every list here is empty, so both methods now return true for each of the
 * four handled modes.
 */
package com.elvavik.camera.quirks;

import android.os.Build;

import com.elvavik.camera.core.CameraImpl;

public class FocusQuirks {

    /**
     * Models for which isFocusSupported reports AUTO as unsupported. Adding a model name here
     * turns that mode off for that model.
     */
    private static final String[] autoFocusModels = {
    };

    private static final String[] continuousPictureFocusModels = {
    };

    private static final String[] continuousVideoFocusModels = {
    };

    private static final String[] fixedFocusModels = {
    };

    /**
     * Only isFocusModeSupported reads this list. A model listed here fails that check for AUTO but
     * still passes isFocusSupported.
     */
    private static final String[] autoFocusExcludedModels = {
    };

    private static final String[] continuousPictureFocusExcludedModels = {

    };

    private static final String[] continuousVideoFocusExcludedModels = {

    };

    private static final String[] fixedFocusExcludedModels = {
    };

    public static boolean isFocusSupported(CameraImpl.FocusMode focus) {
        // A null mode throws NullPointerException at this switch. Modes without a case return
        // true.
        switch (focus) {
            case AUTO:
                for (String m : autoFocusModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case CONTINUOUS_PICTURE:
                for (String m : continuousPictureFocusModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case CONTINUOUS_VIDEO:
                for (String m : continuousVideoFocusModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case FIXED:
                for (String m : fixedFocusModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Works the same way as isFocusSupported but reads the exclusion lists, so a caller that wants
     * both kinds of exclusion must call both methods.
     */
    public static boolean isFocusModeSupported(CameraImpl.FocusMode focus) {
        switch (focus) {
            case AUTO:
                for (String m : autoFocusExcludedModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case CONTINUOUS_PICTURE:
                for (String m : continuousPictureFocusExcludedModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case CONTINUOUS_VIDEO:
                for (String m : continuousVideoFocusExcludedModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case FIXED:
                for (String m : fixedFocusExcludedModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }
}
