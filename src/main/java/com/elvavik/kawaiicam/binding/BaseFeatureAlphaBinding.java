/*
 * Holds the views of a single-slider layout as final public fields, set once by a subclass
 * constructor: an included bottom binding, a function container, a slider panel, a seek bar, a
 * root panel and a TextView.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class BaseFeatureAlphaBinding extends ViewDataBinding {
    public final FrameEditorFeatureBottomBaseBinding bottomBinding;
    public final FrameLayout funcContainer;
    public final RelativeLayout sliderPanel;
    public final SeekBar alphaSeekBar;
    public final RelativeLayout rootPanel;
    public final TextView featureName;

    /**
     * featureName comes last in the parameter list, although the shown subclass maps it from slot
     * 4, before alphaSeekBar's slot 5.
     */
    protected BaseFeatureAlphaBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , FrameEditorFeatureBottomBaseBinding bottomBinding, FrameLayout funcContainer,
                                      RelativeLayout sliderPanel, SeekBar alphaSeekBar,
                                      RelativeLayout rootPanel, TextView featureName) {
        super(bindingComponent, root, localFieldCount);
        this.bottomBinding = bottomBinding;
        // Registers the included binding as contained, so its rebind requests are forwarded here.
        setContainedBinding(this.bottomBinding);
        this.funcContainer = funcContainer;
        this.sliderPanel = sliderPanel;
        this.alphaSeekBar = alphaSeekBar;
        this.rootPanel = rootPanel;
        this.featureName = featureName;
    }
}
