/*
 * Drives a PuzzleItemView with synthetic touch events and checks where its picture ends up. The
 * picture is 200 px and centred at (200, 300), so its top-left corner is at (100, 200) and its
 * bottom-right corner at (300, 400). In getDestPoint, indices 0–1 are the top-left, 4–5 the
 * bottom-right and 8–9 the centre. getMatrixsInfo starts with centre x, centre y, scale and angle.
 */
package com.elvavik.kawaiicam.editor.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvavik.kawaiicam.editor.puzzle.utils.IntParser;
import com.elvavik.kawaiicam.editor.puzzle.view.PuzzleItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PuzzleItemViewTest {

    private PuzzleItemView view;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        view = new PuzzleItemView(RuntimeEnvironment.getApplication());
        view.setPhotoType(2);
        view.setClickable(true);
        view.setBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // centre (200, 300): the picture spans (100, 200) to (300, 400)
        view.restoreState(200, 300, 1f, 0f);
        view.setPointDownListener(v -> calls.add("down"));
        view.setPointUpListener(v -> calls.add("up"));
    }

    /**
     * The down time and the event time are the same instant, and the meta state is 0. The return
     * value says whether the view consumed the event, which lets tests check pass-through. The
     * event is recycled because nothing uses it after dispatch.
     */
    public static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    @Test
    public void dragMovesThePictureWithTheFinger() {
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, 200, 300));
        touch(view, MotionEvent.ACTION_MOVE, 260, 340);
        touch(view, MotionEvent.ACTION_UP, 260, 340);

        float[] points = view.getDestPoint();
        // A drag from the centre to (260, 340) is a shift of (60, 40). The centre therefore lands
        // there, and the top-left corner moves from (100, 200) to (160, 240).
        assertEquals(260f, points[8], 0.01f);
        assertEquals(340f, points[9], 0.01f);
        assertEquals(160f, points[0], 0.01f);
        assertEquals(240f, points[1], 0.01f);
        assertTrue(view.isSelected());
        assertEquals(2, calls.size());
        assertEquals("down", calls.get(0));
        assertEquals("up", calls.get(1));
        float[] info = view.getMatrixsInfo();
        assertEquals(260f, info[0], 0.01f);
        assertEquals(340f, info[1], 0.01f);
    }

    @Test
    public void rotateHandleTurnsAndScalesSoTheCornerFollowsTheFinger() {
        // (300, 400) is the bottom-right corner, which this test uses as the rotate handle.
        touch(view, MotionEvent.ACTION_DOWN, 300, 400);
        // the corner at 45 degrees and 141.4 px from the centre goes to straight below at 200 px
        touch(view, MotionEvent.ACTION_MOVE, 200, 500);

        float[] points = view.getDestPoint();
        assertEquals(200f, points[4], 0.5f);
        assertEquals(500f, points[5], 0.5f);
        assertEquals(200f, points[8], 0.5f);
        assertEquals(300f, points[9], 0.5f);
        float[] info = view.getMatrixsInfo();
        // The scale is the new distance over the old one, 200 / 141.4 = √2, and the angle is 90° −
        // 45° = 45°. Adding 360 before the modulo maps an equivalent negative angle, such as
        // −315°, to 45°.
        assertEquals(Math.sqrt(2), info[2], 0.01f);
        assertEquals(45f, (info[3] + 360) % 360, 0.5f);
    }

    @Test
    public void aPressOutsideDeselectsAndLetsTheTouchThrough() {
        touch(view, MotionEvent.ACTION_DOWN, 200, 300);
        touch(view, MotionEvent.ACTION_UP, 200, 300);

        // (600, 50) is outside the picture. The false result means the view did not consume the
        // press, and the count staying at 2 shows that neither listener fired for it.
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, 600, 50));
        assertFalse(view.isSelected());
        assertEquals(2, calls.size());
    }

    @Test
    public void intParserGivesZeroForWhatIsNotANumber() {
        assertEquals(6, IntParser.parseIntSafely("6"));
        assertEquals(0, IntParser.parseIntSafely(null));
        assertEquals(0, IntParser.parseIntSafely("x"));
    }
}
