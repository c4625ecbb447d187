/*
 * Turns an inflated layout's root view into the matching binding object. getDataBinder looks the
 * layout resource id up in LAYOUT_ID_MAP to get a case index, then checks that the root view's tag
 * is that layout's tag string before it constructs the binding. getLayoutId runs the other way,
 * from a tag string to a resource id through TAG_LAYOUT_IDS. The two maps and the switch must list
 * the same fifteen layouts with matching indexes and tags, so adding a layout means changing all
 * three. Both maps are filled once in static blocks and are only read afterwards.
 */
package com.elvavik.kawaiicam;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import java.util.HashMap;

import com.elvavik.kawaiicam.binding.ActivityAlbumBinding;
import com.elvavik.kawaiicam.binding.ActivityCameraBinding;
import com.elvavik.kawaiicam.binding.ActivityEditorBinding;
import com.elvavik.kawaiicam.binding.ActivityStartingBinding;
import com.elvavik.kawaiicam.binding.AdjustFeatureBinding;
import com.elvavik.kawaiicam.binding.CameraBinding;
import com.elvavik.kawaiicam.binding.EditorFeaturesBinding;
import com.elvavik.kawaiicam.binding.FeatureAlphaBinding;
import com.elvavik.kawaiicam.binding.FilterFeatureBinding;
import com.elvavik.kawaiicam.binding.FilterListBinding;
import com.elvavik.kawaiicam.binding.FragmentStickerBinding;
import com.elvavik.kawaiicam.binding.FrameEditorBinding;
import com.elvavik.kawaiicam.binding.FrameEditorFeatureBottomBinding;
import com.elvavik.kawaiicam.binding.MainFeaturesBinding;
import com.elvavik.kawaiicam.binding.RotateFeatureBinding;

/**
 * The mapper keeps no instance state: both lookups read static tables, so one instance can serve
 * any caller.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  // layout resource id -> index used by the switch below
  private static final SparseIntArray LAYOUT_ID_MAP = new SparseIntArray(15);
  static {
      // Index 0 is never used, because SparseIntArray.get returns 0 for an absent key and
      // getDataBinder treats 0 as an unknown layout.
      LAYOUT_ID_MAP.put(R.layout.fragment_editor_feature_cut, 1);
      LAYOUT_ID_MAP.put(R.layout.fragment_editor_filter, 2);
      LAYOUT_ID_MAP.put(R.layout.fragment_sticker, 3);
      LAYOUT_ID_MAP.put(R.layout.fragment_filter, 4);
      LAYOUT_ID_MAP.put(R.layout.activity_camera, 5);
      LAYOUT_ID_MAP.put(R.layout.frame_editor_feature_bottom, 6);
      LAYOUT_ID_MAP.put(R.layout.fragment_editor_feature_adjust, 7);
      LAYOUT_ID_MAP.put(R.layout.activity_editor, 8);
      LAYOUT_ID_MAP.put(R.layout.fragment_editor_feature_rotate, 9);
      LAYOUT_ID_MAP.put(R.layout.activity_starting, 10);
      LAYOUT_ID_MAP.put(R.layout.activity_album, 11);
      LAYOUT_ID_MAP.put(R.layout.fragment_frame, 12);
      LAYOUT_ID_MAP.put(R.layout.fragment_editor_feature_seekbar, 13);
      LAYOUT_ID_MAP.put(R.layout.fragment_camera, 14);
      LAYOUT_ID_MAP.put(R.layout.fragment_editor_sub_tab, 15);
  }
  // root tag -> layout resource id, for binding a view that was inflated without the mapper
  private static final HashMap<String, Integer> TAG_LAYOUT_IDS = new HashMap<>();
  static {
      // Each key ends in _0 and is the exact string that the switch in getDataBinder compares
      // against the root view's tag.
      TAG_LAYOUT_IDS.put("layout/fragment_editor_feature_cut_0", R.layout.fragment_editor_feature_cut);
      TAG_LAYOUT_IDS.put("layout/fragment_editor_filter_0", R.layout.fragment_editor_filter);
      TAG_LAYOUT_IDS.put("layout/fragment_sticker_0", R.layout.fragment_sticker);
      TAG_LAYOUT_IDS.put("layout/fragment_filter_0", R.layout.fragment_filter);
      TAG_LAYOUT_IDS.put("layout/activity_camera_0", R.layout.activity_camera);
      TAG_LAYOUT_IDS.put("layout/frame_editor_feature_bottom_0", R.layout.frame_editor_feature_bottom);
      TAG_LAYOUT_IDS.put("layout/fragment_editor_feature_adjust_0", R.layout.fragment_editor_feature_adjust);
      TAG_LAYOUT_IDS.put("layout/activity_editor_0", R.layout.activity_editor);
      TAG_LAYOUT_IDS.put("layout/fragment_editor_feature_rotate_0", R.layout.fragment_editor_feature_rotate);
      TAG_LAYOUT_IDS.put("layout/activity_starting_0", R.layout.activity_starting);
      TAG_LAYOUT_IDS.put("layout/activity_album_0", R.layout.activity_album);
      TAG_LAYOUT_IDS.put("layout/fragment_frame_0", R.layout.fragment_frame);
      TAG_LAYOUT_IDS.put("layout/fragment_editor_feature_seekbar_0", R.layout.fragment_editor_feature_seekbar);
      TAG_LAYOUT_IDS.put("layout/fragment_camera_0", R.layout.fragment_camera);
      TAG_LAYOUT_IDS.put("layout/fragment_editor_sub_tab_0", R.layout.fragment_editor_sub_tab);
  }
  /**
   * Throws RuntimeException if a known layout's root view has no tag, and IllegalArgumentException
   * if the tag names another layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    // An id that is not in the map yields 0, so the method skips to return null without touching
    // the view; for example R.layout.fragment_sticker yields 3, which reaches the case that builds
    // FragmentStickerBinding.
    int id = LAYOUT_ID_MAP.get(layoutId);
    if(id > 0) {
        final Object tag = view.getTag();
        // A known layout whose root view has no tag counts as an error, not as an unknown layout,
        // so the method throws instead of returning null.
        if(tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // The binding class is chosen by index, not by layout name: fragment_editor_feature_cut
        // builds EditorFeaturesBinding, fragment_frame builds FrameEditorBinding and
        // fragment_editor_sub_tab builds MainFeaturesBinding.
        switch(id) {
          case  1: {
            // equals is called on the literal, so a tag of another type, such as an Integer, fails
            // the check and reaches the throw instead of raising ClassCastException.
            if ("layout/fragment_editor_feature_cut_0".equals(tag)) {
              return new EditorFeaturesBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_editor_feature_cut is invalid. Received: " + tag);
          }
          case  2: {
            if ("layout/fragment_editor_filter_0".equals(tag)) {
              return new FilterFeatureBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_editor_filter is invalid. Received: " + tag);
          }
          case  3: {
            if ("layout/fragment_sticker_0".equals(tag)) {
              return new FragmentStickerBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_sticker is invalid. Received: " + tag);
          }
          case  4: {
            if ("layout/fragment_filter_0".equals(tag)) {
              return new FilterListBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_filter is invalid. Received: " + tag);
          }
          case  5: {
            if ("layout/activity_camera_0".equals(tag)) {
              return new ActivityCameraBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_camera is invalid. Received: " + tag);
          }
          case  6: {
            if ("layout/frame_editor_feature_bottom_0".equals(tag)) {
              return new FrameEditorFeatureBottomBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for frame_editor_feature_bottom is invalid. Received: " + tag);
          }
          case  7: {
            if ("layout/fragment_editor_feature_adjust_0".equals(tag)) {
              return new AdjustFeatureBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_editor_feature_adjust is invalid. Received: " + tag);
          }
          case  8: {
            if ("layout/activity_editor_0".equals(tag)) {
              return new ActivityEditorBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_editor is invalid. Received: " + tag);
          }
          case  9: {
            if ("layout/fragment_editor_feature_rotate_0".equals(tag)) {
              return new RotateFeatureBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_editor_feature_rotate is invalid. Received: " + tag);
          }
          case  10: {
            if ("layout/activity_starting_0".equals(tag)) {
              return new ActivityStartingBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_starting is invalid. Received: " + tag);
          }
          case  11: {
            if ("layout/activity_album_0".equals(tag)) {
              return new ActivityAlbumBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_album is invalid. Received: " + tag);
          }
          case  12: {
            if ("layout/fragment_frame_0".equals(tag)) {
              return new FrameEditorBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_frame is invalid. Received: " + tag);
          }
          case  13: {
            if ("layout/fragment_editor_feature_seekbar_0".equals(tag)) {
              return new FeatureAlphaBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_editor_feature_seekbar is invalid. Received: " + tag);
          }
          case  14: {
            if ("layout/fragment_camera_0".equals(tag)) {
              return new CameraBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_camera is invalid. Received: " + tag);
          }
          case  15: {
            if ("layout/fragment_editor_sub_tab_0".equals(tag)) {
              return new MainFeaturesBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_editor_sub_tab is invalid. Received: " + tag);
          }
        }
    }
    // Only an unknown layout id gets here, because each of the fifteen cases either returns or
    // throws.
    return null;
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view,
      int layoutId) {
    // Guards the view[0] access below: a null or empty array returns null before any map lookup.
    if(view == null || view.length == 0) {
        return null;
    }
    int id = LAYOUT_ID_MAP.get(layoutId);
    // For a known layout, only the first view's tag is checked and a missing tag throws; the
    // method builds no binding here, so every path that does not throw returns null.
    if(id > 0) {
        final Object tag = view[0].getTag();
        if(tag == null) {
            throw new RuntimeException("view must have a tag");
        }
    }
    return null;
  }
  @Override
  public int getLayoutId(String tag) {
    // A null tag short-circuits before HashMap.get, and a tag that is not in the map also gives
    // null; both become 0. For example, "layout/activity_album_0" gives R.layout.activity_album,
    // while an unlisted tag gives 0.
    Integer layoutId = tag == null ? null : TAG_LAYOUT_IDS.get(tag);
    return layoutId == null ? 0 : layoutId;
  }
  @Override
  public String convertBrIdToString(int id) {
    // No layout declares variables, so the only BR id is 0, "_all".
    return id == 0 ? "_all" : null;
  }
}
