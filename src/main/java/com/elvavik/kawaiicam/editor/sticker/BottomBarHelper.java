/*
 * Works out how much of the root view's height is left below a 3:4 area spanning the full width,
 * never less than a dimension resource.
 */
package com.elvavik.kawaiicam.editor.sticker;

import android.view.View;

import com.elvavik.kawaiicam.R;

public class BottomBarHelper {
    /**
     *其占用的高度为：viewHeight - (4 * width / 3)，但是不得低于最小高度。
     */
    public static int computeBottomBarHeight(View rootView) {
        int minHeight = (int) rootView.getContext().getResources()
                .getDimension(R.dimen.editor_bottom_bar_min_height);
        // Example: a 1080x1920 root gives 1920 - 4*1080/3 = 480; a taller result of the minimum
        // replaces it.
        int height = (int) (rootView.getHeight() - (4f * rootView.getWidth() / 3));
        if (height < minHeight) {
            height = minHeight;
        }
        return height;
    }
}
