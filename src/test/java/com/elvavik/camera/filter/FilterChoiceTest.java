/*
 * Robolectric tests of choosing and running filters: FilterFactory maps a Filter record to an
 * ImageFilter or a PassthroughFilter, FilterRenderer draws into its target texture only while it
 * holds a filter, and the multi-pass filter writes into the given buffer or into a texture of its
 * own.
 */
package com.elvavik.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elvavik.camera.filter.data.Filter;
import com.elvavik.camera.filter.utils.FilterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FilterChoiceTest {

    @Test
    public void materialGivesImageFilterWithItsAssetAndStrength() {
        Filter filter = new Filter();
        filter.setMaterial("pink.png");
        filter.setStrength(0.5f);
        BaseFilter made = FilterFactory.createFilter(RuntimeEnvironment.getApplication(), filter);
        assertTrue(made instanceof ImageFilter);
        // The material name is looked up under the "filter/" asset folder.
        assertEquals(Collections.singletonList("filter/pink.png"), made.getTexturePaths());
        assertEquals(0.5f, made.intensity, 0f);
    }

    @Test
    public void noFilterOrNoMaterialGivesPassthrough() {
        assertEquals(PassthroughFilter.class, FilterFactory.createFilter(RuntimeEnvironment.getApplication(), null).getClass());
        Filter filter = new Filter();
        filter.setMaterial("");
        // A null filter and an empty material both give the passthrough filter.
        assertEquals(PassthroughFilter.class, FilterFactory.createFilter(RuntimeEnvironment.getApplication(), filter).getClass());
    }

    @Test
    public void rendererDrawsIntoTheTargetOnlyWithAFilter() {
        FilterRenderer renderer = new FilterRenderer();
        // With no filter set, render returns its third argument, 7, unchanged; with a filter it
        // returns the fourth, 9, as the target.
        assertEquals(7, renderer.render(0, 5, 7, 9, 640, 480));
        renderer.setFilter(RuntimeEnvironment.getApplication(), null);
        // Even a null choice installs a filter, so the renderer now draws.
        assertEquals(9, renderer.render(0, 5, 7, 9, 640, 480));
        renderer.release();
        // Release drops the filter, so the third argument is returned again.
        assertEquals(7, renderer.render(0, 5, 7, 9, 640, 480));
    }

    @Test
    public void beautyWritesTheSecondBufferOrItsOwnTexture() {
        MultiPassFilter filter = new MultiPassFilter(RuntimeEnvironment.getApplication(), false);
        filter.init();
        filter.setOutputSize(640, 480);
        // Processing through two buffers returns the last argument, 4.
        assertEquals(4, filter.process(1, 2, 3, 4));
        int own = filter.processSingle(3);
        assertNotEquals(0, own);
        assertNotEquals(3, own);
        // The filter's own texture is neither 0 nor the input, and the same texture is reused on
        // the next call.
        assertEquals(own, filter.processSingle(3));
        filter.destroy();
    }
}
