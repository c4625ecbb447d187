/*
 * Holds the rotate layout's views as final public fields, set once by a subclass constructor: an
 * included bottom binding, a function container, four LinearLayouts and two RelativeLayouts.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class BaseRotateFeatureBinding extends ViewDataBinding {
    public final FrameEditorFeatureBottomBaseBinding bottomBinding;
    public final FrameLayout funcContainer;
    public final LinearLayout ccwLayout;
    public final LinearLayout cwLayout;
    public final LinearLayout horizontalLayout;
    public final LinearLayout verticalLayout;
    /**
     * The shown subclass maps leftPanel from slot 1, the view holding the include of the bottom
     * layout, and maps rootPanel from slot 0.
     */
    public final RelativeLayout leftPanel;
    public final RelativeLayout rootPanel;

    /**
     * The four LinearLayouts share one type, so their argument order alone decides which view each
     * field holds.
     */
    protected BaseRotateFeatureBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , FrameEditorFeatureBottomBaseBinding bottomBinding, FrameLayout funcContainer
            , LinearLayout ccwLayout, LinearLayout cwLayout, LinearLayout horizontalLayout,
                                       LinearLayout verticalLayout, RelativeLayout leftPanel,
                                       RelativeLayout rootPanel) {
        super(bindingComponent, root, localFieldCount);
        this.bottomBinding = bottomBinding;
        // Registers bottomBinding as contained, so a rebind it requests is forwarded to this
        // binding.
        setContainedBinding(this.bottomBinding);
        this.funcContainer = funcContainer;
        this.ccwLayout = ccwLayout;
        this.cwLayout = cwLayout;
        this.horizontalLayout = horizontalLayout;
        this.verticalLayout = verticalLayout;
        this.leftPanel = leftPanel;
        this.rootPanel = rootPanel;
    }
}
