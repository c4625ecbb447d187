package com.elvavik.camera.preview.core;

/**
 * Lifecycle of a render thread, in order: no thread, thread running, GL created.
 */
public enum State {
    THREAD_QUITED, THREAD_RUNNING, GL_CREATED;

    public String getName() {
        return name();
    }

    public boolean isAtLeast(State state) {
        return compareTo(state) >= 0;
    }
}
