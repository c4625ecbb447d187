/*
 * Maps the editor features view tree into fifteen slots and casts them into
 * BaseEditorFeaturesBinding's fields; the frame_editor_feature_bottom include is bound into slot
 * 2. The top and bottom panels are found by binding tags, and the rest by id. Invalidation,
 * pending checks and binding passes cover both this class's dirty flag, kept under the instance
 * lock, and the included bottom binding.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.elvavik.kawaiicam.R;

public class EditorFeaturesBinding extends BaseEditorFeaturesBinding {

    private final static ViewDataBinding.IncludedLayouts sIncludes;
    private final static SparseIntArray sViewsWithIds;

    static {
        // Slot 1, the top panel, holds the include, and its binding goes in slot 2. The table is
        // sized to the same 15 slots as mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(15);
        sIncludes.setIncludes(
                1
                , new String[]{"frame_editor_feature_bottom"}
                , new int[]{2}
                , new int[]{R.layout.frame_editor_feature_bottom});
        sViewsWithIds = new SparseIntArray();
        // Ids fill slots 3 to 14, so only slots 0, 1 and 2 come from tags or the include.
        sViewsWithIds.put(R.id.mFlFuncContainer, 3);
        sViewsWithIds.put(R.id.mHsvEditorFeature, 4);
        sViewsWithIds.put(R.id.mLlFree, 5);
        sViewsWithIds.put(R.id.mLl11, 6);
        sViewsWithIds.put(R.id.mLl1911, 7);
        sViewsWithIds.put(R.id.mLl3111, 8);
        sViewsWithIds.put(R.id.mLl169, 9);
        sViewsWithIds.put(R.id.mLl32, 10);
        sViewsWithIds.put(R.id.mLl43, 11);
        sViewsWithIds.put(R.id.mLl45, 12);
        sViewsWithIds.put(R.id.mLl67, 13);
        sViewsWithIds.put(R.id.mFlCutViewParent, 14);
    }

    private long mDirtyFlags = -1L;

    public EditorFeaturesBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }

    private EditorFeaturesBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the base parameter order. cutViewParent takes slot 14 before
        // funcContainer's slot 3, and ratio169Layout takes slot 9 (mLl169) while ratio1911Layout
        // takes slot 7.
        super(bindingComponent, root, 1
                , (com.elvavik.kawaiicam.binding.FrameEditorFeatureBottomBaseBinding) bindings[2]
                , (android.widget.FrameLayout) bindings[14]
                , (android.widget.FrameLayout) bindings[3]
                , (android.widget.HorizontalScrollView) bindings[4]
                , (android.widget.LinearLayout) bindings[6]
                , (android.widget.LinearLayout) bindings[9]
                , (android.widget.LinearLayout) bindings[7]
                , (android.widget.LinearLayout) bindings[8]
                , (android.widget.LinearLayout) bindings[10]
                , (android.widget.LinearLayout) bindings[11]
                , (android.widget.LinearLayout) bindings[12]
                , (android.widget.LinearLayout) bindings[13]
                , (android.widget.LinearLayout) bindings[5]
                , (android.widget.RelativeLayout) bindings[1]
                , (android.widget.RelativeLayout) bindings[0]
        );
        // Clears the binding tags on slots 1 and 0 now that mapBindings has found them.
        this.topPanel.setTag(null);
        this.bottomPanel.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        // Also invalidates the included binding, so a full refresh reaches its views.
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
        // Pending work in the included binding counts as pending here too.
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
        // Runs the included binding's pending work now, inside this pass.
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
