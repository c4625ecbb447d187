/*
 * Holds the views of the editor features layout as final public fields: an included bottom
 * binding, two FrameLayouts, a horizontal scroll view, nine LinearLayouts and two RelativeLayouts.
 * A subclass constructor supplies them once after mapping and casting the view tree. This
 * constructor registers the included binding as contained, so its rebind requests reach this
 * binding.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class BaseEditorFeaturesBinding extends ViewDataBinding {
    public final FrameEditorFeatureBottomBaseBinding bottomBinding;
    public final FrameLayout cutViewParent;
    public final FrameLayout funcContainer;
    public final HorizontalScrollView editorScroll;
    /**
     * The eight ratio layouts and freeLayout share one type. A swapped argument therefore compiles
     * and runs, but puts the wrong view in a field.
     */
    public final LinearLayout ratio11Layout;
    public final LinearLayout ratio169Layout;
    public final LinearLayout ratio1911Layout;
    public final LinearLayout ratio3111Layout;
    public final LinearLayout ratio32Layout;
    public final LinearLayout ratio43Layout;
    public final LinearLayout ratio45Layout;
    public final LinearLayout ratio67Layout;
    public final LinearLayout freeLayout;
    /**
     * topPanel and bottomPanel are the two views on which the shown subclass clears binding tags;
     * bottomPanel is the root.
     */
    public final RelativeLayout topPanel;
    public final RelativeLayout bottomPanel;

    /**
     * Parameters follow field order, not the slot order the subclass maps; the shown subclass
     * passes 1 as localFieldCount.
     */
    protected BaseEditorFeaturesBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , FrameEditorFeatureBottomBaseBinding bottomBinding, FrameLayout cutViewParent
            , FrameLayout funcContainer, HorizontalScrollView editorScroll,
                                        LinearLayout ratio11Layout, LinearLayout ratio169Layout,
                                        LinearLayout ratio1911Layout, LinearLayout ratio3111Layout,
                                        LinearLayout ratio32Layout, LinearLayout ratio43Layout,
                                        LinearLayout ratio45Layout, LinearLayout ratio67Layout,
                                        LinearLayout freeLayout, RelativeLayout topPanel,
                                        RelativeLayout bottomPanel) {
        super(bindingComponent, root, localFieldCount);
        this.bottomBinding = bottomBinding;
        setContainedBinding(this.bottomBinding);
        this.cutViewParent = cutViewParent;
        this.funcContainer = funcContainer;
        this.editorScroll = editorScroll;
        this.ratio11Layout = ratio11Layout;
        this.ratio169Layout = ratio169Layout;
        this.ratio1911Layout = ratio1911Layout;
        this.ratio3111Layout = ratio3111Layout;
        this.ratio32Layout = ratio32Layout;
        this.ratio43Layout = ratio43Layout;
        this.ratio45Layout = ratio45Layout;
        this.ratio67Layout = ratio67Layout;
        this.freeLayout = freeLayout;
        this.topPanel = topPanel;
        this.bottomPanel = bottomPanel;
    }
}
