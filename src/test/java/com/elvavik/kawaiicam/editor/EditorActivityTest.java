/*
 * Tests the editor activity under Robolectric, started with either a camera result or an album
 * file path. A camera result is a bitmap put into ResultBitmapCache plus a CameraParamsModel
 * extra. open reports a GL ES version, builds the activity and reads its renderer and tuner fields
 * by reflection. It then plays the GLSurfaceView callbacks by hand and settles the main looper.
 * Each test then clicks tabs and buttons, settling after each, and checks the tuner's
 * ParametersModel, the fragment tags, the renderer's sizes, the toasts and the dialogs. The save
 * tests draw frames by hand until a toast shows that the background save has finished.
 */
package com.elvavik.kawaiicam.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvavik.camera.core.PictureTest;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.camera.filter.utils.Rotation;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.album.MediaStoreProvider;
import com.elvavik.kawaiicam.camera.model.CameraParamsModel;
import com.elvavik.kawaiicam.camera.model.ResultBitmapCache;
import com.elvavik.kawaiicam.editor.crop.CropView;
import com.elvavik.kawaiicam.editor.feature.AdjustFragment;
import com.elvavik.kawaiicam.editor.feature.ClarityFragment;
import com.elvavik.kawaiicam.editor.feature.CropFragment;
import com.elvavik.kawaiicam.editor.feature.FadeFragment;
import com.elvavik.kawaiicam.editor.feature.FilterFragment;
import com.elvavik.kawaiicam.editor.feature.HighlightFragment;
import com.elvavik.kawaiicam.editor.feature.RotateFragment;
import com.elvavik.kawaiicam.editor.feature.ShadowFragment;
import com.elvavik.library.task.PriorityTask;
import com.elvavik.library.task.TaskExecutor;
import com.elvavik.opengl.render.ImageRenderer;
import com.elvavik.opengl.tune.ParametersModel;
import com.elvavik.opengl.tune.TuneRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The editor as the app starts it. GLSurfaceView never calls its renderer here, so each test
 * calls ImageRenderer's Renderer methods itself: GL gives fake ids and no pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    /**
     * Set anew by each test through open.
     */
    private EditorActivity activity;
    /**
     * Read from the activity's private field by reflection; it stays null when the device reports
     * no GL ES 2, as withoutOpenGlEs2TheEditorStaysBlank checks.
     */
    private ImageRenderer renderer;
    private TuneRenderer tuner;

    /**
     * Must run first in every test, because the other helpers and assertions read the fields it
     * fills.
     */
    private void open(Intent intent, boolean glEs2) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        // The major version sits in the upper 16 bits, so 0x20000 reports ES 2.0 and 0x10000
        // reports ES 1.0.
        info.reqGlEsVersion = glEs2 ? 0x20000 : 0x10000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        // setup() drives the activity through create, start and resume, so the intent is read and
        // the panels are laid out before the test acts.
        activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        renderer = ReflectionHelpers.getField(activity, "renderer");
        tuner = ReflectionHelpers.getField(activity, "tuner");
        // Without ES 2 there is no renderer to drive, and the looper is still settled so the state
        // can be asserted.
        if (renderer != null) {
            // Called in the order GLSurfaceView would use: created, then resized to a 1080x1440
            // surface, then one frame drawn.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1080, 1440);
            renderer.onDrawFrame(null);
        }
        settle();
    }

    private Intent fromCamera(Filter filter) {
        // The 400x300 bitmap in the cache singleton is the picture the editor loads, which is why
        // the tests expect an output of 400 by 300.
        ResultBitmapCache.getInstance().putResultBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        CameraParamsModel model = new CameraParamsModel();
        model.mFilter = filter;
        model.mBeautyAlpha = 0.5f;
        // The filter may be null; the model carries it, with a beauty alpha of 0.5, under the
        // extra the editor reads.
        return new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("ExtraCameraParams", model);
    }

    private static Filter filter(String name, String material, float strength) {
        Filter filter = new Filter();
        filter.setName(name);
        filter.setMaterial(material);
        filter.setStrength(strength);
        return filter;
    }

    /** Runs the main looper past the panels' 200 ms animations and the transactions after them. */
    private void settle() {
        // Four rounds of 300 ms come to 1.2 s of looper time, well past one 200 ms animation plus
        // the fragment transaction it posts.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /**
     * The cast is unchecked; T comes from the variable the caller assigns to, so a wrong tag type
     * fails at that assignment.
     */
    private <T extends Fragment> T openPanel(int tab, String tag) {
        activity.findViewById(tab).performClick();
        settle();
        T panel = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, panel);
        assertTrue(panel.isAdded());
        return panel;
    }

    private void press(int button) {
        activity.findViewById(button).performClick();
        settle();
    }

    /**
     * A closed panel is gone from the fragment manager, and the view that catches clicks while a
     * panel is open is hidden again.
     */
    private void assertClosed(String tag) {
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        assertEquals(View.GONE, activity.findViewById(R.id.mCatchClickView).getVisibility());
    }

    @Test
    public void opensTheCameraPictureWithItsFilter() {
        open(fromCamera(filter("Warm", "f1.png", 0.8f)), true);
        // The output size comes straight from the cached 400x300 bitmap.
        assertEquals(400, renderer.getOutWidth());
        assertEquals(300, renderer.getOutHeight());
        // The filter in the camera params reaches the tuner's parameters unchanged.
        assertEquals("Warm", tuner.getParams().mFilter.getName());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EditorSubTabFragment.TAG));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void opensAnAlbumFileTurnedByItsExif() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // EXIF orientation 6 means the stored 40x30 picture is shown turned by 90 degrees, so
            // width and height swap.
            out.write(PictureTest.withExifOrientation(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 6));
        }

        open(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("path", file.getPath()), true);
        // 40x30 turned gives 30 wide and 40 high.
        assertEquals(30, renderer.getOutWidth());
        assertEquals(40, renderer.getOutHeight());
    }

    @Test
    public void withoutAPictureItSaysSoAndCloses() {
        // A path to no file makes the load fail, which shows the failure toast and finishes the
        // activity.
        open(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("path", "/no/such.jpg"), true);
        assertEquals(activity.getString(R.string.camera_load_image_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutOpenGlEs2TheEditorStaysBlank() {
        // With only ES 1.0 reported, the editor makes no renderer and no sub-tab fragment.
        open(fromCamera(null), false);
        assertNull(renderer);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EditorSubTabFragment.TAG));
    }

    /**
     * Builds one touch event from x,y pairs, one finger per pair; pointer i gets id i, and a
     * trailing odd value is dropped by the integer division. CropViewTest reuses this method.
     */
    public static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // The down time is 0 and the event time is now; meta and button state are 0, precision is
        // 1, device id is 0, edge flags are 0, the source is the touchscreen and flags are 0.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pinchZoomsDragPansAndAPanelStartsUnzoomed() {
        open(fromCamera(null), true);
        View view = activity.findViewById(R.id.mGestureGLSurfaceView);
        // The test relies on the tuner updating this same array in place, since it is read only
        // once; index 0 holds the x scale and index 12 the x translation.
        float[] matrix = ReflectionHelpers.getField(tuner, "viewMatrix");
        // The fingers' midpoint stays at x 150 through the pinch (0 and 300, -150 and 450, -450
        // and 750), so the zoom adds no pan.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 300, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -150, 100, 450, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -450, 100, 750, 100));
        assertEquals(2f, matrix[0], 0.01f);
        assertEquals(0f, matrix[12], 0.001f);
        // Both fingers 40 px right: the picture follows, in the view's -1..1 units.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -410, 100, 790, 100));
        // A 40 px shift is 40 * 2 / width in units where the view spans 2, which gives 80 / width.
        assertEquals(80f / view.getWidth(), matrix[12], 0.001f);
        // A zoomed picture moves only as far as its edge reaches the view's edge.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 100, 6200, 100));
        // At scale 2 the picture reaches from -2 to 2, so its edge meets the view's edge at a
        // translation of 1, and the 5000 px drag is held there.
        assertEquals(1f, matrix[12], 0.001f);

        openPanel(R.id.mLlAdjust, AdjustFragment.TAG);
        // Opening any panel resets the view matrix to scale 1 and no translation.
        assertEquals(1f, matrix[0], 0f);
        assertEquals(0f, matrix[12], 0f);
    }

    @Test
    public void adjustKeepsOnOkAndBackRestores() {
        open(fromCamera(null), true);
        AdjustFragment adjust = openPanel(R.id.mLlAdjust, AdjustFragment.TAG);
        // The panel's bar with the OK and cancel buttons is visible once the panel has settled.
        assertEquals(View.VISIBLE, adjust.getView().findViewById(R.id.mRlBottomBarContainer).getVisibility());
        ((SeekBar) activity.findViewById(R.id.mSbBriProgress)).setProgress(80);
        ((SeekBar) activity.findViewById(R.id.mSbTemProgress)).setProgress(10);
        // The temperature bar drives mHueProgress, as this assertion shows.
        assertEquals(80, tuner.getParams().mBrightnessProgress);
        assertEquals(10, tuner.getParams().mHueProgress);
        activity.onBackPressed();
        settle();
        assertClosed(AdjustFragment.TAG);
        // Back restores the values the panel opened with, 50 for both, and only closes the panel,
        // not the activity.
        assertEquals(50, tuner.getParams().mBrightnessProgress);
        assertEquals(50, tuner.getParams().mHueProgress);
        assertFalse(activity.isFinishing());

        adjust = openPanel(R.id.mLlAdjust, AdjustFragment.TAG);
        ((SeekBar) activity.findViewById(R.id.mSbConProgress)).setProgress(70);
        ((SeekBar) activity.findViewById(R.id.mSbSatProgress)).setProgress(20);
        // Taps and back while the panel slides out (its frames drawn by hand here: Robolectric
        // would run it to its end at once) neither restore the values nor close it twice.
        View ok = activity.findViewById(R.id.mBtnOk);
        // The first OK starts hideAnimation; drawing its first frame by hand keeps it running, so
        // the taps and back below arrive mid-slide.
        ok.performClick();
        Animation hide = ReflectionHelpers.getField(adjust, "hideAnimation");
        long start = AnimationUtils.currentAnimationTimeMillis();
        hide.getTransformation(start, new Transformation());
        ok.performClick();
        activity.findViewById(R.id.mBtnCancel).performClick();
        activity.onBackPressed();
        // A transformation at start plus its duration ends the animation and lets the panel remove
        // itself.
        hide.getTransformation(start + hide.getDuration(), new Transformation());
        settle();
        assertClosed(AdjustFragment.TAG);
        // The values set before the first OK survive, so the later cancel and back did not restore
        // anything.
        assertEquals(70, tuner.getParams().mContrastProgress);
        assertEquals(20, tuner.getParams().mSaturationProgress);
    }

    @Test
    public void seekBarPanelsSetTheirValueAndCancelRestoresIt() {
        open(fromCamera(null), true);
        int[] tabs = {R.id.mLlFade, R.id.mLlHighlight, R.id.mLlShadow, R.id.mLlClarity};
        String[] tags = {FadeFragment.TAG, HighlightFragment.TAG, ShadowFragment.TAG, ClarityFragment.TAG};
        int[] labels = {R.string.fade, R.string.highlight, R.string.shadow, R.string.clarity};
        // The four arrays line up by index: for i = 2 the shadow panel sets progress 42 and the
        // check reads mShadowProgress.
        for (int i = 0; i < tabs.length; i++) {
            Fragment panel = openPanel(tabs[i], tags[i]);
            assertEquals(activity.getString(labels[i]),
                    ((TextView) panel.getView().findViewById(R.id.mTvFeatureName)).getText().toString());
            ((SeekBar) panel.getView().findViewById(R.id.mSbAlpha)).setProgress(40 + i);
            ParametersModel p = tuner.getParams();
            // The int array picks the one field that matches panel i.
            assertEquals(40 + i, new int[]{p.mFadeProgress, p.mHighLightProgress, p.mShadowProgress, p.mClarityProgress}[i]);
            press(R.id.mBtnCancel);
            assertClosed(tags[i]);
            p = tuner.getParams();
            // Cancel puts the value back to 0, the value each of these fields held when the panel
            // opened.
            assertEquals(0, new int[]{p.mFadeProgress, p.mHighLightProgress, p.mShadowProgress, p.mClarityProgress}[i]);
        }
    }

    /**
     * Queues a task on the TaskExecutor singleton. With a release latch it blocks its worker for
     * up to 10 s; with a null release it only counts down ran.
     */
    private static void hold(CountDownLatch release, CountDownLatch ran, int priority) {
        TaskExecutor.getInstance().execute(new PriorityTask("hold", priority) {
            @Override
            public void doWork() {
                try {
                    if (release != null) {
                        release.await(10, TimeUnit.SECONDS);
                    } else {
                        ran.countDown();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the executor can see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    @Test
    public void filterPanelListsThePlistSetsFilterAndStrengthAndCancelRestores() throws Exception {
        // A strength of 0.8 is expected to show as 80 on the strength bar.
        Filter warm = filter("暖阳", "f1.png", 0.8f);
        open(fromCamera(warm), true);
        // The workers are held while the panel opens; then one runs the list's load and a marker.
        CountDownLatch one = new CountDownLatch(1), rest = new CountDownLatch(1), loaded = new CountDownLatch(1);
        // The workers are filled with blocking tasks: the first waits on one and the rest wait on
        // rest.
        for (int i = 0; i < Math.max(2, Runtime.getRuntime().availableProcessors() - 1); i++) {
            hold(i == 0 ? one : rest, null, 0);
        }
        openPanel(R.id.mLlFilter, FilterFragment.TAG);
        // The priority-2 marker is queued after the panel has queued its list load.
        hold(null, loaded, 2);
        one.countDown();
        // This only proves that the marker ran, within 5 s; the remaining workers are released
        // after it.
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        rest.countDown();
        // The list the adapter reads changes on the main thread only, with its notify.
        RecyclerView list = activity.findViewById(R.id.mRvFilter);
        // The list is still empty here, because the loaded items reach the adapter only through
        // the main looper, which has not run yet.
        assertEquals(0, list.getAdapter().getItemCount());
        // Polls up to 100 times, sleeping 20 ms and settling each time, until position 0 has a
        // laid-out holder that can be clicked.
        for (int i = 0; i < 100 && list.findViewHolderForAdapterPosition(0) == null; i++) {
            Thread.sleep(20);
            settle();
        }
        assertEquals(4, list.getAdapter().getItemCount());
        SeekBar strength = activity.findViewById(R.id.mSbFilterStrength);
        assertEquals(View.VISIBLE, strength.getVisibility());
        assertEquals(80, strength.getProgress());

        // The listener is called directly as a user change; progress 30 becomes a strength of 30 /
        // 100 = 0.3.
        shadowOf(strength).getOnSeekBarChangeListener().onProgressChanged(strength, 30, true);
        assertEquals(0.3f, tuner.getParams().mFilter.getStrength(), 0.001f);

        // The original hides the strength bar.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Item 0 is the entry whose material is o1.png.
        assertEquals("o1.png", tuner.getParams().mFilter.getMaterial());
        assertEquals(View.GONE, strength.getVisibility());

        press(R.id.mBtnCancel);
        assertClosed(FilterFragment.TAG);
        // Cancel restores both the material and the strength the panel opened with.
        assertEquals("f1.png", tuner.getParams().mFilter.getMaterial());
        assertEquals(0.8f, tuner.getParams().mFilter.getStrength(), 0.001f);
    }

    @Test
    public void rotateStepsBothWaysAndFlipsSwapAxesWhenTurned() {
        open(fromCamera(null), true);
        openPanel(R.id.mLlRotate, RotateFragment.TAG);
        // Each mLlCcw tap steps the enum forward, from NORMAL through 90, 180 and 270 and back to
        // NORMAL.
        Rotation[] ccw = {Rotation.ROTATION_90, Rotation.ROTATION_180, Rotation.ROTATION_270, Rotation.NORMAL};
        for (Rotation expected : ccw) {
            activity.findViewById(R.id.mLlCcw).performClick();
            assertEquals(expected, tuner.getParams().mRotation);
        }
        activity.findViewById(R.id.mLlCw).performClick();
        // A mLlCw tap steps back, so from NORMAL it gives 270.
        assertEquals(Rotation.ROTATION_270, tuner.getParams().mRotation);

        activity.findViewById(R.id.mLlHorizontal).performClick();
        // At 270 degrees the horizontal button sets the vertical flip, because the turn swaps the
        // axes.
        assertTrue(tuner.getParams().isVerticalFlip);
        assertFalse(tuner.getParams().isHorizontalFlip);
        activity.findViewById(R.id.mLlCw).performClick();
        activity.findViewById(R.id.mLlHorizontal).performClick();
        // mLlCw takes 270 to 180, where the axes are not swapped, so the same button sets the
        // horizontal flip.
        assertTrue(tuner.getParams().isHorizontalFlip);

        // 180 degrees: the picture is drawn turned, at its own size.
        renderer.onDrawFrame(null);
        // At 180 degrees the width stays 400; at 90 or 270 it would be the picture's 300.
        assertEquals(400, renderer.getWidth());
        press(R.id.mBtnCancel);
        // Cancel resets the rotation and both flips.
        assertEquals(Rotation.NORMAL, tuner.getParams().mRotation);
        assertFalse(tuner.getParams().isHorizontalFlip);
        assertFalse(tuner.getParams().isVerticalFlip);
    }

    @Test
    public void cropTurnsTheBoxIntoTheRectOfTheTurnedFlippedPicture() {
        open(fromCamera(null), true);
        // The turn and the flip are set on the tuner directly, before the crop panel opens, so the
        // crop view starts from the turned, flipped picture.
        tuner.setRotation(Rotation.ROTATION_90);
        tuner.setHorizontalFlip(true);
        openPanel(R.id.mLlCut, CropFragment.TAG);
        // Before any crop the rect covers the whole picture in 0..1 units.
        assertEquals(new RectF(0, 0, 1, 1), tuner.getParams().mCropRectF);
        // The crop view is found by the tag the panel gives it inside mFlCutViewParent.
        CropView cropView = (CropView) ((View) activity.findViewById(R.id.mFlCutViewParent)).findViewWithTag("CropView");
        assertNotNull(cropView);
        // Turned by 90 degrees the 400x300 picture shows 300 wide and 400 high.
        RectF max = cropView.getMaxClipRectF();
        assertEquals(300f / 400f, max.width() / max.height(), 0.01f);

        // The top half of the screen holds the right half of the picture (x 0.5..1); the flip
        // mirrors it to x 0..0.5.
        RectF box = cropView.getCutViewRect();
        // The box is set in place on the view's own rect, keeping the full width and the top half.
        box.set(max.left, max.top, max.right, max.centerY());
        press(R.id.mBtnOk);
        assertClosed(CropFragment.TAG);
        RectF crop = tuner.getParams().mCropRectF;
        assertEquals(0f, crop.left, 0.01f);
        assertEquals(0.5f, crop.right, 0.01f);
        assertEquals(0f, crop.top, 0.01f);
        // The whole height of the picture is kept.
        assertEquals(1f, crop.bottom, 0.01f);

        renderer.onDrawFrame(null);
        // Half of the 400 width by the full 300 height is 200x300; turned by 90 degrees it is
        // drawn 300 wide and 200 high.
        assertEquals(300, renderer.getWidth());
        assertEquals(200, renderer.getHeight());
    }

    @Test
    public void cropRatioTapSetsABoxOfThatShapeAndCancelRestores() {
        open(fromCamera(null), true);
        // A preset crop rect, so the test can check that back returns to it.
        tuner.setCropRect(new RectF(0.1f, 0.1f, 0.9f, 0.9f));
        openPanel(R.id.mLlCut, CropFragment.TAG);
        activity.findViewById(R.id.mLl11).performClick();
        CropView cropView = (CropView) ((View) activity.findViewById(R.id.mFlCutViewParent)).findViewWithTag("CropView");
        RectF box = cropView.getCutViewRect();
        // The 1:1 button gives a square box, within 1 px.
        assertEquals(box.width(), box.height(), 1f);
        activity.onBackPressed();
        settle();
        assertEquals(new RectF(0.1f, 0.1f, 0.9f, 0.9f), tuner.getParams().mCropRectF);
    }

    /** GL draws nothing here: this keeps the float uniforms set. */
    @Implements(GLES20.class)
    public static class Uniforms extends ShadowGLES20 {
        static final List<Float> set = new ArrayList<>();

        @Implementation
        protected static void glUniform1f(int location, float x) {
            set.add(x);
        }
    }

    @Test
    @Config(shadows = Uniforms.class)
    public void claritySamplesTheNeighbourTexelsOfThePicture() {
        open(fromCamera(null), true);
        // Clarity is set above 0 so the draw sets its sampling uniforms.
        tuner.setClarity(50);
        Uniforms.set.clear();
        renderer.onDrawFrame(null);
        // 1/400 and 1/300 are one texel's step across the 400x300 picture, in x and in y.
        assertTrue(Uniforms.set.contains(1f / 400));
        assertTrue(Uniforms.set.contains(1f / 300));
    }

    /**
     * Tapping save starts the save; the loop then draws frames, because the save needs them, until
     * a new toast replaces the one seen before.
     */
    private void saveAndDraw() throws InterruptedException {
        activity.findViewById(R.id.mBtnSave).performClick();
        CharSequence before = ShadowToast.getTextOfLatestToast();
        // The comparison is by reference, so a new toast with the same text still ends the loop;
        // it gives up after 200 rounds of about 10 ms.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == before; i++) {
            renderer.onDrawFrame(null);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loading overlay is hidden again whether the save succeeded or failed.
        assertEquals(View.GONE, activity.findViewById(R.id.mFlLoadingContainer).getVisibility());
    }

    @Test
    public void saveWritesTheJpegAndRegistersIt() throws Exception {
        // Robolectric's own MediaStore takes no _data, which the app (target SDK 28) writes.
        MediaStoreProvider.register();
        // The provider is registered before the activity opens, so the inserts reach it.
        open(fromCamera(null), true);
        // With the permission granted the save runs at once, without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveAndDraw();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        // The DCIM/Camera folder holds exactly one new JPEG.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("KawaiiCam_\\d+\\.jpg"));
        assertTrue(saved[0].length() > 0);
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(saved[0].getPath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The row is recorded with the path, the MIME type and the picture's width of 400.
        assertEquals(400, (int) insert.getContentValues().getAsInteger(MediaStore.MediaColumns.WIDTH));
    }

    @Test
    public void aFailedSaveSaysSo() throws Exception {
        // The permission is granted here too, so the failure comes from the write itself.
        open(fromCamera(null), true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // A file where the Camera folder should be: the JPEG cannot be written.
        assertTrue(new File(dcim, "Camera").createNewFile());
        saveAndDraw();
        // The failure shows its text as a toast.
        assertEquals(activity.getString(R.string.editor_save_error_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithoutStorageAsksAndADenialShowsTheError() {
        open(fromCamera(null), true);
        // With the storage permission not granted, the save asks for it first.
        activity.findViewById(R.id.mBtnSave).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The test answers the request itself, with request code 1 and a denial.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A denial shows an alert dialog titled with the save error.
        assertEquals(activity.getString(R.string.editor_save_error_title), shadowOf(dialog).getTitle().toString());
    }
}
