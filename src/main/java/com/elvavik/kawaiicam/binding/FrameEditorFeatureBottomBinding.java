/*
 * Binds the bottom bar layout that the sticker layout includes. mapBindings returns the root and
 * two id-tagged ImageViews in a three-slot array, and the constructor passes slots 1 and 2 on as
 * btnCancel and btnOk. The layout has no variables, so the only state is the dirty flag.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvavik.kawaiicam.R;

public class FrameEditorFeatureBottomBinding extends FrameEditorFeatureBottomBaseBinding {
  private static final ViewDataBinding.IncludedLayouts INCLUDES;
  static {
      INCLUDES = null;
  }
  private static final SparseIntArray VIEW_ID_MAP;
  static {
      VIEW_ID_MAP = new SparseIntArray();
      VIEW_ID_MAP.put(R.id.mBtnCancel, 1);
      VIEW_ID_MAP.put(R.id.mBtnOk, 2);
  }
  private long mDirtyFlags = -1L;
  private final RelativeLayout rlRoot;

  public FrameEditorFeatureBottomBinding(DataBindingComponent bindingComponent, View root) {
    // Size 3 is the root in slot 0 plus mBtnCancel and mBtnOk in slots 1 and 2.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, INCLUDES, FrameEditorFeatureBottomBinding.VIEW_ID_MAP));
  }
  private FrameEditorFeatureBottomBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Both arguments are ImageViews, so swapping slots 1 and 2 would bind btnCancel to the OK view
    // without any error.
    super(bindingComponent, root, 0
        , (ImageView) bindings[1]
        , (ImageView) bindings[2]
        );
    this.rlRoot = (RelativeLayout) bindings[0];
    this.rlRoot.setTag(null);
    setRootTag(root);
    // Sets the flag to 1 and requests a rebind; when this binding is included,
    // FragmentStickerBinding's invalidateAll calls this method again.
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
