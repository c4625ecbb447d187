/*
 * Exercises the shared PuzzleManager over an OverlayLayout that holds three stickers. Touches sent
 * to the layout select a sticker, bring it to the front or hit its delete handle. The tests then
 * check child order, each item's index, the selected index and the selection flags. A further test
 * checks loadBitmap on a missing file and on an upside-down portrait JPEG.
 */
package com.elvavik.kawaiicam.editor.puzzle;

import static com.elvavik.kawaiicam.editor.puzzle.PuzzleItemViewTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elvavik.camera.core.PictureTest;
import com.elvavik.kawaiicam.editor.crop.OverlayLayout;
import com.elvavik.kawaiicam.editor.puzzle.utils.PuzzleManager;
import com.elvavik.kawaiicam.editor.puzzle.view.PuzzleItemView;
import com.elvavik.library.common.ScreenUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PuzzleManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance gives every test the same manager, so setUp resets it and initialises it against
     * a fresh layout.
     */
    private final PuzzleManager manager = PuzzleManager.getInstance();
    private OverlayLayout layout;
    private PuzzleItemView[] items = new PuzzleItemView[3];

    @Before
    public void setUp() {
        layout = new OverlayLayout(app);
        layout.setLayoutParams(new ViewGroup.LayoutParams(900, 900));
        manager.reset();
        manager.init(app, layout, null);
        // three 200 px stickers side by side, centres at x = 150, 450, 750
        for (int i = 0; i < 3; i++) {
            // The array holds centre x, centre y, scale and angle, so sticker i spans x from 50 +
            // 300i to 250 + 300i and y from 200 to 400.
            items[i] = manager.addPhoto("StickerMaterial/x" + i + ".png",
                    Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), app,
                    new float[]{150 + 300 * i, 300, 1f, 0f}, 2, false, true);
        }
        // A ViewGroup routes a touch only to a child whose bounds contain the point. The layout is
        // therefore measured and laid out at 900 × 900 before any touch.
        layout.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 900, 900);
    }

    @Test
    public void aTouchSelectsOnlyThatStickerAndBringsItToTheFront() {
        touch(layout, MotionEvent.ACTION_DOWN, 750, 300);
        touch(layout, MotionEvent.ACTION_UP, 750, 300);
        touch(layout, MotionEvent.ACTION_DOWN, 150, 300);

        // Tapping the third sticker leaves it last, and pressing the first moves it to the end, so
        // the order 0, 1, 2 becomes 1, 2, 0. getIndex and getSelectedIndex follow the child
        // position.
        assertSame(items[0], layout.getChildAt(2));
        assertSame(items[1], layout.getChildAt(0));
        assertSame(items[2], layout.getChildAt(1));
        assertEquals(2, items[0].getIndex());
        assertEquals(1, items[2].getIndex());
        assertEquals(2, manager.getSelectedIndex());
        assertTrue(items[0].isSelected());
        assertFalse(items[2].isSelected());
    }

    @Test
    public void theDeleteHandleRemovesTheSelectedStickerOnly() {
        touch(layout, MotionEvent.ACTION_DOWN, 450, 300);
        touch(layout, MotionEvent.ACTION_UP, 450, 300);
        // the delete handle sits on the top-left corner
        touch(layout, MotionEvent.ACTION_DOWN, 350, 200);

        // Tapping the middle sticker first moves it to the end, giving the order 0, 2, 1. Deleting
        // it leaves items 0 and 2 at positions 0 and 1, and the selected index becomes -1.
        assertEquals(2, layout.getChildCount());
        assertSame(items[0], layout.getChildAt(0));
        assertSame(items[2], layout.getChildAt(1));
        assertEquals(1, items[2].getIndex());
        assertEquals(-1, manager.getSelectedIndex());
        assertEquals(2, manager.countFramedPhotos());
    }

    @Test
    public void aScreenPhotoIsLoadedByItsShownShapeAndAnUnreadableOneGivesNone() throws Exception {
        assertNull(manager.loadBitmap(app, "/no/such.jpg", 5));

        // A portrait photo stored upside down (EXIF 3) is still portrait: resized to the box.
        File file = new File(app.getCacheDir(), "upside.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // EXIF orientation 3 is a 180° turn, which keeps width and height, unlike 6 or 8. The
            // expected size is therefore a portrait box: the screen's short side wide and its long
            // side less 48 dp tall, rounded up.
            out.write(PictureTest.withExifOrientation(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888), 3));
        }
        Bitmap bitmap = manager.loadBitmap(app, file.getPath(), 5);
        assertEquals(ScreenUtils.getShortSide(app), bitmap.getWidth());
        assertEquals((int) Math.ceil(ScreenUtils.getLongSide(app) - ScreenUtils.getDensity(app) * 48), bitmap.getHeight());
    }
}
