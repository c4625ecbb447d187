/*
 * Adjusts the shadow level with a single seek bar. Each progress change goes straight to the
 * tuner, followed by a redraw. The tuner's parameters are snapshotted when the view is created,
 * and the seek bar starts from that snapshot. Cancel restores the snapshot's shadow value.
 */
package com.elvavik.kawaiicam.editor.feature;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.binding.BaseFeatureAlphaBinding;
import com.elvavik.kawaiicam.editor.EditorFragment;
import com.elvavik.opengl.tune.ParametersModel;

public class ShadowFragment extends EditorFragment {
    public static final String TAG = ShadowFragment.class.getSimpleName();

    private BaseFeatureAlphaBinding binding = null;
    private ParametersModel params = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_editor_feature_seekbar, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        params = tuner.getParams().cloneParams();

        binding.featureName.setText(R.string.shadow);
        // Progress is set before the listener is attached, so the initial value is not sent back
        // to the tuner.
        binding.alphaSeekBar.setProgress(params.mShadowProgress);
        binding.alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // There is no fromUser check, so every progress change reaches the tuner.
                tuner.setShadowProgress(progress);
                gestureView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onCancel() {
        // Restores the entry shadow value and redraws before the base class handles the cancel.
        tuner.setShadowProgress(params.mShadowProgress);
        gestureView.requestRender();
        super.onCancel();
    }
}
