/*
 * Tests the sticker and frame panels of the editor, with AssetListShadow applied so that listing
 * an asset folder gives its own entries, on an xxhdpi screen. Before each test, open starts the
 * editor from a 400x300 camera result with default params and plays the renderer's callbacks. Each
 * test taps a tab, lays the panel's RecyclerView out by hand so it has children, then taps items.
 * The checks cover the overlay views, the bitmap handed to the tuner and, through DrawnCoords, the
 * texture coordinates used for each draw. settle alternates looper idling with real sleeps so that
 * the loaders' worker threads can post back.
 */
package com.elvavik.kawaiicam.editor.feature;

import static com.elvavik.kawaiicam.editor.puzzle.PuzzleItemViewTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.camera.model.CameraParamsModel;
import com.elvavik.kawaiicam.camera.model.ResultBitmapCache;
import com.elvavik.kawaiicam.editor.AssetListShadow;
import com.elvavik.kawaiicam.editor.EditorActivity;
import com.elvavik.kawaiicam.editor.crop.OverlayLayout;
import com.elvavik.kawaiicam.editor.puzzle.view.PuzzleItemView;
import com.elvavik.opengl.render.ImageRenderer;
import com.elvavik.opengl.render.OffscreenBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sticker and frame panels as the editor opens them from its tab strip. GLSurfaceView never
 * calls its renderer here, so the test calls ImageRenderer's Renderer methods itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetListShadow.class, qualifiers = "xxhdpi")
public class StickerFramePanelTest {
    /**
     * Rebuilt before every test by open.
     */
    private EditorActivity activity;

    @Before
    public void open() {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        // ES 2.0 is reported so the editor creates its renderer, which open drives right after.
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        ResultBitmapCache.getInstance().putResultBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // The default params carry no filter.
        Intent intent = new Intent(app, EditorActivity.class).putExtra("ExtraCameraParams", new CameraParamsModel());
        activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        ImageRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1440);
        renderer.onDrawFrame(null);
        settle();
    }

    /** Runs the main looper past the animations and the loaders' worker threads. */
    private void settle() {
        // Ten rounds give 3 s of looper time. The real 20 ms sleeps let worker threads finish, and
        // the looper runs their posts on the next round.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private RecyclerView list(int id) {
        RecyclerView list = activity.findViewById(id);
        // A MeasureSpec of 0 is UNSPECIFIED with size 0. The fixed 1080x300 layout then gives the
        // RecyclerView room to create children for getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 300);
        return list;
    }

    @Test
    public void stickersArePlacedMovedAndKeptInThePicture() {
        activity.findViewById(R.id.mLlStickers).performClick();
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(StickerFragment.TAG));
        RecyclerView list = list(R.id.mRvPuzzle);
        // The sticker list holds three items.
        assertEquals(3, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        settle();
        ViewGroup host = activity.findViewById(R.id.mStickerLinearLayout);
        // The overlay layout is the host's first child and holds one view per placed sticker.
        OverlayLayout overlay = (OverlayLayout) host.getChildAt(0);
        // the first sticker is still there after the second tap
        assertEquals(2, overlay.getChildCount());
        // The sticker placed last sits at index 1 and is the selected one.
        PuzzleItemView sticker = (PuzzleItemView) overlay.getChildAt(1);
        assertEquals("StickerMaterial/点缀/square.png", sticker.getPhotoPath());
        assertTrue(sticker.isSelected());

        // clone keeps the starting point, because the later read is compared with it after the
        // drag of (40, 30).
        float[] centre = sticker.getDestPoint().clone();
        touch(overlay, MotionEvent.ACTION_DOWN, centre[8], centre[9]);
        touch(overlay, MotionEvent.ACTION_MOVE, centre[8] + 40, centre[9] + 30);
        touch(overlay, MotionEvent.ACTION_UP, centre[8] + 40, centre[9] + 30);
        assertEquals(centre[8] + 40, sticker.getDestPoint()[8], 0.5f);

        // at most 20
        for (int i = 0; i < 20; i++) {
            list.getChildAt(2).performClick();
        }
        assertEquals(20, overlay.getChildCount());

        activity.findViewById(R.id.mBtnOk).performClick();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(StickerFragment.TAG));
        // handed to the tuner, which draws it over the picture from the next frame on: the 20
        // stickers, the dragged one moved, without their selection handles
        List<Bitmap> overlays = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "tuner"), "overlays");
        Bitmap picture = overlays.get(0);
        // The overlay bitmap has the picture's width of 400, not the view's.
        assertEquals(400, picture.getWidth());
        String drawn = shadowOf(picture).getDescription();
        assertEquals(21, drawn.split("\n").length);
        // The moved sticker is drawn with the drag's offset of 40 by 30.
        assertTrue(drawn.contains("translate 40.0 30.0"));
    }

    /** GL draws nothing here: this keeps the texture coordinates each texture was drawn with. */
    @Implements(GLES20.class)
    public static class DrawnCoords extends ShadowGLES20 {
        /**
         * A later draw with the same texture id replaces the earlier entry.
         */
        static final Map<Integer, float[]> byTexture = new HashMap<>();
        private static int texture;
        private static float[] coords;
        /**
         * Turns false for good once a size-3 attribute buffer is passed with its position past 0.
         */
        static boolean positionsFromStart = true;

        @Implementation
        protected static void glBindTexture(int target, int id) {
            texture = id;
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer buffer) {
            // every vertex buffer is read from its start (GL reads from the buffer's position)
            positionsFromStart &= size != 3 || buffer.position() == 0;
            // Two-component attributes are taken as the texture coordinates: four corners of two
            // floats each.
            if (size == 2) {
                coords = new float[8];
                ((FloatBuffer) buffer).duplicate().get(coords);
            }
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
            // Pairs the coordinates bound most recently with the texture bound at draw time.
            byTexture.put(texture, coords);
        }
    }

    @Test
    @Config(shadows = DrawnCoords.class)
    public void aPlacedStickerTurnsWithThePicture() {
        activity.findViewById(R.id.mLlStickers).performClick();
        settle();
        list(R.id.mRvPuzzle).getChildAt(0).performClick();
        settle();
        activity.findViewById(R.id.mBtnOk).performClick();
        settle();
        activity.findViewById(R.id.mLlRotate).performClick();
        settle();
        // One tap of mLlCcw turns the picture to 90 degrees, as the editor test shows.
        activity.findViewById(R.id.mLlCcw).performClick();
        ImageRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onDrawFrame(null);

        // Turned left, the top-left corner shows the picture's top-right; the overlay, in the
        // picture's coordinates, is drawn through the same turn.
        OffscreenBuffer buffer = ReflectionHelpers.getField(renderer, "offscreenBuffer");
        // The coordinates used to draw the offscreen buffer's output texture, that is, the
        // picture.
        float[] picture = DrawnCoords.byTexture.get(buffer.getOutTexture());
        assertEquals(1f, picture[0], 0f);
        // The first corner samples the picture at (1, 0).
        assertEquals(0f, picture[1], 0f);
        List<Integer> overlays = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "tuner"), "overlayTextures");
        // The overlay texture is drawn with exactly the picture's coordinates, so it turns with
        // the picture.
        assertArrayEquals(picture, DrawnCoords.byTexture.get(overlays.get(0)), 0f);
        assertTrue(DrawnCoords.positionsFromStart);
    }

    @Test
    public void framesAreListedWithTheirThumbnails() {
        activity.findViewById(R.id.mLlFrames).performClick();
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FrameFragment.TAG));
        RecyclerView list = list(R.id.mRvFrame);
        // The two frame entries come from the folder listing as AssetListShadow reduces it.
        assertEquals(2, list.getAdapter().getItemCount());
        // The second settle gives the thumbnail loads time to post their images.
        settle();
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.iv_thumbnail);
        assertNotNull(thumbnail.getDrawable());
    }
}
