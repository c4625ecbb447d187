/*
 * Image button that steps the camera aspect ratio through 4:3, 1:1 and full screen, one step per
 * click. It shows the icon for the current ratio and reports each change to a registered listener.
 * It starts at 4:3 with the 4:3 icon.
 */
package com.elvavik.kawaiicam.camera.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elvavik.camera.core.CameraImpl.AspectRatio;
import com.elvavik.kawaiicam.R;
import com.elvavik.library.common.ClickUtils;

import java.util.HashMap;
import java.util.Map;

public class AspectRatioButton extends AppCompatImageButton
        implements View.OnClickListener {

    public interface AspectRatioChangeListener {
        void onAspectRatioChanged(AspectRatio aspectRatio);
    }

    /**
     * One icon per ratio. Every ratio the click cycle can reach has an entry, so the lookup in
     * onClick always finds one.
     */
    private final Map<AspectRatio, Integer> ratioIcons = new HashMap<>();
    private AspectRatio aspectRatio = AspectRatio.RATIO_4_3;
    private AspectRatioChangeListener listener;

    public AspectRatioButton(Context context) {
        this(context, null);
    }

    public AspectRatioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnClickListener(this);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ratioIcons.put(AspectRatio.RATIO_4_3, R.mipmap.icon_camera_aspect_ratio_4_3);
        ratioIcons.put(AspectRatio.RATIO_1_1, R.mipmap.icon_camera_aspect_ratio_1_1);
        ratioIcons.put(AspectRatio.FULL_SCREEN, R.mipmap.icon_camera_aspect_ratio_full_screen);

        setImageResource(ratioIcons.get(AspectRatio.RATIO_4_3));
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public void onClick(View v) {
        // 处理快速点击事件
        if (ClickUtils.isFastDoubleClick()) {
            return;
        }

        // The cycle goes from 4:3 to 1:1 to full screen and back to 4:3. A click rejected as a
        // fast double click changes nothing.
        switch (aspectRatio) {
            case RATIO_4_3:
                aspectRatio = AspectRatio.RATIO_1_1;
                break;
            case RATIO_1_1:
                aspectRatio = AspectRatio.FULL_SCREEN;
                break;
            case FULL_SCREEN:
                aspectRatio = AspectRatio.RATIO_4_3;
                break;
        }

        // The listener sees the new ratio before the icon changes, and getAspectRatio already
        // returns it at that point.
        if (listener != null) {
            listener.onAspectRatioChanged(aspectRatio);
        }
        setImageResource(ratioIcons.get(aspectRatio));
    }

    public void setOnAspectRatioChangeListener(AspectRatioChangeListener listener) {
        this.listener = listener;
    }
}
