/*
 * Holds the filter feature layout's views as final public fields, set once by a subclass
 * constructor; among them are an included bottom binding, a RecyclerView list and a strength seek
 * bar.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public abstract class BaseFilterFeatureBinding extends ViewDataBinding {
    public final FrameEditorFeatureBottomBaseBinding bottomBinding;
    public final FrameLayout funcContainer;
    public final RelativeLayout sliderPanel;
    public final RecyclerView filterList;
    public final SeekBar filterStrengthSeekBar;
    public final RelativeLayout rootPanel;

    /**
     * localFieldCount goes straight to ViewDataBinding; the shown subclass passes 1.
     */
    protected BaseFilterFeatureBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , FrameEditorFeatureBottomBaseBinding bottomBinding, FrameLayout funcContainer,
                                       RelativeLayout sliderPanel, RecyclerView filterList,
                                       SeekBar filterStrengthSeekBar, RelativeLayout rootPanel) {
        super(bindingComponent, root, localFieldCount);
        this.bottomBinding = bottomBinding;
        // Marks bottomBinding as contained, so a rebind it requests is forwarded to this binding.
        setContainedBinding(this.bottomBinding);
        this.funcContainer = funcContainer;
        this.sliderPanel = sliderPanel;
        this.filterList = filterList;
        this.filterStrengthSeekBar = filterStrengthSeekBar;
        this.rootPanel = rootPanel;
    }
}
