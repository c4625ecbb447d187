/*
 * Binds the album screen's layout. The constructor has mapBindings collect the root and seven
 * id-tagged views into an eight-slot array, then passes slots 1 to 7 into AlbumBaseBinding's
 * public fields and keeps slot 0 as the private root. The layout has no variables, so the only
 * state is a dirty flag: invalidateAll sets it, requestRebind schedules a rebind and
 * executeBindings clears it.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavik.kawaiicam.R;

public class ActivityAlbumBinding extends AlbumBaseBinding {
  private static final ViewDataBinding.IncludedLayouts INCLUDES;
  static {
      INCLUDES = null;
  }
  private static final SparseIntArray VIEW_ID_MAP;
  static {
      VIEW_ID_MAP = new SparseIntArray();
      // Each value is a slot in the array that mapBindings returns; slot 0 is the root, so the
      // size passed below is 7 + 1 = 8.
      VIEW_ID_MAP.put(R.id.mRlTop, 1);
      VIEW_ID_MAP.put(R.id.mIvBack, 2);
      VIEW_ID_MAP.put(R.id.mTvDirectoryName, 3);
      VIEW_ID_MAP.put(R.id.mIvSelect, 4);
      VIEW_ID_MAP.put(R.id.mRvPicList, 5);
      VIEW_ID_MAP.put(R.id.mRlDir, 6);
      VIEW_ID_MAP.put(R.id.mRvDirList, 7);
  }
  private long mDirtyFlags = -1L;
  private final RelativeLayout rlRoot;

  public ActivityAlbumBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, INCLUDES, VIEW_ID_MAP));
  }
  private ActivityAlbumBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The arguments must follow AlbumBaseBinding's parameter order, not slot order. rlDir gets
    // slot 6 and rlTop gets slot 1, and both are RelativeLayouts, so swapping them would compile
    // and run without any cast error.
    super(bindingComponent, root, 0
        , (ImageView) bindings[2]
        , (ImageView) bindings[4]
        , (RelativeLayout) bindings[6]
        , (RelativeLayout) bindings[1]
        , (RecyclerView) bindings[7]
        , (RecyclerView) bindings[5]
        , (TextView) bindings[3]
        );
    this.rlRoot = (RelativeLayout) bindings[0];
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
