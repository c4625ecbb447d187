package com.elvavik.camera.preview.core.callback;

/**
 * Reports a count through a single getter.
 */
public interface CountProvider {
	int getCount();
}
