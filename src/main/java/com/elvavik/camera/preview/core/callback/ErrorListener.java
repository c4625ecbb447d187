package com.elvavik.camera.preview.core.callback;

/**
 * Receives the exception raised when an error occurs.
 */
public interface ErrorListener {
	/**
	 * 发生错误
	 *
	 * @param e 错误
	 */
	void onError(Exception e);
}
