package com.elvavik.camera.preview.core.callback;

/**
 * Reports the orientation, in degrees, that a frame is processed at.
 */
public interface OrientationProvider {
	int getOrientation();
}
