/*
 * Holds the album screen's views as final public fields that a subclass constructor sets once;
 * ViewDataBinding receives the component, the root and the local field count.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class AlbumBaseBinding extends ViewDataBinding {
  public final ImageView ivBack;

  public final ImageView ivSelect;

  public final RelativeLayout rlDir;

  public final RelativeLayout rlTop;

  public final RecyclerView rvDirList;

  public final RecyclerView rvPicList;

  public final TextView tvDirectoryName;

  /**
   * The parameters are in alphabetical order of field name, and a subclass must pass the views in
   * that order. rlDir and rlTop share a type, as do rvDirList and rvPicList, so a swap would not
   * be caught.
   */
  protected AlbumBaseBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, ImageView ivBack, ImageView ivSelect, RelativeLayout rlDir,
      RelativeLayout rlTop, RecyclerView rvDirList, RecyclerView rvPicList, TextView tvDirectoryName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivBack = ivBack;
    this.ivSelect = ivSelect;
    this.rlDir = rlDir;
    this.rlTop = rlTop;
    this.rvDirList = rvDirList;
    this.rvPicList = rvPicList;
    this.tvDirectoryName = tvDirectoryName;
  }
}
