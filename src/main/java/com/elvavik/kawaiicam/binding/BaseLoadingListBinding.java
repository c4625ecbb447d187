/*
 * Holds the views of a list layout that also contains a SpinLoadingView, as final public fields
 * set once by a subclass constructor. The fields are an included bottom binding, function and
 * loading containers, a RecyclerView and two RelativeLayouts. The constructor registers the
 * included binding as contained, so its rebind requests are forwarded here.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elvavik.kawaiicam.common.widget.SpinLoadingView;

public abstract class BaseLoadingListBinding extends ViewDataBinding {
    public final FrameEditorFeatureBottomBaseBinding bottomBinding;
    public final FrameLayout funcContainer;
    /**
     * loadingContainer and funcContainer share the FrameLayout type, and rootPanel and bottomPanel
     * are both RelativeLayouts, so argument order alone decides which view each field gets.
     */
    public final FrameLayout loadingContainer;
    public final RelativeLayout rootPanel;
    public final RecyclerView frameList;
    public final SpinLoadingView loadingView;
    public final RelativeLayout bottomPanel;

    protected BaseLoadingListBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , FrameEditorFeatureBottomBaseBinding bottomBinding, FrameLayout funcContainer,
                                     FrameLayout loadingContainer, RelativeLayout rootPanel,
                                     RecyclerView frameList, SpinLoadingView loadingView,
                                     RelativeLayout bottomPanel) {
        super(bindingComponent, root, localFieldCount);
        this.bottomBinding = bottomBinding;
        setContainedBinding(this.bottomBinding);
        this.funcContainer = funcContainer;
        this.loadingContainer = loadingContainer;
        this.rootPanel = rootPanel;
        this.frameList = frameList;
        this.loadingView = loadingView;
        this.bottomPanel = bottomPanel;
    }
}
