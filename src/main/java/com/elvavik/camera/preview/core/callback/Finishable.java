/*
 * Declares a single no-argument finish callback for implementers.
 */
package com.elvavik.camera.preview.core.callback;

public interface Finishable {

	void finish();

}
