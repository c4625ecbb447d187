package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvavik.camera.widget.CameraPreviewLayout;
import com.elvavik.kawaiicam.camera.widget.AspectRatioButton;
import com.elvavik.kawaiicam.camera.widget.FlashButton;
import com.elvavik.kawaiicam.camera.widget.SimpleFocusView;
import com.elvavik.kawaiicam.common.widget.SpinLoadingView;

/**
 * Camera fragment views: top and bottom bars, preview layout, focus view, zoom seek bar, flash and
 * aspect ratio buttons, and a loading spinner with its container. Fields are final and set only in
 * the constructor.
 */
public abstract class FragmentCameraBaseBinding extends ViewDataBinding {
  public final LinearLayout llContainer;

  public final FrameLayout flContainer;

  public final RelativeLayout rlContainer;

  public final RelativeLayout rlTop;

  public final RelativeLayout rlBottom;

  public final ImageView ivSwitchCamera;

  public final ImageView ivGallery;

  public final FlashButton btnFlash;

  public final AspectRatioButton btnAspectRatio;

  public final ImageView ivTimer;

  public final ImageView ivSettings;

  public final ConstraintLayout constraintLayout;

  public final CameraPreviewLayout previewLayout;

  public final FrameLayout flFocusContainer;

  public final FrameLayout flBottomContainer;

  public final FrameLayout flSubFragmentContainer;

  public final AppCompatSeekBar seekBarZoom;

  public final SimpleFocusView focusView;

  public final SpinLoadingView spinLoadingView;

  public final FrameLayout flLoadingContainer;

  /**
   * The parameter order is the contract with a subclass, which must pass views in exactly this
   * order. Same-typed neighbours such as rlContainer, rlTop and rlBottom, or the three
   * FrameLayouts near the end, can be swapped without any cast error.
   */
  protected FragmentCameraBaseBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, LinearLayout llContainer, FrameLayout flContainer,
      RelativeLayout rlContainer, RelativeLayout rlTop, RelativeLayout rlBottom,
      ImageView ivSwitchCamera, ImageView ivGallery, FlashButton btnFlash,
      AspectRatioButton btnAspectRatio, ImageView ivTimer, ImageView ivSettings,
      ConstraintLayout constraintLayout, CameraPreviewLayout previewLayout,
      FrameLayout flFocusContainer, FrameLayout flBottomContainer,
      FrameLayout flSubFragmentContainer, AppCompatSeekBar seekBarZoom, SimpleFocusView focusView,
      SpinLoadingView spinLoadingView, FrameLayout flLoadingContainer) {
    // _localFieldCount sizes the observable field tracking in ViewDataBinding.
    super(_bindingComponent, _root, _localFieldCount);
    this.llContainer = llContainer;
    this.flContainer = flContainer;
    this.rlContainer = rlContainer;
    this.rlTop = rlTop;
    this.rlBottom = rlBottom;
    this.ivSwitchCamera = ivSwitchCamera;
    this.ivGallery = ivGallery;
    this.btnFlash = btnFlash;
    this.btnAspectRatio = btnAspectRatio;
    this.ivTimer = ivTimer;
    this.ivSettings = ivSettings;
    this.constraintLayout = constraintLayout;
    this.previewLayout = previewLayout;
    this.flFocusContainer = flFocusContainer;
    this.flBottomContainer = flBottomContainer;
    this.flSubFragmentContainer = flSubFragmentContainer;
    this.seekBarZoom = seekBarZoom;
    this.focusView = focusView;
    this.spinLoadingView = spinLoadingView;
    this.flLoadingContainer = flLoadingContainer;
  }
}
