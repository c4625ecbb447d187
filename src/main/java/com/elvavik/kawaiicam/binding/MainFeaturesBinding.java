/*
 * Maps the main features view tree into twelve slots and casts them into BaseMainFeaturesBinding's
 * fields: the root FrameLayout, a scroll view and ten LinearLayouts found by id. There are no
 * includes, variables or observed fields. Lifecycle calls therefore only set, test or clear a
 * dirty flag under the instance lock.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.elvavik.kawaiicam.R;

public class MainFeaturesBinding extends BaseMainFeaturesBinding {

    private final static ViewDataBinding.IncludedLayouts sIncludes;
    private final static SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Ids fill slots 1 to 11; slot 0, the root, is found by its binding tag.
        sViewsWithIds.put(R.id.mHsvEditorFeature, 1);
        sViewsWithIds.put(R.id.mLlFilter, 2);
        sViewsWithIds.put(R.id.mLlStickers, 3);
        sViewsWithIds.put(R.id.mLlFrames, 4);
        sViewsWithIds.put(R.id.mLlAdjust, 5);
        sViewsWithIds.put(R.id.mLlClarity, 6);
        sViewsWithIds.put(R.id.mLlCut, 7);
        sViewsWithIds.put(R.id.mLlRotate, 8);
        sViewsWithIds.put(R.id.mLlFade, 9);
        sViewsWithIds.put(R.id.mLlHighlight, 10);
        sViewsWithIds.put(R.id.mLlShadow, 11);
    }

    private long mDirtyFlags = -1L;

    public MainFeaturesBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    private MainFeaturesBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base's alphabetical button order, not slot order. adjustButton
        // takes slot 5 (mLlAdjust), filterButton slot 2 and stickersButton slot 3, and the root,
        // slot 0, goes last as funcContainer.
        super(bindingComponent, root, 0
                , (android.widget.HorizontalScrollView) bindings[1]
                , (android.widget.LinearLayout) bindings[5]
                , (android.widget.LinearLayout) bindings[6]
                , (android.widget.LinearLayout) bindings[7]
                , (android.widget.LinearLayout) bindings[9]
                , (android.widget.LinearLayout) bindings[2]
                , (android.widget.LinearLayout) bindings[4]
                , (android.widget.LinearLayout) bindings[10]
                , (android.widget.LinearLayout) bindings[8]
                , (android.widget.LinearLayout) bindings[11]
                , (android.widget.LinearLayout) bindings[3]
                , (android.widget.FrameLayout) bindings[0]
        );
        // The root is the only tag-located view, so only its binding tag is cleared.
        this.funcContainer.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the flag bit for zero local fields. invalidateAll only schedules a pass,
            // which finds nothing to bind.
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
        // Clearing under the lock means an invalidate during this pass leaves the flag set for
        // another pass.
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
