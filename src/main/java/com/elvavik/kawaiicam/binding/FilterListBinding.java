/*
 * Maps a two-slot view tree into BaseFilterListBinding: a root RelativeLayout and the RecyclerView
 * with id mRvFilter. With no includes, variables or observed fields, its only state is a dirty
 * flag under the instance lock, which a binding pass reads and clears.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.elvavik.kawaiicam.R;

public class FilterListBinding extends BaseFilterListBinding {

    private final static ViewDataBinding.IncludedLayouts sIncludes;
    private final static SparseIntArray sViewsWithIds;

    static {
        // No layouts are included, so no slot holds a nested binding.
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.mRvFilter, 1);
    }

    private long mDirtyFlags = -1L;

    public FilterListBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 2 slots are the root at 0, found by its tag, and the list at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, FilterListBinding.sViewsWithIds));
    }

    private FilterListBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.RelativeLayout) bindings[0]
                , (android.support.v7.widget.RecyclerView) bindings[1]
        );
        this.rootPanel.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // With zero local fields the flag bit is 0x1; it stays set until executeBindings
            // clears it.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Nothing is bound, so the pass only resets the flag under the lock.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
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
