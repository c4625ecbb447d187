/*
 * Rotates the edited image in quarter turns and mirrors it through the shared tuner, redrawing
 * after each button press. The fragment itself receives the clicks and dispatches them by view id.
 * Each rotation is computed from the tuner's current value, so repeated presses accumulate. The
 * rotation and both flip flags are snapshotted when the view is created, and cancel writes all
 * three back.
 */
package com.elvavik.kawaiicam.editor.feature;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvavik.camera.filter.utils.Rotation;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.binding.BaseRotateFeatureBinding;
import com.elvavik.kawaiicam.editor.EditorFragment;
import com.elvavik.opengl.tune.ParametersModel;

public class RotateFragment extends EditorFragment {
    public static final String TAG = RotateFragment.class.getSimpleName();

    private BaseRotateFeatureBinding binding = null;
    private ParametersModel params = null;

    /**
     * Advances one quarter turn and wraps ROTATION_270 back to NORMAL. A null argument makes the
     * switch throw.
     */
    private Rotation nextRotation(Rotation rotation) {
        Rotation next = Rotation.NORMAL;

        switch (rotation) {
            case NORMAL:
                next = Rotation.ROTATION_90;
                break;
            case ROTATION_90:
                next = Rotation.ROTATION_180;
                break;
            case ROTATION_180:
                next = Rotation.ROTATION_270;
                break;
            case ROTATION_270:
                next = Rotation.NORMAL;
                break;
        }

        return next;
    }

    /**
     * Inverse of nextRotation, so previousRotation(nextRotation(r)) returns r for all four values.
     */
    private Rotation previousRotation(Rotation rotation) {
        Rotation previous = Rotation.NORMAL;

        switch (rotation) {
            case NORMAL:
                previous = Rotation.ROTATION_270;
                break;
            case ROTATION_90:
                previous = Rotation.NORMAL;
                break;
            case ROTATION_180:
                previous = Rotation.ROTATION_90;
                break;
            case ROTATION_270:
                previous = Rotation.ROTATION_180;
                break;
        }

        return previous;
    }

    // When rotated by 90 or 270 degrees the flip axes are swapped.
    private void flipHorizontal() {
        if (tuner.getParams().mRotation == Rotation.ROTATION_90 || tuner.getParams().mRotation == Rotation.ROTATION_270) {
            tuner.setVerticalFlip(!tuner.getParams().isVerticalFlip);
        } else {
            tuner.setHorizontalFlip(!tuner.getParams().isHorizontalFlip);
        }
    }

    private void flipVertical() {
        if (tuner.getParams().mRotation == Rotation.ROTATION_90 || tuner.getParams().mRotation == Rotation.ROTATION_270) {
            tuner.setHorizontalFlip(!tuner.getParams().isHorizontalFlip);
        } else {
            tuner.setVerticalFlip(!tuner.getParams().isVerticalFlip);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_editor_feature_rotate, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Snapshot of rotation and flips on entry, used by onCancel.
        params = tuner.getParams().cloneParams();

        // The fragment is the listener for all four buttons, and onClick tells them apart by id.
        binding.ccwLayout.setOnClickListener(this);
        binding.cwLayout.setOnClickListener(this);
        binding.horizontalLayout.setOnClickListener(this);
        binding.verticalLayout.setOnClickListener(this);
    }

    @Override
    protected void onCancel() {
        // Restores both flips and the rotation from the snapshot, so presses made here are undone.
        tuner.setHorizontalFlip(params.isHorizontalFlip);
        tuner.setVerticalFlip(params.isVerticalFlip);
        tuner.setRotation(params.mRotation);
        gestureView.requestRender();
        super.onCancel();
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.mLlHorizontal:
                flipHorizontal();
                break;
            case R.id.mLlVertical:
                flipVertical();
                break;
            case R.id.mLlCcw:
                // The ccw button goes through nextRotation and the cw button through
                // previousRotation. From ROTATION_90, ccw gives ROTATION_180 and cw gives NORMAL.
                tuner.setRotation(nextRotation(tuner.getParams().mRotation));
                break;
            case R.id.mLlCw:
                tuner.setRotation(previousRotation(tuner.getParams().mRotation));
                break;
            default:
                break;
        }

        // Redraws after any click, including ids that change nothing.
        gestureView.requestRender();
    }
}
