package com.elvavik.camera.filter.utils;

/**
 * Clockwise rotation of an image in quarter turns.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
