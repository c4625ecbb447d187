/*
 * Base for the starting screen binding; it exposes no views and only passes the component, the
 * root and the local field count on to ViewDataBinding.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

public abstract class StartingBaseBinding extends ViewDataBinding {
  protected StartingBaseBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
