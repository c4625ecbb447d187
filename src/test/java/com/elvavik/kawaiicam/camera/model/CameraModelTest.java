/*
 * Checks two pieces of the camera screen without a live camera: the view model's size choices and
 * the presenter's handling of a taken picture. The size choices come from a private config
 * provider that is called by reflection with proxy CameraInfo objects. The presenter is built over
 * a view model whose attach opens no camera and a view that only records what reaches it. Each
 * recorded event is appended to calls, so a test can assert the exact order of loading and reset
 * events. Pictures are blank bitmaps compressed to JPEG, with a crop rect covering the whole
 * image.
 */
package com.elvavik.kawaiicam.camera.model;

import static com.elvavik.camera.core.CameraRig.field;
import static com.elvavik.camera.core.CameraRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.kawaiicam.camera.CameraActivity;
import com.elvavik.kawaiicam.camera.CameraContract;
import com.elvavik.kawaiicam.editor.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The presenter's picture task and the view model's size choices. */
@RunWith(RobolectricTestRunner.class)
public class CameraModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The ordered event log that the test view and view model append to.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void fullScreenPicturesAre16To9OnlyWhenAPreviewSizeFollows() throws Exception {
        // paramsProvider is private, so the provider and its methods are reached by reflection.
        CameraImpl.ConfigProvider provider = (CameraImpl.ConfigProvider) field(new CameraViewModel(app), "paramsProvider");
        Method pictureSize = provider.getClass().getDeclaredMethod("getPictureSize", CameraImpl.CameraInfo.class);
        pictureSize.setAccessible(true);
        List<CameraImpl.PictureSize> pictures = Arrays.asList(new CameraImpl.PictureSize(1920, 1080),
                new CameraImpl.PictureSize(1600, 1200));

        // Full screen with a 16:9 preview of 1280x720 picks the 1920x1080 picture. The same
        // pictures with only a 4:3 preview of 640x480 pick 1600x1200.
        CameraImpl.CameraInfo wide = info(CameraImpl.AspectRatio.FULL_SCREEN, pictures, new CameraImpl.PreviewSize(1280, 720));
        assertEquals(new CameraImpl.PictureSize(1920, 1080), pictureSize.invoke(provider, wide));
        CameraImpl.CameraInfo narrow = info(CameraImpl.AspectRatio.FULL_SCREEN, pictures, new CameraImpl.PreviewSize(640, 480));
        assertEquals(new CameraImpl.PictureSize(1600, 1200), pictureSize.invoke(provider, narrow));
        // No picture size here has the 4:3 shape, and the chosen picture size comes out as
        // 640x480, the preview's size.
        CameraImpl.CameraInfo square = info(CameraImpl.AspectRatio.RATIO_4_3,
                Arrays.asList(new CameraImpl.PictureSize(1000, 1000)), new CameraImpl.PreviewSize(640, 480));
        assertEquals(new CameraImpl.PictureSize(640, 480), pictureSize.invoke(provider, square));

        Method previewSize = provider.getClass().getDeclaredMethod("getPreviewSize", CameraImpl.CameraInfo.class, CameraImpl.PictureSize.class);
        previewSize.setAccessible(true);
        // A null picture size is accepted, and the choice here is 640x480.
        assertEquals(new CameraImpl.PreviewSize(640, 480), previewSize.invoke(provider, wide, null));
    }

    @Test
    public void aLargePictureReachesTheEditorWithItsLongSideAt2560() throws Exception {
        // The activity is only constructed, not set up. It serves as a Context from which the
        // presenter can start the editor.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).get();
        CameraPresenter presenter = presenter(activity);
        // A 3200x1800 picture scales by 0.8 so its long side becomes 2560, which gives 2560x1440.
        presenter.onPictureTaken(null, null, jpeg(3200, 1800));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Bitmap picture = ResultBitmapCache.getInstance().takeResultBitmap();
        assertEquals(2560, picture.getWidth());
        assertEquals(1440, picture.getHeight());
        // The loading overlay shows once and hides once, with no camera reset.
        assertEquals(Arrays.asList("loading shown", "loading hidden"), calls);
    }

    @Test
    public void outsideTheCameraScreenThePictureOnlyResetsTheCameraUntilDestroyed() throws Exception {
        // With the application as context instead of a CameraActivity, the presenter resets the
        // camera rather than opening the editor.
        CameraPresenter presenter = presenter(app);
        presenter.onPictureTaken(null, null, jpeg(64, 48));
        waitUntil(() -> calls.contains("reset"));
        assertEquals(Arrays.asList("loading shown", "loading hidden", "reset"), calls);
        assertNull(shadowOf(app).getNextStartedActivity());

        calls.clear();
        // After onDestroy, the picture task still records loading shown, but nothing more. The
        // fixed sleep and idle give any late events time to arrive.
        presenter.onDestroy();
        presenter.onPictureTaken(null, null, jpeg(64, 48));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loading shown"), calls);
    }

    /** A presenter over a camera-less view model and a view that record what reaches them. */
    private CameraPresenter presenter(Context context) {
        // Overriding onAttach keeps the view model from opening a camera, and resetCamera only
        // records the call.
        CameraViewModel module = new CameraViewModel(app) {
            @Override
            public void onAttach(Object view, Bundle savedInstanceState) {
                // no camera
            }

            @Override
            public void resetCamera() {
                calls.add("reset");
            }
        };
        CameraPresenter presenter = new CameraPresenter(module, new CameraContract.CameraView() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void onCameraDeniedBySecurity() {
            }

            @Override
            public void showLoading() {
                calls.add("loading shown");
            }

            @Override
            public void hideLoading() {
                calls.add("loading hidden");
            }

            @Override
            public void showSecurityPrograms(List<CameraImpl.SecurityProgram> programs) {
            }

            @Override
            public void showFlashModes(List<CameraImpl.FlashMode> supportedFlashModes) {
            }

            @Override
            public void showFlashMode(CameraImpl.FlashMode flashMode) {
            }

            @Override
            public void onSingleTapInDisplayArea(MotionEvent downEvent, MotionEvent upEvent) {
            }
        });
        presenter.onAttach(null, null);
        return presenter;
    }

    /** A camera that reports the given ratio, picture sizes and preview sizes. */
    private static CameraImpl.CameraInfo info(CameraImpl.AspectRatio ratio, List<CameraImpl.PictureSize> pictures,
                                              CameraImpl.PreviewSize... previews) {
        // Only the three getters answer. Every other method of the proxy returns null.
        return (CameraImpl.CameraInfo) Proxy.newProxyInstance(CameraImpl.CameraInfo.class.getClassLoader(),
                new Class<?>[]{CameraImpl.CameraInfo.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAspectRatio":
                            return ratio;
                        case "getPictureSizes":
                            return pictures;
                        case "getPreviewSizes":
                            return Arrays.asList(previews);
                        default:
                            return null;
                    }
                });
    }

    /** An upright, uncropped JPEG picture of the given size. */
    private static CameraImpl.JpegPicture jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed at quality 90. Only the dimensions matter to these tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        CameraImpl.JpegPicture picture = new CameraImpl.JpegPicture();
        picture.data = out.toByteArray();
        // The crop rect runs from 0 to 1 on both axes, covering the whole image, so the picture is
        // not cropped.
        picture.cropRect = new RectF(0, 0, 1, 1);
        return picture;
    }
}
