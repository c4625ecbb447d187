/*
 * Drives a single clarity setting from the shared seek-bar layout, labelled with the clarity
 * string. On view creation it snapshots the tuner parameters and shows the saved clarity. Every
 * change is sent to the tuner and followed by a render. Cancel writes the snapshot value back and
 * re-renders before the base class closes the feature.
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

public class ClarityFragment extends EditorFragment {
    public static final String TAG = ClarityFragment.class.getSimpleName();
    private BaseFeatureAlphaBinding binding = null;
    /**
     * Copy of the tuner parameters made in onViewCreated; only mClarityProgress is read back, in
     * onCancel.
     */
    private ParametersModel params = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_editor_feature_seekbar, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        params = tuner.getParams().cloneParams();
        binding.featureName.setText(R.string.clarity);
        binding.alphaSeekBar.setProgress(params.mClarityProgress);
        // Attached after setProgress, so showing the saved value does not call the tuner.
        binding.alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applied on every change, including ones made from code, and re-rendered at once
                // so the preview follows the bar.
                tuner.setClarity(seekBar.getProgress());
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
        // 恢复到原始值
        tuner.setClarity(params.mClarityProgress);
        // Render after restoring, before the base class handles the cancel.
        gestureView.requestRender();
        super.onCancel();
    }
}
