/*
 * Shows the editor's row of ten feature buttons and forwards each tap to a SubTabListener as one
 * named callback. The host sets the listener after creating or finding the fragment. While the
 * listener is null, taps do nothing. The listener is not saved with the fragment, so after
 * recreation it stays null until the host sets it again.
 */
package com.elvavik.kawaiicam.editor;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.binding.BaseMainFeaturesBinding;
import com.elvavik.kawaiicam.common.BaseFragment;

public class EditorSubTabFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = EditorSubTabFragment.class.getSimpleName();

    private BaseMainFeaturesBinding binding = null;
    /**
     * Null until setListener runs; each click checks it first.
     */
    private SubTabListener listener = null;

    /**
     * Factory with no arguments, so a new tab strip needs no bundle.
     */
    public static EditorSubTabFragment create() {
        return new EditorSubTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned root itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_editor_sub_tab, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All ten buttons share this fragment as their click listener, and onClick tells them
        // apart by view id.
        binding.filterButton.setOnClickListener(this);
        binding.stickersButton.setOnClickListener(this);
        binding.framesButton.setOnClickListener(this);
        binding.adjustButton.setOnClickListener(this);
        binding.clarityButton.setOnClickListener(this);
        binding.cutButton.setOnClickListener(this);
        binding.rotateButton.setOnClickListener(this);
        binding.fadeButton.setOnClickListener(this);
        binding.highlightButton.setOnClickListener(this);
        binding.shadowButton.setOnClickListener(this);
    }

    public void setListener(SubTabListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each id maps to one listener method. The ids do not always match the method names:
        // mLlCut goes to onCropSelected.
        switch (v.getId()) {
            case R.id.mLlFilter:
                if (listener != null) {
                    listener.onFilterSelected();
                }
                break;

            case R.id.mLlStickers:
                if (listener != null) {
                    listener.onStickerSelected();
                }
                break;

            case R.id.mLlFrames:
                if (listener != null) {
                    listener.onFrameSelected();
                }
                break;

            case R.id.mLlAdjust:
                if (listener != null) {
                    listener.onAdjustSelected();
                }
                break;

            case R.id.mLlClarity:
                if (listener != null) {
                    listener.onClaritySelected();
                }
                break;

            case R.id.mLlCut:
                if (listener != null) {
                    listener.onCropSelected();
                }
                break;

            case R.id.mLlRotate:
                if (listener != null) {
                    listener.onRotateSelected();
                }
                break;

            case R.id.mLlFade:
                if (listener != null) {
                    listener.onFadeSelected();
                }
                break;

            case R.id.mLlHighlight:
                if (listener != null) {
                    listener.onHighlightSelected();
                }
                break;

            case R.id.mLlShadow:
                if (listener != null) {
                    listener.onShadowSelected();
                }
                break;

            // Clicks from any other view id are ignored.
            default:
                break;
        }
    }

    /**
     * One method per feature, called on the main thread from onClick.
     */
    public interface SubTabListener {

        void onFilterSelected();

        void onStickerSelected();

        void onFrameSelected();

        void onAdjustSelected();

        void onClaritySelected();

        void onCropSelected();

        void onRotateSelected();

        void onFadeSelected();

        void onHighlightSelected();

        void onShadowSelected();
    }

}
