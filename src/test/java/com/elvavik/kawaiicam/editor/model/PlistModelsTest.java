/*
 * Checks that the sticker and frame view models load their lists from the app's assets, using the
 * AssetListShadow shadow. Each test calls a load method and waits for the loading flag to drop and
 * the list to appear. It then checks the parsed fields and opens the referenced files, so a path
 * that names no asset fails the test.
 */
package com.elvavik.kawaiicam.editor.model;

import static com.elvavik.camera.core.CameraRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.arch.lifecycle.LiveData;

import com.elvavik.kawaiicam.editor.AssetListShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetListShadow.class)
public class PlistModelsTest {

    /** Runs the main looper until the loader's worker thread has posted its last value. */
    static void awaitLoaded(LiveData<Boolean> loading, LiveData<?> result) {
        // Both conditions are needed, because a FALSE flag with a still-null list does not end the
        // wait. Boolean.FALSE.equals also treats a loading value that is not yet set, which is
        // null, as still loading.
        waitUntil(() -> Boolean.FALSE.equals(loading.getValue()) && result.getValue() != null);
    }

    @Test
    public void stickersComeFromTheHotListAndEachImageIsAnAsset() throws Exception {
        StickerViewModel model = new StickerViewModel(RuntimeEnvironment.getApplication());
        model.loadStickers();
        awaitLoaded(model.getLoading(), model.getStickers());

        assertEquals("hot", model.getGroups().getValue().get(0).id);
        List<StickerItem> stickers = model.getStickers().getValue();
        assertEquals(3, stickers.size());
        assertEquals("StickerMaterial/点缀/dot.png", stickers.get(0).path);
        for (StickerItem item : stickers) {
            // AssetManager.open throws IOException for a missing path, so the loop fails if any
            // sticker path is not a real asset. Each stream is closed at once.
            InputStream in = RuntimeEnvironment.getApplication().getAssets().open(item.path);
            in.close();
        }
    }

    @Test
    public void framesAreListedNewestIdFirstWithTheirRects() throws Exception {
        FrameViewModel model = new FrameViewModel(RuntimeEnvironment.getApplication());
        model.loadFrames();
        awaitLoaded(model.getLoading(), model.getFrames());

        List<FrameItem> frames = model.getFrames().getValue();
        assertEquals(2, frames.size());
        assertEquals(2, frames.get(0).mId);
        assertEquals(1, frames.get(1).mId);
        FrameItem frame = frames.get(0);
        assertEquals("file:///android_asset/frame/2/icon_2.jpg", frame.mThumbnail);
        assertEquals("frame/2/foreground.png", frame.mForegroundImagePath);
        assertEquals(0.1f, frame.mPhotoRectF.x, 1e-6);
        assertEquals(0.8f, frame.mPhotoRectF.height, 1e-6);
        assertEquals(1f, frame.mForegroundRectF.width, 1e-6);
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open(frame.mThumbnail.substring(22)));
    }
}
