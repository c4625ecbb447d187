/*
 * Callback interface that delivers an integer code and a string to implementers.
 */
package com.elvavik.camera.preview.core.callback;

public interface MessageListener {
    void onMessage(int what, String obj);
}
