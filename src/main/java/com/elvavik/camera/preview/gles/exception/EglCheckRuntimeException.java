/*
 * Unchecked EGL failure that carries the numeric EGL error code next to the usual message and
 * cause; callers read it back with getEglErrorCode and can compare it with the two code constants.
 */
package com.elvavik.camera.preview.gles.exception;

public class EglCheckRuntimeException extends EglRuntimeException {
    
    public static final int EGL_BAD_CONFIG = 0x3005;
    public static final int EGL_BAD_MATCH = 0x3009;
    
    /**
     * Every constructor sets this once, and nothing changes it afterwards.
     */
    private int mEglErrorCode;
    
    public EglCheckRuntimeException(int eglErrorCode) {
        mEglErrorCode = eglErrorCode;
    }
    
    public EglCheckRuntimeException(int eglErrorCode, String message) {
        super(message);
        mEglErrorCode = eglErrorCode;
    }
    
    public EglCheckRuntimeException(int eglErrorCode, String message, Throwable cause) {
        super(message, cause);
        mEglErrorCode = eglErrorCode;
    }
    
    public EglCheckRuntimeException(int eglErrorCode, Throwable cause) {
        super(cause);
        mEglErrorCode = eglErrorCode;
    }
    
    public int getEglErrorCode() {
        return mEglErrorCode;
    }
}
