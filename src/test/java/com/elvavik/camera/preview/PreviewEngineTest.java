/*
 * Runs the preview controller and the render engine on Robolectric's fake EGL and GL handles,
 * synchronising with their threads through latches and waitUntil polling. The tests check that GL
 * starts only after both a surface and onResume, the event order on pause, the frame pool after a
 * restart, a deferred rebuild, that the render thread does not deadlock on its own frame queue,
 * capture drawing into a single framebuffer, the NV21 input check, and which texture the outputs
 * receive. Private state is read by name through CameraRig.field and a private method through
 * reflection, so renaming eglState, surfaceEngine, pendingFrames, processor or enqueueAndConsume
 * breaks these tests.
 */
package com.elvavik.camera.preview;

import static com.elvavik.camera.core.CameraRig.field;
import static com.elvavik.camera.core.CameraRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvavik.camera.preview.core.FrameData;
import com.elvavik.camera.preview.core.FrameReader;
import com.elvavik.camera.preview.core.PreviewController;
import com.elvavik.camera.preview.core.RenderEngine;
import com.elvavik.camera.preview.core.State;
import com.elvavik.camera.preview.core.SurfaceEngine;
import com.elvavik.camera.preview.core.output.RenderPipeline;
import com.elvavik.camera.preview.core.processor.FrameProcessor;
import com.elvavik.camera.preview.core.processor.TextureModifier;
import com.elvavik.camera.preview.core.render.PreviewLayout;
import com.elvavik.camera.preview.core.render.RenderState;
import com.elvavik.camera.preview.core.render.SingleFrameBuffer;
import com.elvavik.camera.preview.gles.EglContext;
import com.elvavik.camera.preview.gles.EglCore;
import com.elvavik.camera.preview.gles.GlProgram;
import com.elvavik.camera.preview.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The preview engine on Robolectric's fake EGL and GL handles: its threads, GL lifecycle and the
 * way a frame goes through the stages to the outputs.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewEngineTest {

    @Test
    public void glStartsWithSurfaceAndResumeAndStopsOnPause() throws Exception {
        PreviewController controller = new PreviewController(RuntimeEnvironment.getApplication(), false, null);
        // Listener events are added by the engine while the test thread reads the list, so the
        // list is synchronised.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch textureReleased = new CountDownLatch(1);
        controller.setOnGLLifeCycleListener(new FrameData.GLLifecycleListener() {
            @Override
            public void onGlStart() {
                events.add("gl start");
                started.countDown();
            }

            @Override
            public void onGlStop() {
                events.add("gl stop");
            }
        });
        controller.setOnSurfaceTextureLifeCycleListener(new FrameData.RenderCallback() {
            @Override
            public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                events.add("texture");
            }

            @Override
            public void onSurfaceTextureDestroyed() {
                events.add("texture released");
                textureReleased.countDown();
            }
        });
        controller.setPreviewSize(1280, 720);
        // Each registered holder callback gets surfaceCreated by hand, which simulates the view's
        // surface appearing.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.getView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Paused until onResume: a surface alone starts nothing.
        assertFalse(started.await(300, TimeUnit.MILLISECONDS));

        // onResume is the second condition; together with the surface it must fire onGlStart
        // within 5 s.
        controller.onResume();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Built with false: no EGL state.
        assertNull(field(controller, "eglState"));
        SurfaceEngine engine = (SurfaceEngine) field(controller, "surfaceEngine");
        // pendingFrames is the engine's live list of frames. The test waits until it holds two,
        // then keeps the first one across the pause.
        List<RenderState> frames = (List<RenderState>) field(engine, "pendingFrames");
        waitUntil(() -> frames.size() == 2);
        RenderState held = frames.get(0);
        controller.onPause();
        assertTrue(textureReleased.await(5, TimeUnit.SECONDS));

        // The order is strict: GL starts before the texture is created, and GL stops before the
        // texture is released.
        assertEquals(List.of("gl start", "texture", "gl stop", "texture released"), events);

        // A frame held across the stop comes back once GL has two new ones.
        controller.onResume();
        waitUntil(() -> frames.size() == 2 && !frames.contains(held));
        // The stale frame is returned from another thread, and the join with a 2 s limit checks
        // that returnFrame does not block.
        Thread giveBack = new Thread(() -> engine.returnFrame(0, held));
        giveBack.start();
        giveBack.join(2000);
        assertFalse(giveBack.isAlive());

        // A rebuild asked for on this thread waits for the render thread.
        Object processor = field(engine, "processor");
        // The posted task blocks the render thread on busy, so the rebuild cannot run until the
        // latch opens.
        CountDownLatch busy = new CountDownLatch(1);
        engine.post(() -> await(busy));
        engine.rebuild();
        // The processor is unchanged right after rebuild returns, so rebuild only queues the swap
        // and does not run it on the calling thread.
        assertSame(processor, field(engine, "processor"));
        busy.countDown();
        // Once busy opens, the render thread runs the queued rebuild and replaces the processor.
        waitUntil(() -> field(engine, "processor") != processor);
        controller.onDestroy();
    }

    @Test
    public void theRenderThreadNeverWaitsOnItsOwnFrameQueue() throws Exception {
        RenderEngine engine = new RenderEngine(new ArrayList<>(), new ArrayList<>());
        engine.start();
        // busy holds the callback thread so that the prepare, the first frame and the later tasks
        // all queue up behind it. done needs two counts: one from the plain task and one from the
        // reflective path.
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        engine.runOnCallbackThread(() -> await(busy));
        RenderEngine.PrepareParams params = new RenderEngine.PrepareParams();
        // The shared context comes from the fake EglCore that Robolectric backs.
        params.setSharedContext(new EglCore.EglCoreBuilder().build().getEglContext());
        // Queued just before the prepare clears the queue.
        engine.postPrepare(params);
        engine.enqueueFrame(new RenderState(new SingleFrameBuffer(90)));
        engine.runOnCallbackThread(done::countDown);
        // The single-thread path with both slots taken.
        engine.runOnCallbackThread(() -> {
            engine.enqueueFrame(new RenderState(new SingleFrameBuffer(90)));
            engine.enqueueFrame(new RenderState(new SingleFrameBuffer(90)));
            try {
                // enqueueAndConsume is private and is reached by reflection. It runs on the
                // callback thread after two enqueues have taken both slots; if it waited there for
                // a free slot, done would never reach zero and the 5 s await would fail.
                Method consume = RenderEngine.class.getDeclaredMethod("enqueueAndConsume", RenderState.class);
                consume.setAccessible(true);
                consume.invoke(engine, new RenderState(new SingleFrameBuffer(90)));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            done.countDown();
        });
        busy.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        engine.destroy();
    }

    @Test
    public void aCaptureDrawsItsOverlayIntoThePictureItReadsBack() {
        List<Integer> targets = new ArrayList<>();
        // The overridden draw records the framebuffer argument of each call instead of drawing.
        GlProgram program = new GlProgram(0) {
            @Override
            public void draw(FloatBuffer v, FloatBuffer c, int[] t, int target, int fbo, float[] m, float[] x) {
                targets.add(fbo);
            }
        };
        FrameReader.FrameConfig config = new FrameReader.FrameConfig();
        config.width = 4;
        config.height = 2;
        config.overlayTexture = 5;
        config.overlaySize = new Size(2, 1);
        // A 4x2 picture with a 2x1 overlay on texture 5 should produce two draws.
        new FrameReader(program).renderToBitmap(config);
        // Picture and overlay both go into the framebuffer that is read back.
        assertEquals(2, targets.size());
        assertEquals(targets.get(0), targets.get(1));
    }

    /**
     * Wraps InterruptedException in an AssertionError, so Runnable lambdas, which cannot throw
     * checked exceptions, can block on a latch.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * YV12 is a YUV format but not NV21, and initYUV must reject it with a RuntimeException.
     */
    @Test(expected = RuntimeException.class)
    public void yuvInputMustBeNv21() {
        new PreviewController(RuntimeEnvironment.getApplication(), false, null)
                .initYUV(640, 480, ImageFormat.YV12);
    }

    @Test
    public void outputsGetTheTextureTheLastStageWrote() throws Exception {
        int[] written = new int[1];
        int[] shown = new int[1];
        CountDownLatch drawn = new CountDownLatch(1);
        TextureModifier stages = new TextureModifier();
        stages.setListener(slot -> {
            // One stage that writes B, as a ProcessorStage does.
            written[0] = slot.frameBuffer.getTextureB();
            // swapIfResult gets the texture the stage wrote; the assertions below expect the
            // output to be handed that same id.
            slot.frameBuffer.swapIfResult(written[0]);
        });
        // The output records the texture it is given and counts down drawn. Its other methods do
        // nothing, because only the texture id is under test.
        RenderPipeline display = new RenderPipeline() {
            @Override
            public void releaseGlResources() {
            }

            @Override
            public boolean render(RenderEngine engine, PreviewLayout layout, FrameData.FrameSlot frame, int texture) {
                shown[0] = texture;
                drawn.countDown();
                return true;
            }

            @Override
            public void prepare(EglCore eglCore, Object surface) {
            }

            @Override
            public void pause() {
            }
        };
        // One processor stage and one output, so the texture shown can come only from that single
        // stage.
        RenderEngine engine = new RenderEngine(Collections.<FrameProcessor>singletonList(stages),
                Collections.singletonList(display));
        CountDownLatch prepared = new CountDownLatch(1);
        engine.setEngineLifeListener(new RenderEngine.EngineLifeListener() {
            @Override
            public void onFrameResult(int code, RenderState frame) {
            }

            @Override
            public void onStateChanged(State stateBeforeChange) {
            }

            @Override
            public void onPrepared(EglContext sharedContext) {
                prepared.countDown();
            }

            @Override
            public void onStopped(State stateBeforeChange) {
            }
        });
        engine.start();
        RenderEngine.PrepareParams params = new RenderEngine.PrepareParams();
        params.setSharedContext(new EglCore.EglCoreBuilder().build().getEglContext());
        engine.postPrepare(params);
        // The frame is enqueued only after onPrepared, since a frame queued before the prepare can
        // be cleared from the queue, as the previous test shows.
        assertTrue(prepared.await(5, TimeUnit.SECONDS));

        RenderState frame = new RenderState(new SingleFrameBuffer(90));
        // 720x1280 is the portrait size for orientation 90, and the layout is given the landscape
        // surface size 1280x720.
        frame.buffer.resize(90, 720, 1280);
        frame.layout.applySurfaceTextureSize(1280, 720);
        frame.layout.updateLayout();
        engine.enqueueFrame(frame);

        assertTrue(drawn.await(5, TimeUnit.SECONDS));
        // A nonzero id shows that the fake GL created a real texture B for the stage to write.
        assertTrue(written[0] != 0);
        assertEquals(written[0], shown[0]);
        engine.destroy();
    }
}
