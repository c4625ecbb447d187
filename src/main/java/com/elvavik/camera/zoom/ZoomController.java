/*
 * Turns pinch gestures into camera zoom-index steps and reports to an optional ZoomListener:
 * canScale decides whether a gesture may zoom and fires onZoomStart, onZoom accumulates scale
 * deltas into index steps, and onScaleEnd fires onZoomEnd.
 */
package com.elvavik.camera.zoom;

import com.elvavik.camera.core.CameraBehavior;
import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.library.log.Logger;

public class ZoomController extends CameraBehavior {

  private static final String TAG = "a";

  private Logger            logger         = LogcatLogger.getInstance();
  private ZoomListener      listener;
  /**
   * Product of the scale deltas since the last applied step; reset to 1 after each step and
   * whenever a preview starts.
   */
  private float             pinchScale     = 1F;
  private boolean           allowFrontZoom = false;
  private boolean           zoomEnabled    = true;

  public ZoomController() {
    this(null, false);
  }

  public ZoomController(ZoomListener listener, boolean allowFrontZoom) {
    this.listener = listener;
    this.allowFrontZoom = allowFrontZoom;
  }

  public ZoomController(boolean allowFrontZoom) {
    this(null, allowFrontZoom);
  }

  @Override
  public void onZoom(float delta) {
    final CameraImpl    camera = getCamera();
    final CameraImpl.CameraInfo cameraInfo = getCameraInfo();

    if (cameraInfo != null && cameraInfo.isZoomSupported()) {
      final int maxZoom   = cameraInfo.getMaxZoom();
      final int minZoom   = cameraInfo.getMinZoom();
      final int zoomIndex = cameraInfo.getZoom();

      final float zoomRange      = (float) (maxZoom - minZoom);
      pinchScale *= delta;
      float scaleFactor = pinchScale - 1F;

      // A step fires once the accumulated change exceeds one index's share of the range. For min
      // 0, max 30 and index 10, deltas of 1.02 and 1.02 give 1.0404, which passes 1/30, so the
      // target is (int)(0.0404 * 30 + 10) = 11, clamped to the range. A range of 0 makes the
      // threshold infinite, so nothing is applied.
      if (Math.abs(scaleFactor) > 1F / zoomRange) {
        pinchScale = 1F;

        int targetIndex = (int) (scaleFactor * zoomRange + zoomIndex);
        int nextZoom    = Math.max(minZoom, Math.min(maxZoom, targetIndex));

        // The listener hears only indexes that the camera accepted.
        if (camera.applyZoom(nextZoom)) {
          if (listener != null) {
            listener.onZoomIndexChanged(nextZoom);
          }
        }
      }
    }
  }

  @Override
  protected void onPreviewStarted(CameraImpl camera) {
    super.onPreviewStarted(camera);
    pinchScale = 1F;
  }

  @Override
  public boolean canScale() {
    final CameraImpl.CameraInfo cameraInfo = getCameraInfo();

    if (!isZoomEnabled() || cameraInfo == null || !cameraInfo.isZoomSupported()) {
      return false;
    }

    if (cameraInfo.getFacing() == CameraImpl.Facing.FRONT && !allowFrontZoom) {
      return false;
    }

    // onZoomStart fires every time this method returns true.
    if (listener != null) {
      listener.onZoomStart();
    }

    return true;
  }

  @Override
  public void onScaleEnd() {
    super.onScaleEnd();
    if (listener != null) {
      listener.onZoomEnd();
    }
  }

  public boolean isZoomEnabled() {
    return zoomEnabled;
  }

  public interface ZoomListener {

    void onZoomStart();

    void onZoomIndexChanged(int index);

    void onZoomEnd();

  }

}
