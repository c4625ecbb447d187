/*
 * Robolectric tests of how the preview layout places the display area for an aspect ratio and
 * margins, and how that area maps onto the preview surface as fractions. Preview parameters are
 * read from the camera, changed and written back; the change is refused before the preview runs
 * and applied asynchronously afterwards, so the results are polled. A second test checks that
 * re-attaching the layout adds no extra child.
 */
package com.elvavik.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewLayoutTest {

    private CameraRig rig;

    @After
    public void release() {
        rig.release();
    }

    @Test
    public void displayAreaAndPreviewRectFollowTheRatioAndMargins() {
        rig = new CameraRig(true);
        CameraImpl camera = rig.start();
        CameraImpl.PreviewParams params = camera.getPreviewParams();
        // Before the preview runs, the camera refuses new preview parameters.
        assertFalse("not before the preview runs", camera.setPreviewParams(params));
        rig.awaitPreview();

        // 4:3 in the 480x800 layout: 480x640, centred.
        assertEquals(new Rect(0, 80, 480, 720), rig.layout.getDisplayArea());
        // The 640x480 preview of the 90° sensor, turned upright, is 480x640 and covers it whole.
        assertEquals(new RectF(0, 0, 1, 1), rig.layout.getDisplayRectOnSurface());

        // 1:1 between a 100 top and a 200 bottom margin, aligned to the top.
        params = camera.getPreviewParams();
        params.aspectRatio = CameraImpl.AspectRatio.RATIO_1_1;
        params.previewMarginTop = 100;
        params.previewMarginBottom = 200;
        // Value 1 aligns the display area to the top margin.
        params.surfaceAlign = 1;
        assertTrue(camera.setPreviewParams(params));
        CameraRig.waitUntil(() -> rig.layout.getDisplayArea().top == 100);
        // A 1:1 area in the 480 wide layout is 480 by 480, so it runs from the 100 top margin to
        // 580.
        assertEquals(new Rect(0, 100, 480, 580), rig.layout.getDisplayArea());
        // The 480 tall square sits in the middle of the 640 tall surface: (640 - 480) / 2 = 80
        // above it, giving 80/640 to 560/640.
        assertEquals(new RectF(0, 80f / 640, 1, 560f / 640), rig.layout.getDisplayRectOnSurface());

        // Full screen drops the margins and takes the whole layout.
        CameraRig.waitUntil(() -> !((PreviewController) camera).isCameraProcessing());
        params = camera.getPreviewParams();
        params.aspectRatio = CameraImpl.AspectRatio.FULL_SCREEN;
        assertTrue(camera.setPreviewParams(params));
        // Choosing full screen clears the margin on the passed parameters object itself.
        assertEquals(0, params.previewMarginTop);
        CameraRig.waitUntil(() -> rig.layout.getDisplayArea().top == 0);
        assertEquals(new Rect(0, 0, 480, 800), rig.layout.getDisplayArea());
    }

    @Test
    public void attachedAgainTheLayoutKeepsItsOneCover() {
        rig = new CameraRig(true);
        int children = rig.layout.getChildCount();
        rig.root.removeView(rig.layout);
        rig.root.addView(rig.layout);
        // Removing and adding the layout again keeps the same number of children.
        assertEquals(children, rig.layout.getChildCount());
    }
}
