/*
 * Exposes the root RelativeLayout and one FrameLayout container as final fields that the subclass
 * constructor sets once; a subclass may read rlRoot as soon as super returns.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public abstract class CameraBaseBinding extends ViewDataBinding {
  public final RelativeLayout rlRoot;

  public final FrameLayout flCameraContainer;

  protected CameraBaseBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, RelativeLayout rlRoot, FrameLayout flCameraContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rlRoot = rlRoot;
    this.flCameraContainer = flCameraContainer;
  }
}
