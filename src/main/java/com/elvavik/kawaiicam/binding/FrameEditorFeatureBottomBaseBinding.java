/*
 * Exposes the cancel and OK ImageViews of the bottom bar layout as final fields;
 * FragmentStickerBinding reaches them through its included frameEditorFeatureBottom binding.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;

public abstract class FrameEditorFeatureBottomBaseBinding extends ViewDataBinding {
  public final ImageView btnCancel;

  public final ImageView btnOk;

  protected FrameEditorFeatureBottomBaseBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, ImageView btnCancel, ImageView btnOk) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
  }
}
