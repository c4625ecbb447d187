/*
 * Binds the editor activity layout. mapBindings gathers the root and ten id-tagged views into an
 * eleven-slot array, and the constructor hands them to EditorBaseBinding in that class's parameter
 * order. The layout has no variables, so after construction only the dirty flag changes.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.common.widget.SpinLoadingView;
import com.elvavik.opengl.widget.GestureGLSurfaceView;

public class ActivityEditorBinding extends EditorBaseBinding {
  private static final ViewDataBinding.IncludedLayouts INCLUDES;
  static {
      INCLUDES = null;
  }
  private static final SparseIntArray VIEW_ID_MAP;
  static {
      VIEW_ID_MAP = new SparseIntArray();
      // Slots run from 1 to 10 by view id, with the root at slot 0; the highest slot is 10
      // (mCatchClickView), which gives the size 11 passed to mapBindings.
      VIEW_ID_MAP.put(R.id.mRlBottomBarContainer, 1);
      VIEW_ID_MAP.put(R.id.mFlBottomBar, 2);
      VIEW_ID_MAP.put(R.id.mBtnClose, 3);
      VIEW_ID_MAP.put(R.id.mBtnSave, 4);
      VIEW_ID_MAP.put(R.id.mSubTabFragmentContainer, 5);
      VIEW_ID_MAP.put(R.id.mGestureGLSurfaceView, 6);
      VIEW_ID_MAP.put(R.id.mSubFragmentContainer, 7);
      VIEW_ID_MAP.put(R.id.mFlLoadingContainer, 8);
      VIEW_ID_MAP.put(R.id.mSpinLoadingView, 9);
      VIEW_ID_MAP.put(R.id.mCatchClickView, 10);
  }
  private long mDirtyFlags = -1L;

  public ActivityEditorBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, INCLUDES, VIEW_ID_MAP));
  }
  private ActivityEditorBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Four of the arguments are FrameLayouts: slots 2, 8, 7 and 5 feed flBottomBar,
    // flLoadingContainer, flSubFragmentContainer and flSubTabFragmentContainer. Reordering these
    // slots would still compile and cast without error, but it would bind the wrong views.
    super(bindingComponent, root, 0
        , (ImageView) bindings[3]
        , (ImageView) bindings[4]
        , (View) bindings[10]
        , (FrameLayout) bindings[2]
        , (FrameLayout) bindings[8]
        , (GestureGLSurfaceView) bindings[6]
        , (RelativeLayout) bindings[1]
        , (RelativeLayout) bindings[0]
        , (SpinLoadingView) bindings[9]
        , (FrameLayout) bindings[7]
        , (FrameLayout) bindings[5]
        );
    this.rlRoot.setTag(null);
    setRootTag(root);
    // invalidateAll changes mDirtyFlags from its all-ones start to 1 and requests a rebind, so
    // hasPendingBindings stays true until executeBindings runs and resets the flags to 0.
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
