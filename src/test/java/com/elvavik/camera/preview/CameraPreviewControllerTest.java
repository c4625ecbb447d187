package com.elvavik.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.filter.BaseFilter;
import com.elvavik.camera.filter.FilterRenderer;
import com.elvavik.camera.filter.ImageFilter;
import com.elvavik.camera.filter.RealTimeFilterCompat;
import com.elvavik.camera.filter.SkinBeautyFilter;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.camera.widget.CameraPreviewLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The GL preview joined to the camera library as CameraViewModel joins it: the beauty and the
 * effect filter stages, then the preview controller, on a back camera of Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewControllerTest {
    private static final int LAYOUT_ID = 0x7f0b0f21;

    private CameraPreviewLayout layout;
    private SkinBeautyFilter beauty;
    private RealTimeFilterCompat effect;
    private CameraPreviewController preview;
    private CameraImpl camera;

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FrameLayout root = new FrameLayout(activity);
        layout = new CameraPreviewLayout(activity);
        layout.setId(LAYOUT_ID);
        root.addView(layout, new FrameLayout.LayoutParams(480, 800));
        activity.setContentView(root);

        beauty = new SkinBeautyFilter.Builder().setIntensity(0.7f).setEnabled(true).build();
        effect = new RealTimeFilterCompat.Builder().setIntensity(0.8f).setEnabled(true).build();
        preview = new CameraPreviewController.Builder().setOrientation(-1).build();
        preview.setUseImageReader(true);
        preview.setProcessors(beauty.getPreviewCallback(), effect.getPreviewCallback());
        camera = new CameraImpl.CameraOptions(activity, SurfaceTexture.class, LAYOUT_ID)
                .setConfigProvider(new CameraImpl.ConfigProvider() {
                    @Override
                    protected CameraImpl.Facing getCameraFacing(boolean front, boolean back) {
                        return CameraImpl.Facing.BACK;
                    }

                    @Override
                    protected CameraImpl.PreviewParams getPreviewParams(CameraImpl.PreviewParams params) {
                        params.aspectRatio = CameraImpl.AspectRatio.RATIO_4_3;
                        return params;
                    }
                })
                .addBehavior(beauty)
                .addBehavior(effect)
                .addBehavior(preview)
                .build();
    }

    @After
    public void tearDown() {
        if (camera.getHandler() != null) {
            camera.onPause();
            camera.onStop();
            camera.onDestroy();
            waitUntil(() -> camera.getHandler() == null);
        }
    }

    @Test
    public void previewRunsWithTheCameraAndItsFirstFrameReachesTheCamera() throws Exception {
        camera.onCreate(null);
        camera.onStart();
        camera.onResume();
        createSurface();

        // GL start creates the filters of both stages.
        waitUntil(() -> beauty.getPreviewCallback().isActive() && effect.getPreviewCallback().isActive());
        // The engine's SurfaceTexture went to the camera, which previews on it.
        waitUntil(camera::isPreviewing);
        waitUntil(() -> {
            frame();
            return ((AtomicBoolean) field(camera, "previewStarted")).get();
        });
        // The beauty strength reached the smoothing pass of the frame.
        assertEquals(0.7f, (Float) field(field(field(beauty, "filter"), "smoothFilter"), "blurAlpha"), 0f);

        camera.onPause();
        assertFalse(beauty.getPreviewCallback().isActive());
        assertFalse(effect.getPreviewCallback().isActive());
    }

    @Test
    public void chosenFilterAndStrengthReachTheLiveFilter() throws Exception {
        camera.onCreate(null);
        camera.onStart();
        camera.onResume();
        createSurface();
        waitUntil(camera::isPreviewing);

        Filter pink = new Filter();
        pink.setMaterial("pink.png");
        pink.setStrength(0.6f);
        effect.setFilter(pink);
        waitUntil(() -> {
            frame();
            return liveFilter() instanceof ImageFilter;
        });
        assertEquals(0.6f, intensity(liveFilter()), 0f);

        effect.setStrength(0.3f);
        waitUntil(() -> {
            frame();
            return intensity(liveFilter()) == 0.3f;
        });
    }

    @Test
    public void frameRatesShowWhenEnabled() throws Exception {
        camera.onCreate(null);
        camera.onStart();
        camera.onResume();
        createSurface();
        waitUntil(camera::isPreviewing);
        layout.setFpsEnabled(true);
        long end = System.currentTimeMillis() + 1300;
        while (System.currentTimeMillis() < end) {
            frame();
        }
        waitUntil(() -> (Long) field(layout, "renderFps") > 0 && (Long) field(layout, "cameraFps") > 0);
    }

    private void createSurface() {
        SurfaceView surfaceView = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof SurfaceView) {
                surfaceView = (SurfaceView) child;
            }
        }
        SurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
    }

    /**
     * One camera image: the SurfaceTexture reports it, the engine draws it into the image reader,
     * and the reader delivers the drawn image (which the GPU would do).
     */
    private void frame() {
        Object engine = field(field(preview, "renderCore"), "surfaceEngine");
        frameAvailable(engine);
        long until = System.currentTimeMillis() + 200;
        while (!drawn(engine) && System.currentTimeMillis() < until) {
            Thread.yield();
        }
        if (drawn(engine)) {
            Surface surface = (Surface) field(field(engine, "processor"), "surface");
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            waitUntil(() -> !drawn(engine));
        }
    }

    private static boolean drawn(Object engine) {
        return (Boolean) field(engine, "frameDrawn");
    }

    /** What the camera's SurfaceTexture does for each new camera image. */
    private void frameAvailable(Object engine) {
        SurfaceTexture texture = (SurfaceTexture) field(engine, "cameraSurfaceTexture");
        if (texture != null) {
            try {
                Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
                post.setAccessible(true);
                post.invoke(null, new WeakReference<>(texture));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private BaseFilter liveFilter() {
        FilterRenderer renderer = (FilterRenderer) field(effect, "renderer");
        return renderer == null ? null : renderer.getFilter();
    }

    private static float intensity(BaseFilter filter) {
        return (Float) field(filter, "intensity");
    }

    private static Object field(Object target, String name) {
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

    private static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
