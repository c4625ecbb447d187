/*
 * Single static monitor object shared by any code that synchronizes on it.
 */
package com.elvavik.camera.preview.core.render;

public class SyncLock {
    public static final Object LOCK = new Object();
}
