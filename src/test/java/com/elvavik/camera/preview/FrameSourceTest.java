/*
 * Checks how frame bytes reach the data callback that configureOutput installs, using two sources:
 * one fed raw YUV bytes and one that pulls an image from an ImageReader. Each frame-source test
 * sets the render size where it is used, then configureOutput, the orientation provider and the
 * finish listener, and only then feeds a frame. The last two tests compute a PreviewLayout for a
 * 1280x720 surface at orientations 90 and 0, and check that the hint adds half a turn to the
 * orientation.
 */
package com.elvavik.camera.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.Image;
import android.media.ImageReader;

import com.elvavik.camera.preview.constant.GlConstants;
import com.elvavik.camera.preview.core.FrameCallbacks;
import com.elvavik.camera.preview.core.ImageFrameSource;
import com.elvavik.camera.preview.core.PreviewFrameProcessor;
import com.elvavik.camera.preview.core.render.FrameResult;
import com.elvavik.camera.preview.core.render.PreviewLayout;
import com.elvavik.camera.preview.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * How camera bytes reach the frame data callback, and the crop and orientation maths of a frame.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameSourceTest {

    @Test
    public void fedYuvFrameReachesTheCallbackAsData() {
        // A 4x2 YUV 4:2:0 frame is 4*2 luma bytes plus half as many chroma bytes, 12 in all, which
        // is why the frame below has 12 bytes.
        PreviewFrameProcessor source = new PreviewFrameProcessor();
        source.setRenderSize(4, 2);
        FrameResult result = new FrameResult();
        // One-element arrays let the lambdas record values, because Java lambdas cannot assign to
        // captured locals.
        byte[][] seen = new byte[1][];
        int[] finished = new int[1];
        source.configureOutput(config -> {
            seen[0] = config.data.clone();
            assertEquals(4, config.width);
            // The expected rotation is 270, the orientation provider's value, not the 90s passed
            // to configureOutput, even though the provider is set after configureOutput.
            assertEquals(270, config.rotation);
            return result;
        }, new FrameCallbacks.FrameConfig(), new Size(4, 2), false, false, 90, 90);
        source.setOrientationProvider(() -> 270);
        source.setFinishListener(() -> finished[0]++);

        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        source.feedData(frame);
        // The assertions run right after this call, so the callback and the finish listener must
        // have run inside it.
        source.processNextFrame();

        assertArrayEquals(frame, seen[0]);
        assertEquals(1, finished[0]);
        // takeResult hands out the callback's result once; the second call at the end returns
        // null.
        assertSame(result, source.takeResult());
        assertEquals(270, result.rotation);
        assertNull(source.takeResult());
    }

    @Test
    public void frameOfAnotherSizeIsDropped() {
        // 10 bytes is not the 12 that a 4x2 frame takes, and stop runs before processing, so the
        // callback count must stay zero.
        PreviewFrameProcessor source = new PreviewFrameProcessor();
        source.setRenderSize(4, 2);
        int[] calls = new int[1];
        source.configureOutput(config -> {
            calls[0]++;
            return null;
        }, new FrameCallbacks.FrameConfig(), new Size(4, 2), false, false, 90, 90);
        source.setOrientationProvider(() -> 90);
        source.setFinishListener(() -> { });
        source.feedData(new byte[10]);
        source.stop();
        source.processNextFrame();
        assertEquals(0, calls[0]);
    }

    @Test
    @Config(shadows = PaddedReader.class)
    public void readerImageWhoseLastRowHasNoPaddingReachesTheCallback() {
        // The reader image comes from PaddedReader, installed by the @Config shadow, so
        // onImageAvailable receives the 2x2 RGBA image defined below.
        ImageFrameSource source = new ImageFrameSource();
        byte[][] seen = new byte[1][];
        source.configureOutput(config -> {
            seen[0] = config.data.clone();
            return null;
        }, new FrameCallbacks.FrameConfig(), new Size(), false, false, 90, 90);
        source.setOrientationProvider(() -> 90);
        source.setFinishListener(() -> { });
        source.onImageAvailable(ImageReader.newInstance(2, 2, PixelFormat.RGBA_8888, 1));
        // Two rows of 16 bytes; the second's 8 pixel bytes end the plane.
        assertEquals(32, seen[0].length);
        // Byte 23 is the last pixel byte of the second row (16 + 7). It holds 7, so it keeps its
        // offset in the stride-sized output.
        assertEquals(7, seen[0][23]);
    }

    /** Hands out a 2x2 RGBA image whose rows carry 8 bytes of padding, all but the last. */
    @Implements(ImageReader.class)
    public static class PaddedReader extends ShadowImageReader {
        @Implementation
        protected Image acquireNextImage() {
            // Rows are 16 bytes apart but 2 pixels * 4 bytes fill only 8 of them, so the first row
            // is 8 pixel bytes plus 8 of padding and the unpadded second row ends the buffer at
            // 24.
            byte[] pixels = new byte[16 + 8];
            pixels[23] = 7;
            Image.Plane plane = new Image.Plane() {
                // The row stride of 16 is larger than width * pixel stride (8), which is the case
                // under test.
                public int getRowStride() { return 16; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(pixels); }
            };
            return new Image() {
                public int getFormat() { return PixelFormat.RGBA_8888; }
                public int getWidth() { return 2; }
                public int getHeight() { return 2; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Plane[] getPlanes() { return new Plane[]{plane}; }
                public void close() { }
            };
        }
    }

    @Test
    public void cropFollowsTheOrientation() {
        // No orientation is set before the first updateLayout, yet the expectations are those for
        // 90.
        PreviewLayout layout = new PreviewLayout();
        layout.applySurfaceTextureSize(1280, 720);
        layout.setCropRect(new RectF(0f, 0.25f, 1f, 0.75f));
        layout.updateLayout();
        // 90: the surface turns portrait, 720 wide, and half of its 1280 rows are kept.
        assertEquals(720, layout.getCropWidth());
        assertEquals(640, layout.getCropHeight());
        // The crop starts at 0.25 of 1280 rows, which is 320, so the draw rect is moved up by 320
        // to put the kept band at the top.
        assertEquals(-320, layout.getDrawRect().y);
        assertSame(GlConstants.TRANSFORM_ROT90, layout.getTransformMatrix());

        layout.setOrientation(0);
        layout.updateLayout();
        // At 0 the kept half of the 1280 side (640) is the width, and all 720 of the other side
        // stay.
        assertEquals(640, layout.getCropWidth());
        assertEquals(720, layout.getCropHeight());
        assertSame(GlConstants.TRANSFORM_ROT0, layout.getTransformMatrix());
    }

    @Test
    public void hintTurnsTheProcessOrientationHalfATurn() {
        PreviewLayout layout = new PreviewLayout();
        layout.setOrientation(270);
        assertEquals(270, layout.getCorrectedOrientation());
        layout.setHint(true);
        // With the hint, 270 plus 180 wraps past 360 to 90.
        assertEquals(90, layout.getCorrectedOrientation());
    }
}
