/*
 * A plain FrameLayout subclass that adds no behaviour; the one-argument constructor passes null
 * attributes to the other.
 */
package com.elvavik.kawaiicam.editor.crop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OverlayLayout extends FrameLayout {
    public OverlayLayout(Context context) {
        this(context, null);
    }

    public OverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
