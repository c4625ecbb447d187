/*
 * Chooses camera picture and preview sizes. A preview size comes either from a fixed table indexed
 * by screen ratio and a device tier, or from the camera's supported list filtered by ratio and a
 * 1920-px width cap. The tier is built from total memory and the screen's shorter side. A picture
 * size is matched by ratio alone. Memory is read from /proc/meminfo and the short side from
 * display metrics. Ratios match within 0.05, and the list searches also track a near-exact match
 * below about 0.00002.
 */
package com.elvavik.kawaiicam.camera.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.kawaiicam.app.KawaiiCamApplication;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class CameraSizes {
    private static final String LOG_TAG = "a";
    private static Logger logger = LoggerFactory.forTag(LOG_TAG);

    public static int getShortSide() {
        return getShortSide(KawaiiCamApplication.getInstance());
    }

    /**
     * Orientation does not matter: 1080x2340 and 2340x1080 both give 1080.
     */
    public static int getShortSide(Context context) {
        context = context.getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.widthPixels > metrics.heightPixels) {
            return metrics.heightPixels;
        } else {
            return metrics.widthPixels;
        }
    }

    /**
     * For each test the last matching entry in list order wins. The close match (ratio within
     * 0.05) replaces the near-exact one only if it is larger on both sides. Example at 4/3:
     * [3264x2448, 4032x3016] gives exact 3264x2448 and close 4032x3016 (ratio about 1.3369), so
     * 4032x3016 is returned. Returns null when the list is null or nothing is within 0.05.
     */
    public static CameraImpl.PictureSize findPictureSize(List<CameraImpl.PictureSize> pictureSizes, float screenRatio) {
        if (pictureSizes == null)
            return null;

        CameraImpl.PictureSize optPictureSize = null;
        CameraImpl.PictureSize optPictureSizeDiff = null;
        for (int pos = 0; pos < pictureSizes.size(); pos++) {
            CameraImpl.PictureSize pictureSize = pictureSizes.get(pos);
            float ratio = (float) pictureSize.width / pictureSize.height;
            float ratioDiff = ratio - screenRatio;
            if (Math.abs(ratioDiff ) < 0.00002f) {
                optPictureSize = pictureSize;
            }

            if (Math.abs(ratioDiff) < 0.05f) {
                optPictureSizeDiff = pictureSize;
            }
        }

        logger.log("getPictureSize optCameraSize = " + optPictureSize + ", optCameraSizeDiff= " + optPictureSizeDiff, Logger.LogLevel.DEBUG);
        if (optPictureSize != null) {
            if (optPictureSizeDiff != null) {
                if (optPictureSizeDiff.width > optPictureSize.width && optPictureSizeDiff.height > optPictureSize.height) {
                    return optPictureSizeDiff;
                }
            }

            return optPictureSize;
        } else {
            return optPictureSizeDiff;
        }
    }

    /**
     * Low tier is pre-KitKat, under 1024 MB (including a failed read of 0) or a short side below
     * 720. Mid tier is 1024–1535 MB with a short side of 720–1079. High tier is over 2048 MB with
     * a short side of at least 1080. Anything else takes the last branch. Example: 3072 MB, 1080
     * px and 16:9 give 1280x720; 1800 MB with 1080 px fits no tier and gives 960x540.
     */
    public static CameraImpl.PreviewSize getDisplaySize(float screenRatio) {
        long totalMemory = getTotalMemory();
        boolean lowMemoryDevice = isLowMemoryDevice(totalMemory) || getShortSide() < 720;
        boolean midMemoryDevice = isMidMemoryDevice(totalMemory) && (720 <= getShortSide() && getShortSide() < 1080);

        // This model is forced into mid; the chains test mid before high, so mid wins even if high
        // also holds.
        if ("vivo Y17T".equalsIgnoreCase(Build.MODEL)) {
            lowMemoryDevice = false;
            midMemoryDevice = true;
        }

        boolean highMemoryDevice = isHighMemoryDevice(totalMemory) && getShortSide() >= 1080;

        if (isRatioApproximatelyEqual(screenRatio, 16f / 9)) {
            if (lowMemoryDevice) {
                return new CameraImpl.PreviewSize(640, 360);
            } else if (midMemoryDevice) {
                return new CameraImpl.PreviewSize(864, 480);
            } else if (highMemoryDevice) {
                return new CameraImpl.PreviewSize(1280, 720);
            } else {
                return new CameraImpl.PreviewSize(960, 540);
            }
        } else {
            if (lowMemoryDevice) {
                return new CameraImpl.PreviewSize(640, 480);
            } else if (midMemoryDevice) {
                return new CameraImpl.PreviewSize(800, 600);
            } else if (highMemoryDevice) {
                return new CameraImpl.PreviewSize(1280, 960);
            } else {
                return new CameraImpl.PreviewSize(960, 720);
            }
        }
    }

    /**
     * A null or empty list gives 640x480. The search mirrors findPictureSize, with the last match
     * winning, but it accepts only widths up to 1920 (up to 10 px over for the near-exact test,
     * under 30 px over for the close test). It always prefers the near-exact match and replaces
     * any result below 640x480 with 640x480.
     */
    public static CameraImpl.PreviewSize choosePreviewSize(List<CameraImpl.PreviewSize> previewSizes, float screenRatio,
                                                int maxCameraWidth) {
        if (previewSizes == null || previewSizes.isEmpty())
            return new CameraImpl.PreviewSize(640, 480);
        // On this model with a 4:3 screen, a listed 1024x768 is returned without the normal
        // search.
        if ("ASUS_T00F".equals(Build.MODEL) && Math.abs(screenRatio - 1.3333334f) < 0.05) {
            for (CameraImpl.PreviewSize previewSize : previewSizes) {
                if (previewSize.width == 1024 && previewSize.height == 768) {
                    return previewSize;
                }
            }
        }
        CameraImpl.PreviewSize definedMaxCameraSize = null;
        if (isRatioApproximatelyEqual(screenRatio, 16f / 9)) {
            definedMaxCameraSize = new CameraImpl.PreviewSize(1920, 1080);
        } else {
            definedMaxCameraSize = new CameraImpl.PreviewSize(1920, 1440);
        }

        logger.log("getPreviewSize definedMaxCameraSize=" + definedMaxCameraSize, Logger.LogLevel.DEBUG);

        CameraImpl.PreviewSize optCameraSize = null;
        CameraImpl.PreviewSize optCameraSizeDiff = null;
        for (int pos = 0; pos < previewSizes.size(); pos++) {
            CameraImpl.PreviewSize previewSize = previewSizes.get(pos);
            float ratio = (float) previewSize.width / previewSize.height;
            float ratioDiff = ratio - screenRatio;
            // Example at 16:9: with 1280x720 listed after 1920x1080, both pass and 1280x720 is
            // kept; 2560x1440 fails the cap.
            if (Math.abs(ratioDiff) <= 0.00002f) {
                if (previewSize.width <= definedMaxCameraSize.width ||
                        (Math.abs(previewSize.width - definedMaxCameraSize.width) <= 10)) {
                    optCameraSize = previewSize;
                }
            }

            if (Math.abs(ratioDiff) <= 0.05f) {
                if (previewSize.width <= definedMaxCameraSize.width ||
                        (Math.abs(previewSize.width - definedMaxCameraSize.width) < 30)) {
                    optCameraSizeDiff = previewSize;
                }
            }
        }

        logger.log("getPreviewSize optPreviewSize = " + optCameraSize + ", optPreviewSizeDiff = " + optCameraSizeDiff, Logger.LogLevel.DEBUG);
        if (optCameraSize != null) {
            if (isSizeUsable(optCameraSize)) {
                return optCameraSize;
            } else {
                return new CameraImpl.PreviewSize(640, 480);
            }
        } else if (optCameraSizeDiff != null) {
            if (isSizeUsable(optCameraSizeDiff)) {
                return optCameraSizeDiff;
            } else {
                return new CameraImpl.PreviewSize(640, 480);
            }
        } else {
            return new CameraImpl.PreviewSize(640, 480);
        }
    }

    /**
     * The test is strict, so a gap of exactly 0.05 fails; 1.8 against 16/9 (about 1.7778) differs
     * by 0.022 and passes.
     */
    public static boolean isRatioApproximatelyEqual(float cameraRatio, float expectedCameraRatio) {
        float ratioDiff = Math.abs(cameraRatio - expectedCameraRatio);
        return (ratioDiff < 0.05f);
    }

    private static boolean isLowMemoryDevice(long memory) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || memory < 1024;
    }

    /**
     * This leaves 1024–1535 MB; 1536 to 2048 MB falls in no tier.
     */
    private static boolean isMidMemoryDevice(long memory) {
        return !isLowMemoryDevice(memory) && memory < 1536;
    }

    private static boolean isHighMemoryDevice(long memory) {
        return memory > 2048;
    }

    private static boolean isSizeUsable(CameraImpl.PreviewSize size) {
        if (size == null) {
            return false;
        }
        if (size.width < 640 || size.height < 480) {
            return false;
        }
        return true;
    }

    // Total memory in MB, read from the first line of /proc/meminfo (given in kB)
    public static long getTotalMemory() {
        // result stays true until a first line is read, so a missing or empty file yields 0.
        // Example: "MemTotal: 3858944 kB" is cut between ':' and the first 'k', trimmed, parsed as
        // 3858944 kB and divided down to 3768 MB.
        boolean result = true;
        long initial_memory = 0;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8);
            String line = reader.readLine();
            if (line != null) {
                result = false;
                line = line.substring(line.indexOf(':') + 1, line.indexOf('k')).trim();
                initial_memory = Integer.parseInt(line);

                logger.log(">>> total memory = " + initial_memory,Logger.LogLevel.DEBUG);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result ? 0 : initial_memory / 1024;
    }

    public static CameraImpl.PreviewSize findPreviewSize(List<CameraImpl.PreviewSize> previewSizes, float screenRatio) {
        return choosePreviewSize(previewSizes, screenRatio, 1920);
    }
}
