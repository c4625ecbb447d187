/*
 * Inflates fragment_editor_feature_adjust through DataBindingUtil. It checks that the binding is
 * an AdjustFeatureBinding (returned as BaseAdjustFeatureBinding), that the root and each field are
 * the views with the expected ids, including the OK button of the included bottom bar, and that
 * the root maps back to the same binding.
 */
package com.elvavik.kawaiicam.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;

import com.elvavik.kawaiicam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {

    @Test
    public void inflatedLayoutIsBoundToItsClassWithItsViewsAndInclude() {
        Context context = RuntimeEnvironment.getApplication();
        // A null parent with attachToParent false inflates the layout on its own, so getRoot is
        // the layout's own top view.
        BaseAdjustFeatureBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context),
                R.layout.fragment_editor_feature_adjust, null, false);

        assertEquals(AdjustFeatureBinding.class, binding.getClass());
        assertEquals(R.id.mSubEditorFragmentRoot, binding.getRoot().getId());
        assertEquals(R.id.mRlBottomBarContainer, binding.sliderPanel.getId());
        assertEquals(R.id.mSbBriProgress, binding.brightnessSeekBar.getId());
        assertEquals(R.id.mSbConProgress, binding.contrastSeekBar.getId());
        assertEquals(R.id.mSbSatProgress, binding.saturationSeekBar.getId());
        assertEquals(R.id.mSbTemProgress, binding.temperatureSeekBar.getId());
        // bottomBinding is the binding of the included layout, reached through the outer binding.
        assertEquals(R.id.mBtnOk, binding.bottomBinding.btnOk.getId());
        // getBinding on the root returns the binding that the inflate attached to it, not a new
        // one.
        assertSame(binding, DataBindingUtil.getBinding(binding.getRoot()));
    }
}
