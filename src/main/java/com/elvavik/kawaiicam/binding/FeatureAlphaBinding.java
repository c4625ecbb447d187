/*
 * Maps a single-slider view tree into six slots and casts them into BaseFeatureAlphaBinding's
 * fields; the frame_editor_feature_bottom include is bound into slot 2. Apart from its own dirty
 * flag under the instance lock, every invalidate, pending check and pass is carried to the
 * included bottom binding.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.elvavik.kawaiicam.R;

public class FeatureAlphaBinding extends BaseFeatureAlphaBinding {

    private final static ViewDataBinding.IncludedLayouts sIncludes;
    private final static SparseIntArray sViewsWithIds;

    static {
        // The 6 slots are the root at 0, the include holder at 1, the included binding at 2, and
        // the three ids below at 3 to 5.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(
                1
                , new String[]{"frame_editor_feature_bottom"}
                , new int[]{2}
                , new int[]{R.layout.frame_editor_feature_bottom});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.mFlFuncContainer, 3);
        sViewsWithIds.put(R.id.mTvFeatureName, 4);
        sViewsWithIds.put(R.id.mSbAlpha, 5);
    }

    private long mDirtyFlags = -1L;

    public FeatureAlphaBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private FeatureAlphaBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // featureName is the last argument but comes from slot 4; alphaSeekBar takes slot 5,
        // mSbAlpha.
        super(bindingComponent, root, 1
                , (com.elvavik.kawaiicam.binding.FrameEditorFeatureBottomBaseBinding) bindings[2]
                , (android.widget.FrameLayout) bindings[3]
                , (android.widget.RelativeLayout) bindings[1]
                , (android.widget.SeekBar) bindings[5]
                , (android.widget.RelativeLayout) bindings[0]
                , (android.widget.TextView) bindings[4]
        );
        // Slots 1 and 0 were found by binding tags, which are cleared now.
        this.sliderPanel.setTag(null);
        this.rootPanel.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 sits one bit above the single local field passed to super; any nonzero value
            // reads as pending.
            mDirtyFlags = 0x2L;
        }
        this.bottomBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.bottomBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flag is read and cleared under the lock, so an invalidate during the pass is not
        // lost but leaves a new pending flag.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(bottomBinding);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
