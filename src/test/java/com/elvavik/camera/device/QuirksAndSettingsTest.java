/*
 * Robolectric tests of device quirks and stored settings. A camera descriptor filters the flash
 * modes and preview sizes of the shadow camera by facing, manufacturer and model, and the settings
 * helpers decide mirroring and the stored image orientation from the model and the
 * "setting_config" preferences. ShadowBuild changes the device values within a test.
 */
package com.elvavik.camera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.util.CameraSettings;
import com.elvavik.camera.util.ExifUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QuirksAndSettingsTest {

    /**
     * The descriptor takes the facing from its argument but always loads camera 0's parameters, so
     * only the quirks differ between calls.
     */
    private static CameraDescriptor descriptor(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        CameraDescriptor descriptor = new CameraDescriptor(facing, info);
        descriptor.loadParameters(Camera.open(0).getParameters());
        return descriptor;
    }

    @Test
    public void quirksFilterTheModesAndSizesACameraOffers() {
        // The front camera offers no flash modes unless the manufacturer is Meitu, as the next
        // lines show; the back camera offers 3.
        assertTrue("front flash only on Meitu", descriptor(Camera.CameraInfo.CAMERA_FACING_FRONT).getFlashModes().isEmpty());
        assertEquals(3, descriptor(Camera.CameraInfo.CAMERA_FACING_BACK).getFlashModes().size());
        ShadowBuild.setManufacturer("Meitu");
        assertEquals(3, descriptor(Camera.CameraInfo.CAMERA_FACING_FRONT).getFlashModes().size());

        // The shadow camera's preview sizes come out in ascending order.
        assertEquals(Arrays.asList(new CameraImpl.PreviewSize(320, 240), new CameraImpl.PreviewSize(640, 480)),
                descriptor(Camera.CameraInfo.CAMERA_FACING_BACK).getPreviewSizes());
        ShadowBuild.setModel("ASUS_T00F");
        // On model ASUS_T00F no preview size is left.
        assertTrue(descriptor(Camera.CameraInfo.CAMERA_FACING_BACK).getPreviewSizes().isEmpty());
    }

    @Test
    public void settingsDecideMirrorAndStoredOrientation() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ExifUtils.shouldMirrorImage(context, true));
        assertFalse(ExifUtils.shouldMirrorImage(context, false));
        ShadowBuild.setModel("M032");
        // On model M032 auto mirror is off until the preference turns it on.
        assertFalse(CameraSettings.isAutoMirrorEnabled(context));
        context.getSharedPreferences("setting_config", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_mirror", true).putInt("NEW_REAR_IMAGE_ORITATION_NEW", 180).commit();
        assertTrue(CameraSettings.isAutoMirrorEnabled(context));
        // Only the rear orientation is stored, so the front one is 0.
        assertEquals(0, CameraSettings.getImageOrientation(context, CameraImpl.Facing.FRONT));
        // The data is empty, so no Exif rotation can be read, and the stored rear value of 180
        // decides the result over the given 90.
        assertEquals(180, ExifUtils.computeImageRotation(context, new byte[0], false, 90));
    }
}
