/*
 * Lets the user tune brightness, temperature, saturation and contrast with four seek bars, pushing
 * each change straight into the shared tuner and re-rendering the gesture view. When the view is
 * created it snapshots the tuner's parameters. Each bar starts from its snapshot value. On cancel
 * the four saved progress values go back into the tuner before the base class closes the feature,
 * so only confirmed changes remain.
 */
package com.elvavik.kawaiicam.editor.feature;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.binding.BaseAdjustFeatureBinding;
import com.elvavik.kawaiicam.editor.EditorFragment;
import com.elvavik.opengl.tune.ParametersModel;

public class AdjustFragment extends EditorFragment
        implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = AdjustFragment.class.getSimpleName();
    private BaseAdjustFeatureBinding binding = null;
    /**
     * Copy of the tuner parameters taken in onViewCreated; onCancel reads the brightness,
     * contrast, saturation and hue progress back from it.
     */
    private ParametersModel params = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_editor_feature_adjust, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 由于应用的参数是否要被是否取决于用户的点击，最好的办法是把原来的备份号，然后取消的时候重新应用于系列属性上。
        params = tuner.getParams().cloneParams();

        // 亮度
        binding.brightnessSeekBar.setProgress(params.mBrightnessProgress);
        // Progress is set before the listener is attached, so loading the saved value does not
        // call the tuner or request a render.
        binding.brightnessSeekBar.setOnSeekBarChangeListener(this);

        // 色温
        binding.temperatureSeekBar.setProgress(params.mHueProgress);
        // The temperature bar is initialised from the hue progress value.
        binding.temperatureSeekBar.setOnSeekBarChangeListener(this);

        // 饱和度
        binding.saturationSeekBar.setProgress(params.mSaturationProgress);
        binding.saturationSeekBar.setOnSeekBarChangeListener(this);

        // 对比度
        binding.contrastSeekBar.setProgress(params.mContrastProgress);
        binding.contrastSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onCancel() {
        // 恢复到原始值
        tuner.setBrightness(params.mBrightnessProgress);
        tuner.setContrast(params.mContrastProgress);
        tuner.setSaturation(params.mSaturationProgress);
        tuner.setHue(params.mHueProgress);

        // Render once after all four values are restored, so the preview shows the entry state
        // before the base class handles the cancel.
        gestureView.requestRender();
        super.onCancel();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Dispatches on the bar's view id and reads the value from the bar itself; ids not listed
        // change nothing but still cause a render.
        switch (seekBar.getId()) {
            case R.id.mSbBriProgress:
                tuner.setBrightness(seekBar.getProgress());
                break;
            case R.id.mSbConProgress:
                tuner.setContrast(seekBar.getProgress());
                break;
            case R.id.mSbSatProgress:
                tuner.setSaturation(seekBar.getProgress());
                break;
            case R.id.mSbTemProgress:
                tuner.setHue(seekBar.getProgress());
            default:
                break;
        }
        // Runs for every progress change, whether from the user or from code, because fromUser is
        // not checked.
        gestureView.requestRender();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
