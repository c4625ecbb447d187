package com.elvavik.kawaiicam.startup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvavik.camera.core.CameraRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Runner, not a test (surefire skips the name; run it with -Dtest=LaunchScreens): starts the app's
 * MAIN/LAUNCHER activity as the launcher does, with a back and a front camera and the CAMERA
 * permission, runs the main looper past the splash into every activity it starts, and saves a PNG
 * of each screen as target/screens/N-Activity.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreens {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraRig.addCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; intent != null; n++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            save(controller.get(), new File("target/screens/" + n + "-" + type.getSimpleName() + ".png"));
            intent = shadowOf(app).getNextStartedActivity();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
