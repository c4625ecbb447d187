/*
 * Works out image rotation for captured JPEG data and maps rotation and mirroring to EXIF
 * orientation values. readExifRotation walks the JPEG markers, finds the orientation entry in the
 * first IFD and turns it into degrees, using readBytesAsInt for every multi-byte read.
 * computeImageRotation adds the per-facing orientation stored by CameraSettings to that EXIF
 * rotation. Malformed or missing data is logged and yields 0.
 */
package com.elvavik.camera.util;

import android.content.Context;
import android.media.ExifInterface;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.library.log.Logger;

public class ExifUtils {
    private static Logger logger = LogcatLogger.getInstance();
    private static final String TAG = "d";

    /**
     * Returns 0 for null input, bad segment lengths, a bad byte order, a bad IFD offset, a missing
     * orientation entry or an unsupported value.
     */
    public static int readExifRotation(byte[] raw) {
        if (raw == null) {
            return 0;
        }
        int seg = 0;
        int length;
        int offset = 0;
        // Walk the JPEG markers until the APP1 Exif segment is found
        while (offset + 3 < raw.length && (raw[offset++] & 255) == 255) {
            // A further 255 byte is padding; offset is not advanced, so the loop reads it again as
            // the marker prefix.
            int marker = (raw[offset] & 255);
            if (marker == 255) {
                continue;
            }
            offset++;
            // These markers carry no length field and are skipped; 217 and 218 stop the scan
            // because no metadata segment follows.
            if (marker == 1 || marker == 216) {
                continue;
            }
            if (marker == 217 || marker == 218) {
                break;
            }

            // The big-endian length counts its own two bytes, so it must be at least 2 and must
            // fit within the array.
            length = readBytesAsInt(raw, offset, 2, false);
            if (length < 2 || offset + length > raw.length) {
                logger.log("Invalid length", Logger.LogLevel.ERROR);
                return 0;
            }

            // A 225 segment whose next six bytes are the expected signature and two zero bytes is
            // taken; the offset then moves past the length and the signature, and seg keeps the
            // remaining segment size.
            if (marker == 225 && length >= 8 && readBytesAsInt(raw, offset + 2, 4, false) == 1165519206 && readBytesAsInt(raw, offset + 6, 2, false) == 0) {
                offset += 8;
                seg = length - 8;
                break;
            }
            offset += length;
        }

        if (seg > 8) {
            // The first four bytes give the byte order; one value selects little-endian reads for
            // the rest of the parse.
            int marker = readBytesAsInt(raw, offset, 4, false);
            if (marker != 1229531648 && marker != 1296891946) {
                logger.log("Invalid byte order", Logger.LogLevel.ERROR);
                return 0;
            }
            boolean littleEndian;
            if (marker == 1229531648) {
                littleEndian = true;
            } else {
                littleEndian = false;
            }

            // The stored offset plus 2 skips the two-byte entry count, so firstIfdOffset lands on
            // the first 12-byte entry and the count is read two bytes earlier. Example: a stored 8
            // gives 10, the smallest allowed value.
            int offsetToFirstIfd = readBytesAsInt(raw, offset + 4, 4, littleEndian) + 2;
            if (offsetToFirstIfd < 10 || offsetToFirstIfd > seg) {
                logger.log("Invalid offset", Logger.LogLevel.ERROR);
                return 0;
            }

            int firstIfdOffset = offset + offsetToFirstIfd;
            seg -= offsetToFirstIfd;
            int tagCount = readBytesAsInt(raw, firstIfdOffset - 2, 2, littleEndian);

            // Stops when the entry count runs out or fewer than 12 bytes remain; for the matching
            // tag, the value is read two bytes wide from offset 8 of the entry.
            while (tagCount-- > 0 && seg >= 12) {
                int tag = readBytesAsInt(raw, firstIfdOffset, 2, littleEndian);
                if (tag == 274) {
                    int orientation = readBytesAsInt(raw, firstIfdOffset + 8, 2, littleEndian);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            return 0;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 180;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            return 90;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return 270;
                        default:
                            logger.log("Unsupported orientation", Logger.LogLevel.DEBUG);
                            return 0;
                    }
                }

                firstIfdOffset += 12;
                seg -= 12;
            }
        }

        logger.log("Orientation not found", Logger.LogLevel.DEBUG);
        return 0;
    }

    /**
     * Stored values 1 to 3 become 90, 180 and 270; any other stored value is added as is. Example:
     * EXIF rotation 270 plus stored 2 gives (270 + 180) % 360 = 90.
     */
    public static int computeImageRotation(Context context, byte[] data, boolean isFrontCamera, int eventOrientation) {
        int imageOrientation;
        if (isFrontCamera) {
            imageOrientation = CameraSettings.getImageOrientation(context, CameraImpl.Facing.FRONT);
            if (imageOrientation == 1 || imageOrientation == 2 || imageOrientation == 3) {
                imageOrientation = imageOrientation * 90;
            }
        } else {
            imageOrientation = CameraSettings.getImageOrientation(context, CameraImpl.Facing.BACK);
            if (imageOrientation == 1 || imageOrientation == 2 || imageOrientation == 3) {
                imageOrientation = imageOrientation * 90;
            }
        }
        int rotationFromExifInfo = readExifRotation(data);
        return  (rotationFromExifInfo + imageOrientation) % 360;
    }

    /**
     * Builds the value one byte at a time, reading backwards from the last byte in little-endian
     * mode. Example: bytes 0x01 0x02 give 258 big-endian and 513 little-endian. Lengths above 4
     * overflow an int; callers use 2 or 4.
     */
    private static int readBytesAsInt(byte[] data, int offset, int length, boolean littleEndian) {
        int skip = 1;
        if (littleEndian) {
            offset += length - 1;
            skip = -1;
        }

        int value;
        for (value = 0; length-- > 0; offset += skip) {
            value = (value << 8) | (data[offset] & 255);
        }

        return value;
    }

    /**
     * Maps a rotation in degrees and a mirror flag to an ExifInterface orientation constant; any
     * angle other than 0, 90, 180 or 270 is treated as 0.
     */
    public static int getExifOrientation(int orientation, boolean mirror) {
        if (orientation == 0) {
            if (mirror) {
                return ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
            } else {
                return ExifInterface.ORIENTATION_NORMAL;
            }
        } else if (orientation == 90) {
            if (mirror) {
                return ExifInterface.ORIENTATION_TRANSPOSE;
            } else {
                return ExifInterface.ORIENTATION_ROTATE_90;
            }
        } else if (orientation == 180) {
            if (mirror) {
                return ExifInterface.ORIENTATION_FLIP_VERTICAL;
            } else {
                return ExifInterface.ORIENTATION_ROTATE_180;
            }
        } else if (orientation == 270) {
            if (mirror) {
                return ExifInterface.ORIENTATION_TRANSVERSE;
            } else {
                return ExifInterface.ORIENTATION_ROTATE_270;
            }
        }
        if (mirror) {
            return ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
        } else {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Mirroring applies only to the front camera and only when the auto-mirror setting is on.
     */
    public static boolean shouldMirrorImage(Context context, boolean isFrontCamera) {
        return isFrontCamera && CameraSettings.isAutoMirrorEnabled(context);
    }
}
