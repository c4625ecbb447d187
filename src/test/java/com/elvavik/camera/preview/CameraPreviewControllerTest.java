/*
 * Robolectric tests of the GL preview joined to a camera built from the rig's options. setUp
 * builds the beauty and effect stages and the preview controller, wires the stages' preview
 * callbacks into the controller in that order, and adds all three to the camera. Each test then
 * runs the lifecycle, creates the surface through the fake holder, and pushes frames by hand:
 * frame() signals the camera's SurfaceTexture, waits for the engine to draw, and posts to the
 * image reader's surface. Engine state is read by reflection with CameraRig.field.
 */
package com.elvavik.camera.preview;

import static com.elvavik.camera.core.CameraRig.field;
import static com.elvavik.camera.core.CameraRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.core.CameraRig;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The GL preview joined to the camera library as CameraViewModel joins it: the beauty and the
 * effect filter stages, then the preview controller, on a back camera of Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewControllerTest {
    private CameraRig rig;
    private CameraPreviewLayout layout;
    private SkinBeautyFilter beauty;
    private RealTimeFilterCompat effect;
    private CameraPreviewController preview;
    private CameraImpl camera;

    @Before
    public void setUp() {
        rig = new CameraRig(true);
        layout = rig.layout;
        beauty = new SkinBeautyFilter.Builder().setIntensity(0.7f).setEnabled(true).build();
        effect = new RealTimeFilterCompat.Builder().setIntensity(0.8f).setEnabled(true).build();
        // The preview is built with orientation set to -1.
        preview = new CameraPreviewController.Builder().setOrientation(-1).build();
        // The image reader path is the one frame() completes by posting to the reader's surface.
        preview.setUseImageReader(true);
        // Beauty is the first processor and the effect filter the second.
        preview.setProcessors(beauty.getPreviewCallback(), effect.getPreviewCallback());
        camera = rig.options.addBehavior(beauty).addBehavior(effect).addBehavior(preview).build();
        // Storing the camera in the rig lets the rig's release in tearDown cover it.
        rig.camera = camera;
    }

    @After
    public void tearDown() {
        rig.release();
    }

    @Test
    public void previewRunsWithTheCameraAndItsFirstFrameReachesTheCamera() throws Exception {
        start();

        // GL start creates the filters of both stages.
        waitUntil(() -> beauty.getPreviewCallback().isActive() && effect.getPreviewCallback().isActive());
        // The engine's SurfaceTexture went to the camera, which previews on it.
        waitUntil(camera::isPreviewing);
        // Frames are pushed on each poll until the camera records that its preview has started.
        waitUntil(() -> {
            frame();
            return ((AtomicBoolean) field(camera, "previewStarted")).get();
        });
        // The beauty strength reached the smoothing pass of the frame.
        assertEquals(0.7f, (Float) field(field(field(beauty, "filter"), "smoothFilter"), "blurAlpha"), 0f);

        camera.onPause();
        // Pause deactivates both stages before it returns, so no wait is needed.
        assertFalse(beauty.getPreviewCallback().isActive());
        assertFalse(effect.getPreviewCallback().isActive());
    }

    @Test
    public void chosenFilterAndStrengthReachTheLiveFilter() throws Exception {
        start();
        waitUntil(camera::isPreviewing);

        Filter pink = new Filter();
        pink.setMaterial("pink.png");
        pink.setStrength(0.6f);
        effect.setFilter(pink);
        // The new filter takes effect during a drawn frame, so frames are pushed while polling.
        waitUntil(() -> {
            frame();
            return liveFilter() instanceof ImageFilter;
        });
        assertEquals(0.6f, intensity(liveFilter()), 0f);

        // A strength change alone updates the live filter's intensity on a later frame.
        effect.setStrength(0.3f);
        waitUntil(() -> {
            frame();
            return intensity(liveFilter()) == 0.3f;
        });
    }

    @Test
    public void frameRatesShowWhenEnabled() throws Exception {
        start();
        waitUntil(camera::isPreviewing);
        layout.setFpsEnabled(true);
        // Frames are pushed for 1.3 s, more than one second, before both rate counters are
        // checked.
        long end = System.currentTimeMillis() + 1300;
        while (System.currentTimeMillis() < end) {
            frame();
        }
        waitUntil(() -> (Long) field(layout, "renderFps") > 0 && (Long) field(layout, "cameraFps") > 0);
    }

    /** Runs the camera through onCreate, onStart and onResume, then creates the preview surface. */
    private void start() {
        camera.onCreate(null);
        camera.onStart();
        camera.onResume();
        createSurface();
    }

    private void createSurface() {
        // The last SurfaceView child found is used.
        SurfaceView surfaceView = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof SurfaceView) {
                surfaceView = (SurfaceView) child;
            }
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Every registered callback gets created and then changed, with the 480 by 800 size of
            // the layout.
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
    }

    /**
     * One camera image: the SurfaceTexture reports it, the engine draws it into the image reader,
     * and the reader delivers the drawn image (which the GPU would do).
     */
    private void frame() {
        // The engine is reached through the controller's render core by reflection.
        Object engine = field(field(preview, "renderCore"), "surfaceEngine");
        SurfaceTexture texture = (SurfaceTexture) field(engine, "cameraSurfaceTexture");
        // The texture is null until the GL side has created it; then the method only waits.
        if (texture != null) {
            frameAvailable(texture);
        }
        long until = System.currentTimeMillis() + 200;
        // Waits at most 200 ms for the engine to finish drawing.
        while (!drawn(engine) && System.currentTimeMillis() < until) {
            Thread.yield();
        }
        if (drawn(engine)) {
            Surface surface = (Surface) field(field(engine, "processor"), "surface");
            // Posting an empty canvas to the reader's surface delivers the drawn image, after
            // which the engine clears its drawn flag.
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            waitUntil(() -> !drawn(engine));
        }
    }

    private static boolean drawn(Object engine) {
        return (Boolean) field(engine, "frameDrawn");
    }

    /** What the camera's SurfaceTexture does for each new camera image. */
    public static void frameAvailable(SurfaceTexture texture) {
        try {
            // postEventFromNative is the private static SurfaceTexture method behind the
            // frame-available callback; it takes a weak reference to the texture.
            Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
            post.setAccessible(true);
            post.invoke(null, new WeakReference<>(texture));
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }

    private BaseFilter liveFilter() {
        FilterRenderer renderer = (FilterRenderer) field(effect, "renderer");
        // Before the renderer exists there is no live filter.
        return renderer == null ? null : renderer.getFilter();
    }

    private static float intensity(BaseFilter filter) {
        // The intensity is read from the filter's field by reflection.
        return (Float) field(filter, "intensity");
    }

}
