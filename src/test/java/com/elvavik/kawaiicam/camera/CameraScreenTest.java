/*
 * Drives the camera screen end to end under Robolectric, over a back and a front shadow camera
 * registered before each test. A launched test runs StartupActivity, lets the main looper pass the
 * splash delay, builds CameraActivity from the intent it started, and reaches the fragment's
 * binding, presenter module and camera by reflection through CameraRig.field. The camera works on
 * its own thread, so tests poll with waitUntil and move the fake device along themselves: they
 * feed the SurfaceHolder callbacks, report a SurfaceTexture frame and complete autofocus. Button
 * presses sleep past a 500 ms click gate first. After a launched test, release() closes the camera
 * and waits for it to shut down before the next test.
 */
package com.elvavik.kawaiicam.camera;

import static com.elvavik.camera.core.CameraRig.field;
import static com.elvavik.camera.core.CameraRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.core.CameraRig;
import com.elvavik.camera.core.PictureTest;
import com.elvavik.camera.core.SecurityTest;
import com.elvavik.camera.preview.CameraPreviewControllerTest;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.album.AlbumActivity;
import com.elvavik.kawaiicam.binding.FragmentCameraBaseBinding;
import com.elvavik.kawaiicam.camera.model.CameraParamsModel;
import com.elvavik.kawaiicam.camera.model.ResultBitmapCache;
import com.elvavik.kawaiicam.editor.EditorActivity;
import com.elvavik.kawaiicam.startup.StartupActivity;
import com.elvavik.library.task.TaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The camera screen as the launcher reaches it: StartupActivity, then the CameraActivity it starts,
 * over a back (0) and a front (1) shadow camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by launch(). It stays null in tests that never launch, and then release() skips its
     * teardown.
     */
    private ActivityController<CameraActivity> controller;
    /**
     * These three are read by reflection in launch() and shared by every helper below, so helpers
     * must run after launch().
     */
    private CameraFragment fragment;
    private FragmentCameraBaseBinding binding;
    private CameraImpl camera;

    /**
     * Offers 320x240, 640x480 and 1280x720, and hands the JPEG callback a real JPEG of the asked
     * picture size, where the stock shadow hands an empty one.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The real Camera behind this shadow. It is handed back to the JPEG callback as the camera
         * argument.
         */
        @RealObject
        private Camera real;

        /**
         * Both size lists are rewritten on each call, so the app always reads back exactly these
         * three sizes, whatever the stock shadow offers.
         */
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("preview-size-values", "320x240,640x480,1280x720");
            parameters.set("picture-size-values", "320x240,640x480,1280x720");
            return parameters;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Uses the picture size the app set in the parameters, so the JPEG has the asked
            // dimensions. For example, 640x480 gives a 640x480 bitmap.
            Camera.Size size = getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            // The Exif orientation that a device writes for the rotation it was asked for.
            int exif = new int[]{1, 6, 3, 8}[getParameters().getInt("rotation") / 90];
            jpeg.onPictureTaken(PictureTest.withExifOrientation(picture, exif), real);
        }
    }

    /** A decoder that cannot read the picture. */
    @Implements(BitmapFactory.class)
    public static class UndecodableJpeg extends ShadowBitmapFactory {
        /**
         * Every byte array decodes to null, so the app's decoding of the shutter JPEG fails and
         * its failure path runs.
         */
        @Implementation
        protected static Bitmap decodeByteArray(byte[] data, int offset, int length) {
            return null;
        }
    }

    @Before
    public void addCameras() {
        // Registers the shadow cameras before each test, so the app finds them when it opens one.
        CameraRig.addCameras();
    }

    @After
    public void release() {
        // Only tests that called launch() have a camera to close.
        if (controller != null) {
            // Pause and stop let the app close the camera. Waiting until it reports closed makes
            // the close finish before destroy tears the screen down.
            controller.pause().stop();
            waitUntil(() -> !camera.isCameraOpened());
            controller.destroy();
            // After destroy, wait until the camera has dropped its handler, so no camera thread
            // work outlives the test.
            waitUntil(() -> camera.getHandler() == null);
        }
    }

    @Test
    public void startShowsTheSplashThenStartsTheCameraAndFinishes() {
        // Built directly rather than through launch(), to watch the splash itself.
        ActivityController<StartupActivity> start = Robolectric.buildActivity(StartupActivity.class).setup();
        ViewGroup content = start.get().findViewById(android.R.id.content);
        // The data-binding tag on the content's first child shows that the starting layout is the
        // one shown.
        assertEquals("layout/activity_starting_0", content.getChildAt(0).getTag());
        // The splash is still up at 700 ms and finishing by 800 ms, so its delay lies between the
        // two. launch() relies on this with its 800 ms idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(start.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(start.get().isFinishing());
        assertEquals(CameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksForTheCameraAndShowsTheErrorDialogOnADenial() {
        // Without the grant, the activity has to ask for the permission, and the camera must stay
        // closed until it is answered.
        launch(false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(camera.isCameraOpened());
        // Delivers a denial the way the system answers the request. The screen then has to show
        // the camera error dialog.
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertErrorDialog();
    }

    @Test
    public void opensTheFrontCameraAndStartsThePreviewInThePreviewLayout() {
        launch(true);
        awaitPreview();
        // Facing is read from the params model the presenter keeps, not from the hardware.
        assertEquals(CameraImpl.Facing.FRONT, params().mCameraFacing);
        // A positive height shows that the preview layout has measured a display area.
        assertTrue(binding.previewLayout.getDisplayArea().height() > 0);
        assertEquals(View.GONE, binding.flLoadingContainer.getVisibility());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void shutterKeepsTheDecodedPictureAndOpensTheEditor() {
        launch(true);
        awaitPreview();
        tap(binding.btnTakePicture);
        // The editor starts only after the picture task finishes, so poll until its intent
        // appears.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the camera parameters, including the facing, as a serializable
        // extra.
        assertEquals(CameraImpl.Facing.FRONT, ((CameraParamsModel) editor.getSerializableExtra(CameraParamsModel.ExtraCameraParams)).mCameraFacing);
        // The 640x480 JPEG of the front camera is turned upright, and not mirrored: the app turns
        // mirroring off.
        Bitmap picture = ResultBitmapCache.getInstance().takeResultBitmap();
        // Upright here means taller than wide.
        assertTrue(picture.getHeight() > picture.getWidth());
        // Robolectric's shadow bitmap writes a horizontal flip into its description as "scale -1.0
        // 1.0", so its absence shows that no mirror was applied.
        assertFalse(shadowOf(picture).getDescription().contains("scale -1.0 1.0"));
        assertEquals(View.GONE, binding.flLoadingContainer.getVisibility());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void thePreviewAndThePictureTakeTheDisplayAreaUprightInEachRatioOfEitherCamera() {
        launch(true);
        // Front comes first because the app opens it first. Each pass ends by switching to the
        // other camera.
        for (CameraImpl.Facing facing : new CameraImpl.Facing[]{CameraImpl.Facing.FRONT, CameraImpl.Facing.BACK}) {
            waitUntil(() -> params().mCameraFacing == facing);
            // Three taps of the ratio button cycle through the three ratios and back to the
            // starting one, so each camera ends where it began.
            for (int ratio = 0; ratio < 3; ratio++) {
                // A ratio change and a return from the editor both restart the preview, so wait
                // for it again before measuring.
                awaitPreview();
                // The preview view comes to cover the display area, centred, with the preview's shape turned upright.
                waitUntil(this::previewCoversTheDisplayAreaUpright);
                // Taken as a copy, so the expected area is fixed before the shot even if the
                // layout updates its rectangle.
                Rect area = new Rect(binding.previewLayout.getDisplayArea());
                // The editor gets the upright picture cut to the display area: its whole width, the area's shape.
                int pictureHeight = hardware().getParameters().getPictureSize().height;
                Bitmap picture = shoot();
                assertEquals(pictureHeight, picture.getWidth());
                // The picture's height over width must match the display area's within 0.02, which
                // allows for rounding in the crop.
                assertEquals((float) area.height() / area.width(), (float) picture.getHeight() / picture.getWidth(), 0.02f);
                awaitPreview();
                tap(binding.btnAspectRatio);
            }
            awaitPreview();
            tap(binding.btnSwitchCamera);
        }
        // The last switch reopens the front camera on the camera thread: its open report must
        // reach the screen before release() closes the camera again.
        waitUntil(() -> params().mCameraFacing == CameraImpl.Facing.FRONT);
    }

    /**
     * Three checks must all hold. The preview view's bounds contain the display area, and the
     * vertical centres differ by at most one pixel. The view's height over width also matches the
     * preview size's width over height within 0.02, which is the landscape preview shown portrait.
     * For example, a 640x480 preview needs a view about 1.333 times taller than wide.
     */
    private boolean previewCoversTheDisplayAreaUpright() {
        Rect area = binding.previewLayout.getDisplayArea();
        View preview = binding.previewLayout.getChildAt(0);
        Camera.Size size = hardware().getParameters().getPreviewSize();
        return new Rect(preview.getLeft(), preview.getTop(), preview.getRight(), preview.getBottom()).contains(area)
                && Math.abs(area.centerY() - (preview.getTop() + preview.getBottom()) / 2) <= 1
                && Math.abs((float) size.width / size.height - (float) preview.getHeight() / preview.getWidth()) <= 0.02f;
    }

    /** Takes a picture and returns the bitmap that the editor receives, then comes back from the editor. */
    private Bitmap shoot() {
        // The shot reuses the shutter flow of the single-picture test. The picture is read from
        // the result cache, not from the intent.
        tap(binding.btnTakePicture);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(EditorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Bitmap picture = ResultBitmapCache.getInstance().takeResultBitmap();
        // Pause and stop stand for leaving to the editor. The camera must close before restart and
        // resume reopen it, so each ratio starts from a fresh open.
        controller.pause().stop();
        waitUntil(() -> !camera.isCameraOpened());
        controller.restart().resume();
        return picture;
    }

    @Test
    @Config(shadows = UndecodableJpeg.class)
    public void aPictureThatDoesNotDecodeResetsTheCameraAndSaysSo() {
        launch(true);
        awaitPreview();
        tap(binding.btnTakePicture);
        // The decode failure reaches the user as a toast from the picture task, so poll for it.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.camera_take_picture_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, binding.flLoadingContainer.getVisibility());
        // No editor starts for a picture that failed.
        assertTrue(shadowOf(app).peekNextStartedActivity() == null);
        // After the reset, the camera must come back into preview.
        awaitPreview();
    }

    @Test
    public void switchesCameraByButtonAndDoubleTapThenCyclesFlashAndAspectRatio() {
        launch(true);
        awaitPreview();
        tap(binding.btnSwitchCamera);
        // The button switch is checked through the params model, which changes once the new
        // camera's open is reported.
        waitUntil(() -> params().mCameraFacing == CameraImpl.Facing.BACK);
        awaitPreview();
        Rect area = binding.previewLayout.getDisplayArea();
        // Two touches 100 ms apart at the same point make a double tap, which switches back to the
        // front camera.
        touch(area.centerX(), area.centerY(), 0);
        touch(area.centerX(), area.centerY(), 100);
        waitUntil(() -> params().mCameraFacing == CameraImpl.Facing.FRONT);
        awaitPreview();
        tap(binding.btnSwitchCamera);
        waitUntil(() -> params().mCameraFacing == CameraImpl.Facing.BACK);
        awaitPreview();

        // The back camera reports auto, on and off; the button offers them as off, on, auto.
        assertEquals(View.VISIBLE, binding.btnFlash.getVisibility());
        // The starting mode is whatever the app chose. The test checks only that a tap moves to
        // another mode and that the hardware follows.
        CameraImpl.FlashMode first = binding.btnFlash.getFlashMode();
        tap(binding.btnFlash);
        waitUntil(() -> binding.btnFlash.getFlashMode() != first);
        // The button's mode must match both the one set on the camera parameters and the one
        // stored in the params model.
        assertEquals(CameraImpl.FlashMode.get(hardwareFlashMode()), binding.btnFlash.getFlashMode());
        assertEquals(binding.btnFlash.getFlashMode(), params().mFlashMode);

        // The top bar's minimum height is the preview margin that the boxed ratios use.
        int top = app.getResources().getDimensionPixelOffset(R.dimen.camera_top_bar_min_height);
        // Starting from 4:3, the taps give 1:1, full screen, then 4:3 again. Full screen has no
        // top margin, and only 4:3 uses surface alignment 1.
        assertRatio(CameraImpl.AspectRatio.RATIO_1_1, top, 0);
        assertRatio(CameraImpl.AspectRatio.FULL_SCREEN, 0, 0);
        assertRatio(CameraImpl.AspectRatio.RATIO_4_3, top, 1);
    }

    @Test
    public void filterPanelShowsTheStripInTheWindowSetsTheFilterAndStrengthAndHidesOnBackButtonOrTap() {
        launch(true);
        awaitPreview();
        // The list hears of the loaded filters on the UI thread, not while the loading task reads them.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) field(TaskExecutor.getInstance(), "executor");
        // The completed-task count is taken before the panel opens, so the loop below can tell
        // when the filter-loading task has run.
        long done = tasks.getCompletedTaskCount();
        // This uses click, not tap: the main looper is not idled, so the list update posted to the
        // UI thread cannot run yet.
        click(binding.btnFilter);
        FilterFragment filters = (FilterFragment) fragment.getChildFragmentManager().findFragmentByTag(FilterFragment.TAG);
        RecyclerView strip = filters.getView().findViewById(R.id.mRvFilter);
        // Spins for up to 10 seconds on real time until the executor has finished one more task.
        long deadline = System.currentTimeMillis() + 10000;
        while (tasks.getCompletedTaskCount() == done && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        // The task has finished but the adapter is still empty. This shows the list changes only
        // through the main looper, not from the loading thread.
        assertEquals(0, strip.getAdapter().getItemCount());
        waitUntil(() -> strip.getAdapter().getItemCount() > 1 && strip.getChildCount() > 1);
        assertSame(filters.getView().getParent(), binding.flBottomFragment);
        // Runs 500 ms of main-looper time so the panel settles before its bounds are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertInWindow(strip);

        // Each label takes its filter's colour from the plist.
        assertEquals(0xFF9E9E9E, labelColor(strip.getChildAt(0)));
        assertEquals(0xFFFF9800, labelColor(strip.getChildAt(1)));
        // Choosing the second filter must put the same filter object on the params model and on
        // the module's live effect filter.
        tap(strip.getChildAt(1));
        Object liveFilter = field(module(), "effectFilter");
        assertNotNull(params().mFilter);
        assertSame(params().mFilter, field(liveFilter, "filter"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, binding.seekBarFilterStrength.getVisibility());
        binding.seekBarFilterStrength.setProgress(40);
        // The listener is called directly with fromUser set to true, as a user drag would call it.
        // setProgress only moves the bar.
        shadowOf(binding.seekBarFilterStrength).getOnSeekBarChangeListener().onProgressChanged(binding.seekBarFilterStrength, 40, true);
        // Progress 40 becomes strength 0.4, so the strength is the progress over 100.
        assertEquals(0.4f, params().mFilter.getStrength(), 0.001f);
        assertEquals(0.4f, (Float) field(liveFilter, "intensity"), 0.001f);

        // Back first hides the panel instead of leaving the screen. The strength bar hides at once
        // and the panel after 500 ms of looper time.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        assertEquals(View.INVISIBLE, binding.seekBarFilterStrength.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(filters.isHidden());

        // The filter button toggles the panel: the first tap shows it and the next tap hides it.
        tap(binding.btnFilter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertInWindow(strip);
        tap(binding.btnFilter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(filters.isHidden());

        // A tap on the preview also hides an open panel. The 1000 ms covers both the double-tap
        // wait and the hiding.
        tap(binding.btnFilter);
        assertFalse(filters.isHidden());
        Rect area = binding.previewLayout.getDisplayArea();
        touch(area.centerX(), area.centerY(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(filters.isHidden());
    }

    @Test
    public void aQuickTapOnThePreviewLeavesTheLiveFiltersOn() {
        launch(true);
        awaitPreview();
        Rect area = binding.previewLayout.getDisplayArea();
        touch(area.centerX(), area.centerY(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The preview's processing flag is still set after the single tap, so the tap turned off
        // nothing.
        assertTrue(((AtomicBoolean) field(field(module(), "preview"), "processingEnabled")).get());
    }

    @Test
    public void aTapFocusesWithTheIndicatorAndTheAlbumButtonOpensTheAlbum() {
        launch(true);
        awaitPreview();
        Rect area = binding.previewLayout.getDisplayArea();
        // Touching 50 px below the centre checks that the indicator follows the touch point, not
        // the area's centre.
        touch(area.centerX(), area.centerY() + 50, 0);
        // A tap counts once no second one follows within the double-tap time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Rect indicator = (Rect) field(binding.focusView, "focusRect");
        assertTrue(indicator.contains(area.centerX(), area.centerY() + 50));
        Camera hardware = hardware();
        assertTrue(shadowOf(hardware).hasRequestedAutoFocus());
        // Reports focus success as the device would, so the focus view turns to the success
        // colour.
        shadowOf(hardware).invokeAutoFocusCallback(true, hardware);
        int success = app.getResources().getColor(R.color.colorFocusSuccess);
        // Only the RGB bits are compared; the stroke paint's alpha is ignored.
        waitUntil(() -> (((Paint) field(binding.focusView, "strokePaint")).getColor() & 0xFFFFFF) == (success & 0xFFFFFF));

        tap(binding.btnAlbum);
        assertEquals(AlbumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening the album must use the album enter animation.
        assertEquals(R.anim.album_in, shadowOf(controller.get()).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    @Config(shadows = SecurityTest.BlockedCamera.class)
    public void aCameraBlockedByASecurityAppShowsTheErrorDialog() {
        launch(true);
        // The error dialog appears only after the failed open is reported, so poll for it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertErrorDialog();
    }

    /** Starts the app as its launcher does and builds the CameraActivity that the splash starts. */
    private void launch(boolean grantCamera) {
        // The grant comes before any activity is built, so the screen finds the permission and
        // opens the camera rather than asking for it.
        if (grantCamera) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        Robolectric.buildActivity(StartupActivity.class).setup();
        // 800 ms of main-looper time passes the splash delay, so the splash has started
        // CameraActivity by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent next = shadowOf(app).getNextStartedActivity();
        // Building with the splash's own intent gives the screen the extras it has at launch.
        controller = Robolectric.buildActivity(CameraActivity.class, next).setup();
        fragment = (CameraFragment) controller.get().getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        binding = (FragmentCameraBaseBinding) field(fragment, "binding");
        camera = (CameraImpl) field(module(), "camera");
        // The window would hand the GL preview its surface; Robolectric's SurfaceView holds a fake one.
        SurfaceView surface = (SurfaceView) binding.previewLayout.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Each callback gets created and then changed with the view's current size, the order a
        // real surface follows.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
        }
    }

    /**
     * Waits for the preview and has the camera's SurfaceTexture report a frame, as the device
     * would, so the GL preview renders its first one.
     */
    private void awaitPreview() {
        // A frame can only be reported once the camera previews. previewStarted then shows that
        // the first frame came through.
        waitUntil(() -> camera.isPreviewing());
        CameraPreviewControllerTest.frameAvailable((SurfaceTexture) field(camera, "surfaceTexture"));
        waitUntil(() -> ((AtomicBoolean) field(camera, "previewStarted")).get());
        // Finishes any autofocus that starting the preview asked for.
        focused();
    }

    /** Ends an autofocus that the camera was asked for, as the device would. */
    private void focused() {
        // Lets main-thread work run first, so any autofocus request it makes is seen below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Camera hardware = hardware();
        if (shadowOf(hardware).hasRequestedAutoFocus()) {
            shadowOf(hardware).invokeAutoFocusCallback(true, hardware);
            // Waits until the camera reports previewing again after the focus callback.
            waitUntil(() -> camera.isPreviewing());
        }
    }

    private Object module() {
        // The presenter's module holds the camera, the params and the preview pipeline that the
        // tests inspect.
        return field(field(fragment, "presenter"), "module");
    }

    private CameraParamsModel params() {
        return (CameraParamsModel) field(module(), "params");
    }

    /**
     * The android Camera sits two levels inside the camera controller and is reached by
     * reflection.
     */
    private Camera hardware() {
        Object stateCamera = field(camera, "cameraController");
        return (Camera) field(field(stateCamera, "camera"), "camera");
    }

    private String hardwareFlashMode() {
        return hardware().getParameters().getFlashMode();
    }

    /**
     * Each call taps once, then checks the ratio in CameraImpl's preview params and in the params
     * model. Callers must pass the ratios in the button's cycle order.
     */
    private void assertRatio(CameraImpl.AspectRatio ratio, int marginTop, int align) {
        tap(binding.btnAspectRatio);
        CameraImpl.PreviewParams preview = camera.getPreviewParams();
        assertEquals(ratio, preview.aspectRatio);
        assertEquals(marginTop, preview.previewMarginTop);
        assertEquals(align, preview.surfaceAlign);
        assertEquals(ratio, params().mAspectRatio);
    }

    /** The whole view shows inside the window, where a user can tap it. */
    private static void assertInWindow(View view) {
        Rect seen = new Rect();
        assertTrue(view.getGlobalVisibleRect(seen));
        // The visible rect must be as large as the view itself, so no part of the view is clipped.
        assertEquals(new Rect(seen.left, seen.top, seen.left + view.getWidth(), seen.top + view.getHeight()), seen);
        // Its bottom must also lie within the root view's height.
        assertTrue(seen.bottom <= view.getRootView().getHeight());
    }

    private static int labelColor(View item) {
        // Reads the solid colour of the label's drawable background.
        return ((GradientDrawable) item.findViewById(R.id.tv_name).getBackground()).getColor().getDefaultColor();
    }

    private void assertErrorDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be showing and carry the camera error title.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.camera_error_title), shadowOf(dialog).getTitle());
    }

    /** A click past ClickUtils' 500 ms gate. */
    private static void tap(View view) {
        click(view);
        // Runs the main looper so the work the click posted finishes before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The same click, with the main looper left to run later. */
    private static void click(View view) {
        // Advances Robolectric's clock, while Thread.sleep advances real time, so a gate that
        // reads either clock has passed.
        SystemClock.sleep(510);
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test.
            throw new AssertionError(e);
        }
        view.performClick();
    }

    private void touch(int x, int y, long after) {
        // after shifts both events' times, so two calls with 0 and 100 arrive as taps in quick
        // succession. Each up event comes 10 ms after its down event.
        long now = SystemClock.uptimeMillis() + after;
        // The events go straight to the preview layout, not through the window.
        binding.previewLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        binding.previewLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
