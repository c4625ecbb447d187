/*
 * Robolectric tests that drive a camera through a CameraRig: the lifecycle from open to destroy, a
 * failing queued open followed by releases, switching between back and front, and setting flash
 * modes. Each test assigns its own rig, and the @After method releases it. Camera work happens off
 * the test thread, so state changes are checked by polling with CameraRig.waitUntil rather than
 * right after the call. Camera ids come from ShadowCamera's record of the last opened id.
 */
package com.elvavik.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;

import com.elvavik.camera.device.Camera1Controller;
import com.elvavik.camera.device.StateCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {

    private CameraRig rig;

    @After
    public void release() {
        rig.release();
    }

    @Test
    public void opensStartsPreviewThenPausesStopsAndDestroys() {
        rig = new CameraRig(true);
        CameraImpl camera = rig.startPreview();
        Camera hardware = rig.hardware();
        // Id 0 is the back camera here, as the facing check in the switch test shows.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(hardware).isPreviewing());
        // Three buffers queued before the preview, and the first frame's buffer queued again.
        assertEquals(4, shadowOf(hardware).getAddedCallbackBuffers().size());

        camera.onPause();
        // Pause stops the preview asynchronously, so the hardware's previewing flag is polled
        // before the camera's own flag is asserted.
        CameraRig.waitUntil(() -> !shadowOf(hardware).isPreviewing());
        assertFalse(camera.isPreviewing());
        camera.onStop();
        // Stop releases the hardware, after which rig.hardware() gives null; the earlier reference
        // is kept to check the release on the shadow.
        CameraRig.waitUntil(() -> rig.hardware() == null);
        assertTrue(shadowOf(hardware).isReleased());
        camera.onDestroy();
        CameraRig.waitUntil(() -> camera.getHandler() == null);
    }

    @Test
    public void aFailedQueuedActionLetsTheNextRunAndASecondReleaseIsHarmless() throws Exception {
        rig = new CameraRig(true);
        // The overridden open throws every time, so the first queued action on the camera's
        // handler fails.
        StateCamera camera = new StateCamera(new Camera1Controller(rig.activity) {
            @Override
            public void openCamera(String cameraId, long timeout) {
                throw new IllegalStateException("camera service died");
            }
        });
        // The release queued after the failing open must still run; the handler being cleared
        // proves it did.
        camera.openCamera("0", 1000);
        camera.release();
        CameraRig.waitUntil(() -> camera.getCameraHandler() == null);

        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the controller's own HandlerThread would not reach the test thread,
        // so they are collected here instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            Camera1Controller controller = new Camera1Controller(rig.activity);
            // The private thread is read by reflection so the test can join it after both
            // releases.
            HandlerThread thread = (HandlerThread) CameraRig.field(controller, "cameraThread");
            controller.release();
            controller.release();
            // Joining for up to ten seconds lets any exception from the second release be raised
            // before the list is checked.
            thread.join(10000);
        } finally {
            // The previous handler is restored even if a step throws, so other tests keep the
            // default behaviour.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(uncaught.toString(), uncaught.isEmpty());
    }

    @Test
    public void switchesBetweenBackAndFrontCamera() {
        rig = new CameraRig(true);
        CameraImpl camera = rig.startPreview();
        assertEquals(CameraImpl.Facing.BACK, ((PreviewController) camera).getCameraInfo().getFacing());

        // The return value tells whether the switch was accepted.
        assertTrue(camera.switchCamera());
        CameraRig.waitUntil(() -> ShadowCamera.getLastOpenedCameraId() == 1 && camera.isPreviewing());
        assertEquals(CameraImpl.Facing.FRONT, ((PreviewController) camera).getCameraInfo().getFacing());
        // No frame has reached the new preview yet, so a second switch is refused.
        assertFalse("no switch before the new preview's first frame", camera.switchCamera());
        // One delivered frame marks the new preview as started, which allows the next switch.
        rig.frame();
        CameraRig.waitUntil(() -> ((PreviewController) camera).isPreviewStarted());
        assertTrue(camera.switchCamera());
        CameraRig.waitUntil(() -> ShadowCamera.getLastOpenedCameraId() == 0 && camera.isPreviewing());
    }

    @Test
    public void setsOnlySupportedFlashModes() {
        rig = new CameraRig(true);
        CameraImpl camera = rig.start();
        // Before awaitPreview the camera is not open, so the call returns false.
        assertFalse("not open yet", camera.setFlashMode(CameraImpl.FlashMode.ON));
        rig.awaitPreview();
        CameraImpl.CameraInfo info = ((PreviewController) camera).getCameraInfo();
        assertEquals(CameraImpl.FlashMode.OFF, info.getFlashMode());

        assertTrue(camera.setFlashMode(CameraImpl.FlashMode.ON));
        // The hardware parameter is already set when the call returns, while the event and the
        // camera info change arrive later.
        assertEquals("on", rig.hardware().getParameters().getFlashMode());
        CameraRig.waitUntil(() -> rig.events.contains("flash on"));
        assertEquals(CameraImpl.FlashMode.ON, info.getFlashMode());
        // Torch is not among the shadow camera's modes: the setting drops it.
        camera.setFlashMode(CameraImpl.FlashMode.TORCH);
        // Idling the main looper runs pending posts, so the checks below would catch a torch
        // change if one had been made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("on", rig.hardware().getParameters().getFlashMode());
        assertFalse(rig.events.contains("flash torch"));
    }
}
