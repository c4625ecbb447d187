/*
 * Maps a Filter description to a BaseFilter: a PassthroughFilter when the filter is null or has no
 * material, otherwise an ImageFilter that reads its asset from the filter folder at the filter's
 * strength.
 */
package com.elvavik.camera.filter.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elvavik.camera.filter.BaseFilter;
import com.elvavik.camera.filter.ImageFilter;
import com.elvavik.camera.filter.PassthroughFilter;
import com.elvavik.camera.filter.data.Filter;

public class FilterFactory {

  public static BaseFilter createFilter(Context context, Filter filter) {
    if (filter == null || TextUtils.isEmpty(filter.getMaterial())) {
      return new PassthroughFilter(context);
    } else {
      ImageFilter imageFilter = new ImageFilter(context);
      // For example, material "warm.png" becomes asset path "filter/warm.png".
      imageFilter.setAssetPath("filter/" + filter.getMaterial());
      imageFilter.setIntensity(filter.getStrength());
      return imageFilter;
    }
  }

}
