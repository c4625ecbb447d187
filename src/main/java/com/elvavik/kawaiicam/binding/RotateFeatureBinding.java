/*
 * Maps the rotate view tree into eight slots and casts them into BaseRotateFeatureBinding's
 * fields, including four LinearLayouts found by id; the frame_editor_feature_bottom include is
 * bound into slot 2. Its own dirty flag is kept under the instance lock. Each invalidate, pending
 * check and pass also covers the included bottom binding.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.elvavik.kawaiicam.R;

public class RotateFeatureBinding extends BaseRotateFeatureBinding {

    private final static ViewDataBinding.IncludedLayouts sIncludes;
    private final static SparseIntArray sViewsWithIds;

    static {
        // The left panel, slot 1, contains the include, whose binding takes slot 2 of the 8.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(
                1
                , new String[]{"frame_editor_feature_bottom"}
                , new int[]{2}
                , new int[]{R.layout.frame_editor_feature_bottom});
        sViewsWithIds = new SparseIntArray();
        // Ids fill slots 3 to 7 in the same order the constructor passes them, so these casts line
        // up one to one.
        sViewsWithIds.put(R.id.mFlFuncContainer, 3);
        sViewsWithIds.put(R.id.mLlCcw, 4);
        sViewsWithIds.put(R.id.mLlCw, 5);
        sViewsWithIds.put(R.id.mLlHorizontal, 6);
        sViewsWithIds.put(R.id.mLlVertical, 7);
    }

    private long mDirtyFlags = -1L;

    public RotateFeatureBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private RotateFeatureBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (com.elvavik.kawaiicam.binding.FrameEditorFeatureBottomBaseBinding) bindings[2]
                , (android.widget.FrameLayout) bindings[3]
                , (android.widget.LinearLayout) bindings[4]
                , (android.widget.LinearLayout) bindings[5]
                , (android.widget.LinearLayout) bindings[6]
                , (android.widget.LinearLayout) bindings[7]
                , (android.widget.RelativeLayout) bindings[1]
                , (android.widget.RelativeLayout) bindings[0]
        );
        // Clears binding tags on slots 1 and 0, the views mapBindings found by tag.
        this.leftPanel.setTag(null);
        this.rootPanel.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        // The included binding is invalidated before the rebind request, so its views refresh in
        // the same pass.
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
        // Pending state in the included binding makes this binding pending as well.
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
        // Runs the included binding's pending work as part of this pass.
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
