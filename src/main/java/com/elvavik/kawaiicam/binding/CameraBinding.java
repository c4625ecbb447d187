/*
 * Maps the camera screen's view tree into twenty slots and hands them, cast to their widget types,
 * to FragmentCameraBaseBinding. Nineteen views are found by id through the static table, and the
 * root is found by its binding tag. There are no includes and no variables. The only state is a
 * dirty flag under the instance lock, which a binding pass just reads and clears.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.elvavik.kawaiicam.R;

public class CameraBinding extends FragmentCameraBaseBinding {

    /**
     * Null because the layout includes no other layouts, so no slot holds a nested binding.
     */
    private final static ViewDataBinding.IncludedLayouts sIncludes = null;
    private final static SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Ids map to slots 1 through 19. Slot 0 is left for the root, which mapBindings finds by
        // its tag.
        sViewsWithIds.put(R.id.mCplPreviewLayout, 1);
        sViewsWithIds.put(R.id.mSfvFocusView, 2);
        sViewsWithIds.put(R.id.mTopBar, 3);
        sViewsWithIds.put(R.id.mBtnRatio, 4);
        sViewsWithIds.put(R.id.mBtnFlash, 5);
        sViewsWithIds.put(R.id.mBtnSwitch, 6);
        sViewsWithIds.put(R.id.mFlBottomFragmentContainer, 7);
        sViewsWithIds.put(R.id.mFlBottomFragment, 8);
        sViewsWithIds.put(R.id.mBottomBarContainer, 9);
        sViewsWithIds.put(R.id.mBottomBar, 10);
        sViewsWithIds.put(R.id.mBottomBarLeft, 11);
        sViewsWithIds.put(R.id.mBtnAlbum, 12);
        sViewsWithIds.put(R.id.mBottomBarMiddle, 13);
        sViewsWithIds.put(R.id.mBtnTakePicture, 14);
        sViewsWithIds.put(R.id.mBottomBarRight, 15);
        sViewsWithIds.put(R.id.mBtnFilter, 16);
        sViewsWithIds.put(R.id.mSbBeautyAlpha, 17);
        sViewsWithIds.put(R.id.mFlLoadingContainer, 18);
        sViewsWithIds.put(R.id.mSpinLoadingView, 19);
    }

    private long mDirtyFlags = -1L;

    public CameraBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 20 is slot 0 plus the nineteen id slots in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }

    private CameraBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the super constructor's order, not slot order: slot 10 comes first, and
        // the root, slot 0, is twelfth. Adding a view therefore means editing the table, the slot
        // count and this list together.
        super(bindingComponent, root, 0
                , (android.widget.LinearLayout) bindings[10]
                , (android.widget.FrameLayout) bindings[9]
                , (android.widget.RelativeLayout) bindings[11]
                , (android.widget.RelativeLayout) bindings[13]
                , (android.widget.RelativeLayout) bindings[15]
                , (android.widget.ImageView) bindings[12]
                , (android.widget.ImageView) bindings[16]
                , (com.elvavik.kawaiicam.camera.widget.FlashButton) bindings[5]
                , (com.elvavik.kawaiicam.camera.widget.AspectRatioButton) bindings[4]
                , (android.widget.ImageView) bindings[6]
                , (android.widget.ImageView) bindings[14]
                , (android.support.constraint.ConstraintLayout) bindings[0]
                , (com.elvavik.camera.widget.CameraPreviewLayout) bindings[1]
                , (android.widget.FrameLayout) bindings[8]
                , (android.widget.FrameLayout) bindings[7]
                , (android.widget.FrameLayout) bindings[18]
                , (android.support.v7.widget.AppCompatSeekBar) bindings[17]
                , (com.elvavik.kawaiicam.camera.widget.SimpleFocusView) bindings[2]
                , (com.elvavik.kawaiicam.common.widget.SpinLoadingView) bindings[19]
                , (android.widget.FrameLayout) bindings[3]
        );
        // Only the root carried a binding tag, so it is the only view cleared.
        this.constraintLayout.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the bit just above zero local fields. Any nonzero value keeps
            // hasPendingBindings true until the next pass.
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
        long dirtyFlags = 0;
        // Reads and clears the flag under the same lock as invalidateAll, so an invalidate during
        // the pass sets it again; there is nothing else to apply.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    /**
     * Returning false tells the caller that no id is taken.
     */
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
