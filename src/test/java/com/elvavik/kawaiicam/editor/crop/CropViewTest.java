/*
 * Tests CropView on its own, in a plain activity. layOut measures and lays out a view for a
 * 2000x2000 image at 1000x1000, so the clip area is the whole view. The tests then set aspect
 * ratios or send a pinch built with EditorActivityTest.touch and check the crop box. The box from
 * getCutViewRect is read once and checked again after later calls, so these tests rely on it being
 * the view's live rect.
 */
package com.elvavik.kawaiicam.editor.crop;

import static com.elvavik.kawaiicam.editor.EditorActivityTest.touch;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropViewTest {

    /** A 2000x2000 image shown in a 1000x1000 view: half scale, no padding. */
    private CropView layOut() {
        // The view is not attached to the activity; the activity only gives it a context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropView view = new CropView(activity);
        view.setImageSize(2000, 2000);
        // An EXACTLY spec makes the view exactly 1000 px wide and high.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 1000, 1000);
        return view;
    }

    @Test
    public void ratiosKeepTheirFractionsAndTheBoxStaysCentred() {
        CropView view = layOut();
        assertEquals(new RectF(0, 0, 1000, 1000), view.getMaxClipRectF());

        // A wide 19.1:10 box fills the width of 1000, is about 523.6 high and is centred at y 500.
        view.setAspectRatio(19.1f, 10f, true);
        RectF box = view.getCutViewRect();
        assertEquals(19.1f / 10f, box.width() / box.height(), 0.005f);
        assertEquals(1000f, box.width(), 1f);
        assertEquals(500f, box.centerY(), 1f);

        view.setAspectRatio(3f, 1.11f, true);
        assertEquals(3f / 1.11f, box.width() / box.height(), 0.01f);

        // A 4:5 box is taller than it is wide, so the height of 1000 limits it and the width is
        // 1000 * 4 / 5 = 800.
        view.setAspectRatio(4f, 5f, true);
        assertEquals(800f, box.width(), 1f);
        assertEquals(1000f, box.height(), 1f);

        // Free keeps the box as it is.
        view.setAspectRatio(0f, 0f, true);
        assertEquals(800f, box.width(), 1f);
    }

    @Test
    public void aPinchInsideTheBoxScalesIt() {
        CropView view = layOut();
        // Both fingers fall inside the full box, 400 px apart.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 500));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500, 700, 500));
        // The fingers 200 px closer: 1 - 200 * 0.002 = 0.6 about the centre.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400, 500, 600, 500));
        // 0.6 of the 1000 px box is 600, centred on 500, which gives 200..800 on both axes.
        assertEquals(new RectF(200, 200, 800, 800), view.getCutViewRect());
    }
}
