/*
 * Binds the sticker layout, which includes the bottom bar layout. mapBindings fills an eight-slot
 * array: the root at slot 0, the view that hosts the include at slot 1, the included
 * FrameEditorFeatureBottomBaseBinding at slot 2, and five id-tagged views at slots 3 to 7. Each
 * rebind, invalidate and pending check is passed on to the included binding, so the two bindings
 * act as one unit.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.common.widget.SpinLoadingView;

public class FragmentStickerBinding extends StickerBaseBinding {
  private static final ViewDataBinding.IncludedLayouts INCLUDES;
  static {
      // The size 8 matches the size of the binding array passed to mapBindings below.
      INCLUDES = new ViewDataBinding.IncludedLayouts(8);
      // the bottom bar layout is included into the view at index 1, its binding sits at index 2
      INCLUDES.setIncludes(1, new String[] {"frame_editor_feature_bottom"}, new int[] {2}, new int[] {R.layout.frame_editor_feature_bottom});
  }
  private static final SparseIntArray VIEW_ID_MAP;
  static {
      VIEW_ID_MAP = new SparseIntArray();
      VIEW_ID_MAP.put(R.id.mFlFuncContainer, 3);
      VIEW_ID_MAP.put(R.id.mRvPuzzle, 4);
      VIEW_ID_MAP.put(R.id.mStickerLinearLayout, 5);
      VIEW_ID_MAP.put(R.id.mFlLoadingContainer, 6);
      VIEW_ID_MAP.put(R.id.mSpinLoadingView, 7);
  }
  private long mDirtyFlags = -1L;

  public FragmentStickerBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, INCLUDES, VIEW_ID_MAP));
  }
  private FragmentStickerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // This binding passes a local field count of 1, where the other bindings pass 0, and its
    // invalidateAll sets bit 0x2 instead of 0x1.
    super(bindingComponent, root, 1
        , (FrameEditorFeatureBottomBaseBinding) bindings[2]
        , (FrameLayout) bindings[3]
        , (FrameLayout) bindings[6]
        , (RelativeLayout) bindings[1]
        , (RecyclerView) bindings[4]
        , (SpinLoadingView) bindings[7]
        , (LinearLayout) bindings[5]
        , (RelativeLayout) bindings[0]
        );
    this.rlContainer.setTag(null);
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
    // Runs the included binding's own pending bindings, after this binding has cleared its own
    // flags.
    executeBindingsOn(this.frameEditorFeatureBottom);
  }
  @Override
  public void invalidateAll() {
    synchronized(this) {
            mDirtyFlags = 0x2L;
    }
    // Invalidating the child as well means both bindings report pending work until the next
    // rebind.
    frameEditorFeatureBottom.invalidateAll();
    requestRebind();
}
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Pending work in the included bottom bar counts as pending for this binding, even when this
    // binding's own flags are 0.
    if (frameEditorFeatureBottom.hasPendingBindings()) {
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
