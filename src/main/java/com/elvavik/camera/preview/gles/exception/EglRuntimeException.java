/*
 * Unchecked base exception for EGL failures; its four constructors pass the message and cause
 * straight on to RuntimeException.
 */
package com.elvavik.camera.preview.gles.exception;

public class EglRuntimeException extends RuntimeException {

    public EglRuntimeException() {
    }

    public EglRuntimeException(String message) {
        super(message);
    }

    public EglRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public EglRuntimeException(Throwable cause) {
        super(cause);
    }
}
