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
 * Camera fragment views: top and bottom bars, preview layout, focus view, filter strength seek bar,
 * flash and aspect ratio buttons, and a loading spinner with its container. Fields are final and set only in
 * the constructor.
 */
public abstract class FragmentCameraBaseBinding extends ViewDataBinding {
  public final LinearLayout llBottomBar;

  public final FrameLayout flBottomBarContainer;

  public final RelativeLayout rlBottomBarLeft;

  public final RelativeLayout rlBottomBarMiddle;

  public final RelativeLayout rlBottomBarRight;

  public final ImageView btnAlbum;

  public final ImageView btnFilter;

  public final FlashButton btnFlash;

  public final AspectRatioButton btnAspectRatio;

  public final ImageView btnSwitchCamera;

  public final ImageView btnTakePicture;

  public final ConstraintLayout constraintLayout;

  public final CameraPreviewLayout previewLayout;

  public final FrameLayout flBottomFragment;

  public final FrameLayout flBottomFragmentContainer;

  public final FrameLayout flLoadingContainer;

  public final AppCompatSeekBar seekBarFilterStrength;

  public final SimpleFocusView focusView;

  public final SpinLoadingView spinLoadingView;

  public final FrameLayout flTopBar;

  /**
   * The parameter order is the contract with a subclass, which must pass views in exactly this
   * order. Same-typed neighbours such as rlBottomBarLeft, rlBottomBarMiddle and
   * rlBottomBarRight, or the three FrameLayouts near the end, can be swapped without any cast
   * error.
   */
  protected FragmentCameraBaseBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, LinearLayout llBottomBar, FrameLayout flBottomBarContainer,
      RelativeLayout rlBottomBarLeft, RelativeLayout rlBottomBarMiddle, RelativeLayout rlBottomBarRight,
      ImageView btnAlbum, ImageView btnFilter, FlashButton btnFlash,
      AspectRatioButton btnAspectRatio, ImageView btnSwitchCamera, ImageView btnTakePicture,
      ConstraintLayout constraintLayout, CameraPreviewLayout previewLayout,
      FrameLayout flBottomFragment, FrameLayout flBottomFragmentContainer,
      FrameLayout flLoadingContainer, AppCompatSeekBar seekBarFilterStrength, SimpleFocusView focusView,
      SpinLoadingView spinLoadingView, FrameLayout flTopBar) {
    // _localFieldCount sizes the observable field tracking in ViewDataBinding.
    super(_bindingComponent, _root, _localFieldCount);
    this.llBottomBar = llBottomBar;
    this.flBottomBarContainer = flBottomBarContainer;
    this.rlBottomBarLeft = rlBottomBarLeft;
    this.rlBottomBarMiddle = rlBottomBarMiddle;
    this.rlBottomBarRight = rlBottomBarRight;
    this.btnAlbum = btnAlbum;
    this.btnFilter = btnFilter;
    this.btnFlash = btnFlash;
    this.btnAspectRatio = btnAspectRatio;
    this.btnSwitchCamera = btnSwitchCamera;
    this.btnTakePicture = btnTakePicture;
    this.constraintLayout = constraintLayout;
    this.previewLayout = previewLayout;
    this.flBottomFragment = flBottomFragment;
    this.flBottomFragmentContainer = flBottomFragmentContainer;
    this.flLoadingContainer = flLoadingContainer;
    this.seekBarFilterStrength = seekBarFilterStrength;
    this.focusView = focusView;
    this.spinLoadingView = spinLoadingView;
    this.flTopBar = flTopBar;
  }
}
