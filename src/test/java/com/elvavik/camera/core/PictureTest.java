package com.elvavik.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.elvavik.camera.BitmapTransforms;
import com.elvavik.camera.util.ExifUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    private CameraRig rig;

    @After
    public void release() {
        if (rig != null) {
            rig.release();
        }
    }

    @Test
    public void deliversTheJpegPictureWithRotationMirrorExifAndCrop() {
        rig = new CameraRig(true);
        rig.facing = CameraImpl.Facing.FRONT;
        // A stored quarter turn for the front camera is added to the picture's rotation.
        rig.activity.getSharedPreferences("setting_config", Context.MODE_PRIVATE).edit()
                .putInt("NEW_FRONT_IMAGE_ORITATION_NEW", 1).commit();
        CameraImpl camera = rig.startPreview();

        camera.takePicture(false, false);
        CameraRig.waitUntil(() -> rig.picture != null);
        CameraImpl.JpegPicture picture = rig.picture;
        assertEquals(270, rig.hardware().getParameters().getInt("rotation"));
        assertEquals(90, picture.rotation);
        assertTrue(picture.mirror);
        assertEquals(5, picture.exifOrientation);
        assertEquals(CameraImpl.AspectRatio.RATIO_4_3, picture.aspectRatio);
        // A quarter turn swaps the axes of the display area on the surface.
        RectF display = rig.layout.getDisplayRectOnSurface();
        assertEquals(new RectF(display.top, display.left, display.bottom, display.right), picture.cropRect);

        // After the capture the preview is stopped, and another capture is refused.
        CameraRig.waitUntil(() -> !camera.isPreviewing());
        camera.takePicture(false, false);
        CameraRig.waitUntil(() -> rig.events.contains("picture failed"));
    }

    @Test
    public void turnsAJpegIntoTheRotatedMirroredCroppedBitmap() {
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        CameraImpl.JpegPicture picture = new CameraImpl.JpegPicture();
        picture.data = withExifOrientation(source, 6);
        assertEquals(90, ExifUtils.readExifRotation(picture.data));
        picture.rotation = ExifUtils.computeImageRotation(RuntimeEnvironment.getApplication(), picture.data, false, 90);
        picture.mirror = true;
        picture.cropRect = new RectF(0, 0, 1, 0.5f);

        Bitmap result = BitmapTransforms.decode(picture);
        // 40x30 turned a quarter is 30x40, and its top half is 30x20.
        assertEquals(30, result.getWidth());
        assertEquals(20, result.getHeight());
        // Without a crop rect the whole turned picture is kept.
        picture.cropRect = null;
        result = BitmapTransforms.decode(picture);
        assertEquals(30, result.getWidth());
        assertEquals(40, result.getHeight());
    }

    /** A JPEG of the bitmap with an Exif APP1 segment that holds only the orientation tag. */
    public static byte[] withExifOrientation(Bitmap bitmap, int orientation) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] data = jpeg.toByteArray();
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, 2);
        out.write(app1, 0, app1.length);
        out.write(data, 2, data.length - 2);
        return out.toByteArray();
    }
}
