/*
 * Holds the sticker screen's views, along with the included bottom bar binding, as final public
 * fields that the subclass constructor sets once.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvavik.kawaiicam.common.widget.SpinLoadingView;

public abstract class StickerBaseBinding extends ViewDataBinding {
  public final FrameEditorFeatureBottomBaseBinding frameEditorFeatureBottom;

  public final FrameLayout flFuncContainer;

  public final FrameLayout flLoadingContainer;

  public final RelativeLayout rlContainer;

  public final RecyclerView rvPuzzle;

  public final SpinLoadingView spinLoadingView;

  public final LinearLayout stickerLinearLayout;

  public final RelativeLayout rlRoot;

  /**
   * rlContainer and rlRoot are both RelativeLayouts, and flFuncContainer and flLoadingContainer
   * are both FrameLayouts, so the caller must keep this parameter order or the wrong views will
   * bind without any error.
   */
  protected StickerBaseBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, FrameEditorFeatureBottomBaseBinding frameEditorFeatureBottom,
      FrameLayout flFuncContainer, FrameLayout flLoadingContainer, RelativeLayout rlContainer,
      RecyclerView rvPuzzle, SpinLoadingView spinLoadingView, LinearLayout stickerLinearLayout,
      RelativeLayout rlRoot) {
    super(_bindingComponent, _root, _localFieldCount);
    this.frameEditorFeatureBottom = frameEditorFeatureBottom;
    // This call comes right after the field is assigned, so ViewDataBinding registers the included
    // binding rather than null; it links that child binding to this one.
    setContainedBinding(this.frameEditorFeatureBottom);
    this.flFuncContainer = flFuncContainer;
    this.flLoadingContainer = flLoadingContainer;
    this.rlContainer = rlContainer;
    this.rvPuzzle = rvPuzzle;
    this.spinLoadingView = spinLoadingView;
    this.stickerLinearLayout = stickerLinearLayout;
    this.rlRoot = rlRoot;
  }
}
