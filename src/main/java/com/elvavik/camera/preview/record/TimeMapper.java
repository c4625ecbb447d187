package com.elvavik.camera.preview.record;

/**
 * Maps a source frame time to a recording time, in nanoseconds.
 */
public interface TimeMapper {
    boolean isInRange(long time);

    long map(long time);
}
