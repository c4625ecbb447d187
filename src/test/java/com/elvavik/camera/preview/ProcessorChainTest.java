/*
 * Checks the stage chain that CameraPreviewController.onRenderFrame runs on a ping-pong buffer.
 * Active stages run in order, each reading the texture the previous one wrote, inactive ones are
 * skipped, and after switchFilter(false) no stage runs. Each test stage records its tex0 input in
 * inputs and returns tex1 as its result.
 */
package com.elvavik.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvavik.camera.preview.core.FrameData;
import com.elvavik.camera.preview.core.render.PingPongFrameBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stage chain CameraPreviewController runs on each frame's ping-pong buffer.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessorChainTest {
    /**
     * Shared by every stage that stage() builds; it records the input texture of each call, in
     * order.
     */
    private final List<Integer> inputs = new ArrayList<>();

    /**
     * The returned stage claims to have written tex1, the second texture it is given, and reports
     * active as passed in.
     */
    private CameraPreviewController.ProcessorStage stage(boolean active) {
        return new CameraPreviewController.ProcessorStage() {
            @Override
            public int process(int fbo0, int fbo1, int tex0, int tex1, int width, int height) {
                inputs.add(tex0);
                return tex1;
            }

            @Override
            public boolean isActive() {
                return active;
            }
        };
    }

    @Test
    public void activeStagesReadThePreviousResultAndTheLastOneIsLeftInA() {
        CameraPreviewController preview = new CameraPreviewController.Builder().build();
        preview.setProcessors(stage(true), stage(false), stage(true));
        PingPongFrameBuffer buffer = new PingPongFrameBuffer();
        buffer.resize(640, 480, false);
        int first = buffer.getTextureA();
        int second = buffer.getTextureB();
        FrameData.FrameSlot slot = new FrameData.FrameSlot();
        slot.frameBuffer = buffer;

        preview.onRenderFrame(slot);
        // The first active stage reads A (first) and writes B; the inactive middle stage is
        // skipped; the third reads B (second). After two writes, A holds first again.
        assertEquals(Arrays.asList(first, second), inputs);
        assertEquals(first, buffer.getTextureA());

        // Pressing shows the camera image: no stage runs.
        inputs.clear();
        preview.switchFilter(false);
        preview.onRenderFrame(slot);
        assertTrue(inputs.isEmpty());
    }
}
