/*
 * Holds the views of the adjust layout as final public fields, filled once by a subclass
 * constructor that maps and casts them from the view tree.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public abstract class BaseAdjustFeatureBinding extends ViewDataBinding {
  /**
   * Included bottom-layout binding. The constructor registers it as contained, so its rebind
   * requests are forwarded to this binding.
   */
  public final FrameEditorFeatureBottomBaseBinding bottomBinding;

  public final FrameLayout funcContainer;

  public final RelativeLayout sliderPanel;

  /**
   * The four seek bars share one type and arrive as separate arguments, so argument order alone
   * decides which view each field holds.
   */
  public final SeekBar brightnessSeekBar;

  public final SeekBar contrastSeekBar;

  public final SeekBar saturationSeekBar;

  public final SeekBar temperatureSeekBar;

  public final RelativeLayout rootPanel;

  /**
   * localFieldCount is handed straight to ViewDataBinding; the shown subclass passes 1.
   */
  protected BaseAdjustFeatureBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
      FrameEditorFeatureBottomBaseBinding bottomBinding, FrameLayout funcContainer,
      RelativeLayout sliderPanel, SeekBar brightnessSeekBar, SeekBar contrastSeekBar,
      SeekBar saturationSeekBar, SeekBar temperatureSeekBar, RelativeLayout rootPanel) {
    super(bindingComponent, root, localFieldCount);
    this.bottomBinding = bottomBinding;
    setContainedBinding(this.bottomBinding);
    this.funcContainer = funcContainer;
    this.sliderPanel = sliderPanel;
    this.brightnessSeekBar = brightnessSeekBar;
    this.contrastSeekBar = contrastSeekBar;
    this.saturationSeekBar = saturationSeekBar;
    this.temperatureSeekBar = temperatureSeekBar;
    this.rootPanel = rootPanel;
  }
}
