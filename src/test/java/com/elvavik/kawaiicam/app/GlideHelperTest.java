/*
 * Writes an 8x8 PNG into the cache dir, loads its path into an 8x8 ImageView through GlideHelper,
 * and polls until a drawable is set. It then checks that the disk cache set up by the app's Glide
 * module created its journal file under the external files dir.
 */
package com.elvavik.kawaiicam.app;

import static com.elvavik.camera.core.CameraRig.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GlideHelperTest {

    @Test
    public void loadsAFileIntoAnImageViewThroughTheAppModule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The quality of 100 has no effect for PNG, which is lossless; the file only needs to
            // be a decodable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView imageView = new ImageView(context);
        // Fixed layout params give Glide a target size to read from the view, so the load can
        // start without a layout pass.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(8, 8));

        GlideHelper.with(context).loadString(picture.getAbsolutePath()).into(imageView);
        waitUntil(() -> imageView.getDrawable() != null);
        assertNotNull(imageView.getDrawable());
        // KawaiiCamGlideModule's disk cache lives in the external files dir.
        File cacheDir = new File(context.getExternalFilesDir(null), "glide_disk_cache");
        // Glide's disk LRU cache writes a journal file when it opens, so its presence shows the
        // cache was opened in that directory.
        assertTrue(new File(cacheDir, "journal").exists());
    }
}
