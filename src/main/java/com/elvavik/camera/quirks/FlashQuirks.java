/*
 * Decides from the build fields whether a flash mode should be offered on this device.
 * isFlashSupported rejects a mode when Build.MODEL matches an entry in that mode's model list,
 * ignoring case. isFlashModeSupported does the same against a separate per-mode exclusion list.
 * Both return true for any model not listed. A static flag, set to true here, makes
 * isFlashSupported skip the model lists and decide from the board and manufacturer names alone.
 */
package com.elvavik.camera.quirks;

import android.os.Build;

import com.elvavik.camera.core.CameraImpl;

public class FlashQuirks {

    /**
     * Models for which isFlashSupported reports AUTO as unsupported. The ON, OFF and TORCH lists
     * below hold the same names, so a listed model loses all four modes.
     */
    private static final String[] autoFlashModels = {
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm"
    };

    private static final String[] onFlashModels = {
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm"
    };

    private static final String[] offFlashModels = {
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm"

    };

    private static final String[] torchFlashModels = {
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm"
    };

    /**
     * This list is empty, as are the other three exclusion lists, so isFlashModeSupported finds no
     * match and returns true for every mode.
     */
    private static final String[] autoFlashExcludedModels = {
    };

    private static final String[] onFlashExcludedModels = {
    };

    private static final String[] offFlashExcludedModels = {
    };

    private static final String[] torchFlashExcludedModels = {
    };

    /**
     * isFlashSupported reads this flag first. It is private and nothing in this class assigns it
     * again, so the model-list branch in that method is reached only if the flag is set to false.
     */
    private static boolean meituDevice = true;

    public static boolean isFlashSupported(CameraImpl.FlashMode flash) {

        // In this branch the mode is ignored. The result is true only when Build.BOARD or
        // Build.MANUFACTURER equals the fixed name, ignoring case, and false on any other device.
        if (meituDevice) {
            return "Meitu".equalsIgnoreCase(Build.BOARD) || "Meitu".equalsIgnoreCase(Build.MANUFACTURER);
        }

        // A null mode throws NullPointerException here. A mode without a case falls through to
        // true.
        switch (flash) {
            case AUTO:
                for (String m : autoFlashModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case ON:
                for (String m : onFlashModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case OFF:
                for (String m : offFlashModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case TORCH:
                for (String m : torchFlashModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    public static boolean isFlashModeSupported(CameraImpl.FlashMode flash) {
        // Uses the same matching as above but against the exclusion lists, and with no device-name
        // check in front.
        switch (flash) {
            case AUTO:
                for (String m : autoFlashExcludedModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case ON:
                for (String m : onFlashExcludedModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case OFF:
                for (String m : offFlashExcludedModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case TORCH:
                for (String m : torchFlashExcludedModels) {
                    if (m.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }
}
