/*
 * Builds a Robolectric test host around CameraImpl: it registers the shadow cameras, lays out an
 * Activity with a preview layout that holds a TextureView, and wires CameraOptions to listeners
 * that store what they receive in this object's fields. Tests call start or startPreview first;
 * hardware, frame and release all reach through the built camera. waitUntil drives progress by
 * idling the main looper until a condition holds, and field reads private state by reflection so
 * tests can check the controller's Camera.
 */
package com.elvavik.camera.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.elvavik.camera.widget.CameraPreviewLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test host for the camera library: a back (0) and a front (1) shadow camera, an Activity holding
 * a CameraPreviewLayout, listeners that record what reaches them, and a wait that idles the paused
 * main looper while the camera thread works.
 */
public class CameraRig {

    /**
     * The same id is set on the layout and passed to CameraOptions, so both refer to this one
     * view.
     */
    static final int LAYOUT_ID = 0x7f0b0f01;

    final Activity activity;
    final FrameLayout root;
    public final CameraPreviewLayout layout;
    public final CameraImpl.CameraOptions options;
    /**
     * Callback records in arrival order, such as "flash " plus the mode, "failed " plus the error,
     * "picture failed" or "denied by security".
     */
    final List<String> events = new ArrayList<>();
    /**
     * Read on each getCameraFacing call, which ignores its front and back arguments, so a test can
     * pick the lens by setting this before start.
     */
    CameraImpl.Facing facing = CameraImpl.Facing.BACK;
    /**
     * Stays null until onPictureTaken delivers a JPEG.
     */
    CameraImpl.JpegPicture picture;
    List<CameraImpl.SecurityProgram> programs;
    public CameraImpl camera;

    public CameraRig(boolean grantCamera) {
        // The shadow cameras are registered before the Activity or any camera object is built.
        addCameras();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (grantCamera) {
            // When grantCamera is false, no CAMERA permission is granted.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        root = new FrameLayout(activity);
        layout = new CameraPreviewLayout(activity);
        layout.setId(LAYOUT_ID);
        layout.addView(new TextureView(activity));
        root.addView(layout, new FrameLayout.LayoutParams(480, 800));
        activity.setContentView(root);
        options = new CameraImpl.CameraOptions(activity, SurfaceTexture.class, LAYOUT_ID)
                .setConfigProvider(new CameraImpl.ConfigProvider() {
                    @Override
                    protected CameraImpl.Facing getCameraFacing(boolean front, boolean back) {
                        return facing;
                    }

                    @Override
                    protected CameraImpl.PreviewParams getPreviewParams(CameraImpl.PreviewParams params) {
                        // Forces 4:3 whatever was requested; every other field of params passes
                        // through unchanged.
                        params.aspectRatio = CameraImpl.AspectRatio.RATIO_4_3;
                        return params;
                    }
                })
                .setUiListener(new CameraImpl.UiListener() {
                    @Override
                    protected void onFlashModeChanged(CameraImpl.FlashMode mode) {
                        events.add("flash " + mode);
                    }

                    @Override
                    protected void onCameraOpenFailed(CameraImpl camera, CameraImpl.CameraError error) {
                        events.add("failed " + error);
                    }
                })
                .setPictureListener(new CameraImpl.PictureListener() {
                    @Override
                    protected void onPictureTaken(CameraImpl camera, CameraImpl.CameraInfo info, CameraImpl.JpegPicture jpeg) {
                        picture = jpeg;
                    }

                    @Override
                    protected void onCaptureFailed(CameraImpl camera, CameraImpl.CameraInfo info) {
                        events.add("picture failed");
                    }
                })
                .setSecurityListener(new CameraImpl.SecurityListener() {
                    @Override
                    protected void onCameraDeniedBySecurity() {
                        events.add("denied by security");
                    }

                    @Override
                    protected void onSecurityPrograms(List<CameraImpl.SecurityProgram> list) {
                        programs = list;
                    }
                });
    }

    /** Adds the back (0) and the front (1) shadow camera. */
    public static void addCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Builds the camera and runs it through onCreate, onStart and onResume with a texture. */
    CameraImpl start() {
        camera = options.build();
        camera.onCreate(null);
        camera.onStart();
        camera.onResume();
        // The preview texture is handed over only after the lifecycle has reached onResume.
        camera.setPreviewTexture(new SurfaceTexture(0));
        return camera;
    }

    /** Starts the preview and delivers its first frame. */
    CameraImpl startPreview() {
        start();
        return awaitPreview();
    }

    CameraImpl awaitPreview() {
        // Waits for previewing so that hardware() has a Camera to push the frame into; the frame
        // then comes before the wait for isPreviewStarted.
        waitUntil(() -> camera.isPreviewing());
        frame();
        waitUntil(() -> ((PreviewController) camera).isPreviewStarted());
        return camera;
    }

    void frame() {
        // The array holds 640*480*3/2 = 460800 bytes, the size of one 640x480 frame at 12 bits per
        // pixel.
        shadowOf(hardware()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    }

    /** The android.hardware.Camera that Camera1Controller holds, or null when none is open. */
    Camera hardware() {
        // Reads three fields in turn: CameraImpl's cameraController, that object's camera, and
        // that object's camera.
        return (Camera) field(field(field(camera, "cameraController"), "camera"), "camera");
    }

    /** Closes and releases the camera, so the shared close lock is open for the next test. */
    public void release() {
        // Skips a camera that was never started or whose handler is already gone, so calling
        // release twice is harmless.
        if (camera != null && camera.getHandler() != null) {
            camera.onPause();
            camera.onStop();
            // onDestroy runs only after the hardware Camera has been let go.
            waitUntil(() -> hardware() == null);
            camera.onDestroy();
            waitUntil(() -> camera.getHandler() == null);
        }
    }

    public static void waitUntil(BooleanSupplier condition) {
        // A 10-second wall-clock deadline; fail throws AssertionError, which ends the loop.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            // The main looper only runs posted work when idled, so each pass drains it, then
            // Thread.yield lets the camera thread move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // One more idle runs whatever the step that met the condition posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value of the named field, declared by the target's class or a superclass. */
    public static Object field(Object target, String name) {
        // Walks from the runtime class up to Object, so the first match wins and a subclass field
        // hides a superclass field of the same name.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
