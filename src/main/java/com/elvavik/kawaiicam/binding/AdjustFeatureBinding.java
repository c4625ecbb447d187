/*
 * Binds a layout of four seek bars and an included bottom layout to the fields of
 * BaseAdjustFeatureBinding. mapBindings walks the view tree into eight slots using the static
 * tables, and the private constructor casts those slots into the base fields. With no variables,
 * the only state is a dirty flag kept under the instance lock. Each invalidate, pending check and
 * binding pass is passed on to the included binding.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.elvavik.kawaiicam.R;

public class AdjustFeatureBinding extends BaseAdjustFeatureBinding {

    private final static ViewDataBinding.IncludedLayouts sIncludes;
    private final static SparseIntArray sViewsWithIds;

    static {
        // The view in slot 1 holds an include of frame_editor_feature_bottom, whose binding lands
        // in slot 2. The table is sized to the same 8 slots that are passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(
                1
                , new String[]{"frame_editor_feature_bottom"}
                , new int[]{2}
                , new int[]{R.layout.frame_editor_feature_bottom});
        sViewsWithIds = new SparseIntArray();
        // Ids fill slots 3 to 7. Slots 0 and 1 are in neither table, so mapBindings finds them by
        // their binding tags.
        sViewsWithIds.put(R.id.mFlFuncContainer, 3);
        sViewsWithIds.put(R.id.mSbBriProgress, 4);
        sViewsWithIds.put(R.id.mSbSatProgress, 5);
        sViewsWithIds.put(R.id.mSbConProgress, 6);
        sViewsWithIds.put(R.id.mSbTemProgress, 7);
    }

    /**
     * Starts nonzero so hasPendingBindings reads true; the constructor's invalidateAll then
     * replaces it.
     */
    private long mDirtyFlags = -1L;

    public AdjustFeatureBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private AdjustFeatureBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the base constructor's parameter order, not slot order: contrastSeekBar
        // gets slot 6 and saturationSeekBar gets slot 5.
        super(bindingComponent, root, 1
                , (com.elvavik.kawaiicam.binding.FrameEditorFeatureBottomBaseBinding) bindings[2]
                , (android.widget.FrameLayout) bindings[3]
                , (android.widget.RelativeLayout) bindings[1]
                , (android.widget.SeekBar) bindings[4]
                , (android.widget.SeekBar) bindings[6]
                , (android.widget.SeekBar) bindings[5]
                , (android.widget.SeekBar) bindings[7]
                , (android.widget.RelativeLayout) bindings[0]
        );
        // Clears the binding tags that mapBindings used to find slots 1 and 0.
        this.sliderPanel.setTag(null);
        this.rootPanel.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the bit just above the single local field passed to super.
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
