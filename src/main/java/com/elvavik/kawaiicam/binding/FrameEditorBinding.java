/*
 * Data-binding class for a frame-editor layout. It maps the inflated views into the fields of
 * BaseLoadingListBinding and passes binding work on to the included bottom-panel binding. The
 * static tables tell mapBindings where each view goes: slot 0 is the root, slot 1 the bottom panel
 * holding the included layout in slot 2, and slots 3 to 6 are views found by id. The layout has no
 * variables, so executeBindings only runs the included binding, and pending state combines this
 * binding's flags with the child's.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.common.widget.SpinLoadingView;

public class FrameEditorBinding extends BaseLoadingListBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    private long mDirtyFlags = -1L;

    static {
        // Seven slots, the same count passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(
                1, new String[]{"frame_editor_feature_bottom"}, new int[]{2}, new int[]{R.layout.frame_editor_feature_bottom});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.mFlFuncContainer, 3);
        sViewsWithIds.put(R.id.mRvFrame, 4);
        sViewsWithIds.put(R.id.mFlLoadingContainer, 5);
        sViewsWithIds.put(R.id.mSpinLoadingView, 6);
    }

    public FrameEditorBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private FrameEditorBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count handed to the base binding.
        super(bindingComponent, root, 1
                , (FrameEditorFeatureBottomBaseBinding) bindings[2]
                , (FrameLayout) bindings[3]
                , (FrameLayout) bindings[5]
                , (RelativeLayout) bindings[1]
                , (RecyclerView) bindings[4]
                , (SpinLoadingView) bindings[6]
                , (RelativeLayout) bindings[0]
        );
        // Clears the tags that mapBindings used to locate bound views once the mapping is done.
        this.rootPanel.setTag(null);

        bottomPanel.setTag(null);

        setRootTag(root);
        // Marks everything dirty and schedules the first rebind.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Flags are read and reset under the lock, so an invalidateAll running at the same time
        // sets them again afterwards instead of being wiped out.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        executeBindingsOn(bottomBinding);
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 2L;
        }
        // The included binding is invalidated as well, so it rebinds along with this one.
        bottomBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0L) {
                return true;
            }
        }
        // Pending work in the included binding also counts as pending here.
        if (bottomBinding.hasPendingBindings()) {
            return true;
        }
        return false;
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
