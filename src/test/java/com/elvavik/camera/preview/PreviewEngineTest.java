package com.elvavik.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvavik.camera.preview.core.FrameData;
import com.elvavik.camera.preview.core.PreviewController;
import com.elvavik.camera.preview.core.RenderEngine;
import com.elvavik.camera.preview.core.State;
import com.elvavik.camera.preview.core.output.RenderPipeline;
import com.elvavik.camera.preview.core.processor.FrameProcessor;
import com.elvavik.camera.preview.core.processor.TextureModifier;
import com.elvavik.camera.preview.core.render.PreviewLayout;
import com.elvavik.camera.preview.core.render.RenderState;
import com.elvavik.camera.preview.core.render.SingleFrameBuffer;
import com.elvavik.camera.preview.gles.EglContext;
import com.elvavik.camera.preview.gles.EglCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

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
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.release()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Paused until onResume: a surface alone starts nothing.
        assertFalse(started.await(300, TimeUnit.MILLISECONDS));

        controller.onResume();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        controller.onPause();
        assertTrue(textureReleased.await(5, TimeUnit.SECONDS));

        assertEquals(List.of("gl start", "texture", "gl stop", "texture released"), events);
        controller.onDestroy();
    }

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
            slot.frameBuffer.swapIfResult(written[0]);
        });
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
            public void onPrepared(EglContext surfaceConfig) {
                prepared.countDown();
            }

            @Override
            public void onStopped(State stateBeforeChange) {
            }
        });
        engine.start();
        RenderEngine.PrepareParams params = new RenderEngine.PrepareParams();
        params.setSurfaceConfig(new EglCore.EglCoreBuilder().build().getEglContext());
        engine.postPrepare(params);
        assertTrue(prepared.await(5, TimeUnit.SECONDS));

        RenderState frame = new RenderState(new SingleFrameBuffer(90));
        frame.renderer.resize(90, 720, 1280);
        frame.layout.applySurfaceTextureSize(1280, 720);
        frame.layout.updateLayout();
        engine.enqueueFrame(frame);

        assertTrue(drawn.await(5, TimeUnit.SECONDS));
        assertTrue(written[0] != 0);
        assertEquals(written[0], shown[0]);
        engine.destroy();
    }
}
