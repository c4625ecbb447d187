/*
 * Maps the filter feature view tree into six slots and casts them into BaseFilterFeatureBinding's
 * fields, including a RecyclerView and a strength seek bar; the frame_editor_feature_bottom
 * include is bound into slot 2. The dirty flag lives under the instance lock, and each lifecycle
 * call also reaches the included bottom binding.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.elvavik.kawaiicam.R;

public class FilterFeatureBinding extends BaseFilterFeatureBinding {

    private final static ViewDataBinding.IncludedLayouts sIncludes;
    private final static SparseIntArray sViewsWithIds;

    static {
        // The slider panel in slot 1 contains the include, whose binding fills slot 2 of the 6.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(
                1
                , new String[]{"frame_editor_feature_bottom"}
                , new int[]{2}
                , new int[]{R.layout.frame_editor_feature_bottom});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.mFlFuncContainer, 3);
        // mRvFilter maps to slot 4, which the constructor casts to RecyclerView; a view of another
        // type there would throw ClassCastException.
        sViewsWithIds.put(R.id.mRvFilter, 4);
        sViewsWithIds.put(R.id.mSbFilterStrength, 5);
    }

    private long mDirtyFlags = -1L;

    public FilterFeatureBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private FilterFeatureBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (com.elvavik.kawaiicam.binding.FrameEditorFeatureBottomBaseBinding) bindings[2]
                , (android.widget.FrameLayout) bindings[3]
                , (android.widget.RelativeLayout) bindings[1]
                , (android.support.v7.widget.RecyclerView) bindings[4]
                , (android.widget.SeekBar) bindings[5]
                , (android.widget.RelativeLayout) bindings[0]
        );
        // Clears the binding tags on the two tag-located views, slots 1 and 0.
        this.sliderPanel.setTag(null);
        this.rootPanel.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        // Invalidating this binding marks the included one invalid too, so both rebind on the next
        // pass.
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
        // A pending included binding also makes this one report pending.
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
