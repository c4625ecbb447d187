/*
 * Holds the editor screen's views as final public fields, including the GestureGLSurfaceView, the
 * loading spinner with its container, and the fragment containers. A subclass supplies every view
 * through the single constructor, and the fields are never reassigned.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvavik.kawaiicam.common.widget.SpinLoadingView;
import com.elvavik.opengl.widget.GestureGLSurfaceView;

public abstract class EditorBaseBinding extends ViewDataBinding {
  public final ImageView btnClose;

  public final ImageView btnSave;

  public final View catchClickView;

  public final FrameLayout flBottomBar;

  public final FrameLayout flLoadingContainer;

  public final GestureGLSurfaceView gestureGLSurfaceView;

  public final RelativeLayout rlBottomBarContainer;

  public final RelativeLayout rlRoot;

  public final SpinLoadingView spinLoadingView;

  public final FrameLayout flSubFragmentContainer;

  public final FrameLayout flSubTabFragmentContainer;

  /**
   * Eleven views follow the local field count, and they must come in exactly this order. The four
   * FrameLayouts, the two ImageViews and the two RelativeLayouts can each be swapped within their
   * own type without a cast error, and catchClickView, which is typed as View, accepts any view at
   * all.
   */
  protected EditorBaseBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      ImageView btnClose, ImageView btnSave, View catchClickView, FrameLayout flBottomBar,
      FrameLayout flLoadingContainer, GestureGLSurfaceView gestureGLSurfaceView,
      RelativeLayout rlBottomBarContainer, RelativeLayout rlRoot, SpinLoadingView spinLoadingView,
      FrameLayout flSubFragmentContainer, FrameLayout flSubTabFragmentContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnClose = btnClose;
    this.btnSave = btnSave;
    this.catchClickView = catchClickView;
    this.flBottomBar = flBottomBar;
    this.flLoadingContainer = flLoadingContainer;
    this.gestureGLSurfaceView = gestureGLSurfaceView;
    this.rlBottomBarContainer = rlBottomBarContainer;
    this.rlRoot = rlRoot;
    this.spinLoadingView = spinLoadingView;
    this.flSubFragmentContainer = flSubFragmentContainer;
    this.flSubTabFragmentContainer = flSubTabFragmentContainer;
  }
}
