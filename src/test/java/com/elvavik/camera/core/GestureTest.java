/*
 * Robolectric tests of touch handling on the preview layout: a tap focuses and meters only inside
 * the display area, a pinch moves the zoom index and stays within its bounds, and two quick taps
 * count as a double tap only when they land close together. Touch events are built by hand and
 * sent to rig.layout.dispatchTouchEvent. Taps either idle the main looper afterwards or do not,
 * depending on whether the next tap should fall within the double-tap time.
 */
package com.elvavik.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvavik.camera.focus.FocusController;
import com.elvavik.camera.zoom.ZoomController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /**
     * FocusController finds the indicator view by this id, set through setTargetId.
     */
    private static final int FOCUS_VIEW_ID = 0x7f0b0f02;

    private CameraRig rig;

    @After
    public void release() {
        rig.release();
    }

    /** A focus indicator: the view that FocusController finds by id and tells of each focus. */
    static class FocusView extends View implements FocusController.FocusCallback {
        /**
         * Each callback appends a line here in the order it arrives, so the test can check both
         * the first call and whether a given call came.
         */
        final List<String> calls = new ArrayList<>();

        FocusView(Context context) {
            super(context);
        }

        @Override
        public void onFocusStart(Rect rect) {
            // The width is recorded so that the test can check the 100 pixel size given to
            // FocusBuilder.
            calls.add("start " + rect.width());
        }

        @Override
        public void onFocusSuccess(Rect rect) {
            calls.add("success");
        }

        @Override
        public void onFocusFailed(Rect rect) {
            calls.add("failed");
        }

        @Override
        public void onFocusCanceled() {
            calls.add("canceled");
        }
    }

    @Test
    public void tapInsideTheDisplayAreaFocusesAndMetersThere() {
        rig = new CameraRig(true);
        FocusView focusView = new FocusView(rig.activity);
        focusView.setId(FOCUS_VIEW_ID);
        rig.root.addView(focusView);
        rig.options.addBehavior(new FocusController.FocusBuilder(100, 100)
                .setTargetId(FOCUS_VIEW_ID).setTapFocusMode(3, true).build());
        rig.startPreview();
        Camera hardware = rig.hardware();

        // A tap outside the display area must not start autofocus.
        tap(40, 20); // above the 4:3 display area
        assertFalse(shadowOf(hardware).hasRequestedAutoFocus());
        Rect display = rig.layout.getDisplayArea();
        tap(display.centerX(), display.centerY());
        assertTrue(shadowOf(hardware).hasRequestedAutoFocus());
        Camera.Parameters params = hardware.getParameters();
        // Camera areas use the -1000 to 1000 range of the camera API, so the centre of the display
        // area maps to about (0, 0); the tolerance of 2 covers rounding.
        assertEquals("auto", params.getFocusMode());
        Camera.Area focus = params.getFocusAreas().get(0);
        Camera.Area metering = params.getMeteringAreas().get(0);
        assertEquals(1, focus.weight);
        assertTrue(Math.abs(focus.rect.centerX()) <= 2 && Math.abs(focus.rect.centerY()) <= 2);
        // The metering area is one and a half times the width of the focus area, within 2 units.
        assertEquals(focus.rect.width() * 1.5f, metering.rect.width(), 2);

        // The shadow reports a successful focus, which must reach the indicator as "success" after
        // the "start" call.
        shadowOf(hardware).invokeAutoFocusCallback(true, hardware);
        CameraRig.waitUntil(() -> focusView.calls.contains("success"));
        assertEquals("start 100", focusView.calls.get(0));
    }

    @Test
    public void pinchChangesTheZoomIndexWithinItsBounds() {
        // Zoom support and a maximum index of 10 are set on camera 0's parameters before the rig
        // opens that camera.
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "10");
        rig = new CameraRig(true);
        rig.options.addBehavior(new ZoomController(false));
        rig.startPreview();

        // Spreading the fingers from 100 to 1600 pixels is a sixteen-fold scale, which pushes the
        // index to its maximum of 10 and no further.
        pinch(100, 1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, rig.hardware().getParameters().getZoom());
        // Pinching back from 1600 to 100 stops the index at 0.
        pinch(1600, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rig.hardware().getParameters().getZoom());
    }

    @Test
    public void twoQuickTapsAreADoubleTapOnlyWhenTheyAreClose() {
        rig = new CameraRig(true);
        List<Float> doubleTaps = new ArrayList<>();
        rig.options.setGestureListener(new CameraImpl.GestureListener() {
            @Override
            protected boolean onDoubleTap(MotionEvent down, MotionEvent up, MotionEvent tap) {
                doubleTaps.add(tap.getX());
                return true;
            }
        });
        rig.startPreview();

        // One fixed base time keeps the taps exactly 100 ms apart.
        long now = SystemClock.uptimeMillis();
        // These two taps are 10 pixels apart, so they make one double tap.
        quickTap(now, 100, 300);
        quickTap(now + 100, 110, 300);
        assertEquals(1, doubleTaps.size());
        // The second tap of this pair lands far from the first.
        quickTap(now + 200, 100, 300);
        // This tap is 100 ms after the previous one but 300 pixels right and 400 pixels down, so
        // no second double tap is reported.
        quickTap(now + 300, 400, 700);
        assertEquals(1, doubleTaps.size());
    }

    /** A tap with no idling after it, so the next one comes within the double-tap time. */
    private void quickTap(long time, float x, float y) {
        // Down and up share one point and are 10 ms apart.
        rig.layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        rig.layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tap(float x, float y) {
        quickTap(SystemClock.uptimeMillis(), x, y);
        // Idling 500 ms runs the looper's delayed work, so a following tap is not taken as the
        // second of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Two fingers on a horizontal line, their distance going from one span to the other in ten equal ratios. */
    private void pinch(int fromSpan, int toSpan) {
        long down = SystemClock.uptimeMillis();
        // The centre is the middle of the 480 by 800 layout.
        int cx = 240, cy = 400;
        rig.layout.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
        // The second finger goes down at pointer index 1, encoded in the action's index bits.
        rig.layout.dispatchTouchEvent(event(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
        for (int i = 1; i <= 10; i++) {
            // Each step scales the span by the same ratio: span = from × (to/from)^(i/10). For 100
            // to 1600 the ratio is 16, so step 5 gives 100 × 4 = 400 and step 10 gives 1600.
            int span = (int) (fromSpan * Math.pow((double) toSpan / fromSpan, i / 10.0));
            rig.layout.dispatchTouchEvent(event(down, down + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, span));
        }
        // The second finger lifts at the final span, then the first finger lifts.
        rig.layout.dispatchTouchEvent(event(down, down + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
        rig.layout.dispatchTouchEvent(event(down, down + 250, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
    }

    /**
     * Builds an event with one or two fingers on the same row; pointer 0 sits at cx - span/2 and
     * pointer 1 at cx + span/2, so their distance is the span.
     */
    private static MotionEvent event(long down, long time, int action, int pointers, int cx, int cy, int span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2f : span / 2f);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state, button state, device id, edge flags, source and flags are 0, and both
        // precisions are 1.
        return MotionEvent.obtain(down, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
