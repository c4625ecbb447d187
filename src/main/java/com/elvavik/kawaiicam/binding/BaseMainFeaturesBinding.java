/*
 * Holds the main features layout's views as final public fields, all set once by a subclass
 * constructor: a horizontal scroll view, ten LinearLayouts and a FrameLayout. It has no included
 * layout, so nothing is registered as contained.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public abstract class BaseMainFeaturesBinding extends ViewDataBinding {
    public final HorizontalScrollView editorScroll;
    /**
     * The ten button fields share one type and arrive in alphabetical parameter order, so the
     * subclass must pass each slot in that order. A swapped pair compiles and gives a field the
     * wrong view.
     */
    public final LinearLayout adjustButton;
    public final LinearLayout clarityButton;
    public final LinearLayout cutButton;
    public final LinearLayout fadeButton;
    public final LinearLayout filterButton;
    public final LinearLayout framesButton;
    public final LinearLayout highlightButton;
    public final LinearLayout rotateButton;
    public final LinearLayout shadowButton;
    public final LinearLayout stickersButton;
    /**
     * funcContainer is the last field here, yet the shown subclass maps it from slot 0, the root.
     */
    public final FrameLayout funcContainer;

    /**
     * localFieldCount goes to ViewDataBinding unchanged; the shown subclass passes 0.
     */
    protected BaseMainFeaturesBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                      HorizontalScrollView editorScroll, LinearLayout adjustButton,
                                      LinearLayout clarityButton, LinearLayout cutButton,
                                      LinearLayout fadeButton, LinearLayout filterButton,
                                      LinearLayout framesButton, LinearLayout highlightButton,
                                      LinearLayout rotateButton, LinearLayout shadowButton,
                                      LinearLayout stickersButton, FrameLayout funcContainer) {
        super(bindingComponent, root, localFieldCount);
        this.editorScroll = editorScroll;
        this.adjustButton = adjustButton;
        this.clarityButton = clarityButton;
        this.cutButton = cutButton;
        this.fadeButton = fadeButton;
        this.filterButton = filterButton;
        this.framesButton = framesButton;
        this.highlightButton = highlightButton;
        this.rotateButton = rotateButton;
        this.shadowButton = shadowButton;
        this.stickersButton = stickersButton;
        this.funcContainer = funcContainer;
    }
}
