/*
 * Binds the starting screen, whose layout has only a root FrameLayout and no id-tagged views or
 * variables; this class keeps the root privately, and StartingBaseBinding exposes no fields.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

public class ActivityStartingBinding extends StartingBaseBinding {
  private static final ViewDataBinding.IncludedLayouts INCLUDES;
  static {
      INCLUDES = null;
  }
  private static final SparseIntArray VIEW_ID_MAP;
  static {
      // There are no view ids to map, so the array only needs slot 0 for the root, which matches
      // the size 1 passed below.
      VIEW_ID_MAP = null;
  }
  private long mDirtyFlags = -1L;
  private final FrameLayout flRoot;

  public ActivityStartingBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 1, INCLUDES, VIEW_ID_MAP));
  }
  private ActivityStartingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        );
    // The field is final and must be set from slot 0 before the next line clears that view's tag.
    this.flRoot = (FrameLayout) bindings[0];
    this.flRoot.setTag(null);
    setRootTag(root);
    // Sets the dirty flag to 1 and schedules a rebind; executeBindings later resets the flag to 0.
    invalidateAll();
  }
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
  }
  @Override
  public void invalidateAll() {
    synchronized(this) {
            mDirtyFlags = 0x1L;
    }
    requestRebind();
}
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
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
