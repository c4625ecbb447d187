/*
 * Binds the camera activity layout; its root and its single id-tagged view go to CameraBaseBinding
 * as rlRoot and flCameraContainer. The layout has no variables, so after construction only the
 * dirty flag changes: invalidateAll sets it and executeBindings clears it.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elvavik.kawaiicam.R;

public class ActivityCameraBinding extends CameraBaseBinding {
  private static final ViewDataBinding.IncludedLayouts INCLUDES;
  static {
      INCLUDES = null;
  }
  private static final SparseIntArray VIEW_ID_MAP;
  static {
      VIEW_ID_MAP = new SparseIntArray();
      // The view with id mCameraFrameLayout lands in slot 1 and becomes flCameraContainer; with
      // the root in slot 0, the array size is 2.
      VIEW_ID_MAP.put(R.id.mCameraFrameLayout, 1);
  }
  private long mDirtyFlags = -1L;

  public ActivityCameraBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, INCLUDES, VIEW_ID_MAP));
  }
  private ActivityCameraBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (RelativeLayout) bindings[0]
        , (FrameLayout) bindings[1]
        );
    // rlRoot is the base-class field, so this line must come after the super call; it clears the
    // view's tag before setRootTag marks the root with this binding.
    this.rlRoot.setTag(null);
    setRootTag(root);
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
