/*
 * Image view that shows the current flash mode and offers the next supported mode when clicked.
 * The supported list comes from setSupportedFlashModes, and the shown mode and index come from
 * setCurrentFlashMode. A click only asks the listener to switch; the button changes once the
 * caller reports the result back through setCurrentFlashMode.
 */
package com.elvavik.kawaiicam.camera.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.elvavik.camera.core.CameraImpl.FlashMode;
import com.elvavik.kawaiicam.R;
import com.elvavik.library.common.ClickUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlashButton
        extends AppCompatImageView
        implements View.OnClickListener {

    public interface FlashModeChangeListener {
        void onFlashModeChanged(FlashMode flashMode);
    }

    /**
     * One icon per flash mode, covering OFF, ON, AUTO and TORCH, the same four modes
     * setSupportedFlashModes can keep.
     */
    private final Map<FlashMode, Integer> icons = new HashMap<>();
    /**
     * Position of the shown mode in supportedModes. It starts at 0 and only setCurrentFlashMode
     * and setSupportedFlashModes move it.
     */
    private int currentIndex = 0;
    private FlashModeChangeListener listener;

    private List<FlashMode> supportedModes = new ArrayList<>();

    public FlashButton(Context context) {
        super(context);
        initIcons();
    }

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIcons();
    }

    public FlashButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIcons();
    }

    private void initIcons() {
        setScaleType(ScaleType.CENTER_INSIDE);
        setOnClickListener(this);

        icons.put(FlashMode.ON, R.mipmap.icon_camera_flash_on);
        icons.put(FlashMode.OFF, R.mipmap.icon_camera_flash_off);
        icons.put(FlashMode.AUTO, R.mipmap.icon_camera_flash_auto);
        icons.put(FlashMode.TORCH, R.mipmap.icon_camera_flash_torch);

    }

    public FlashMode getFlashMode() {
        if (supportedModes.isEmpty()) {
            return null;
        } else {
            return supportedModes.get(currentIndex);
        }
    }

    @Override
    public void onClick(View v) {
        // 处理快速点击事件
        if (ClickUtils.isFastDoubleClick()) {
            return;
        }

        // the index itself is updated once the camera reports the new mode
        int nextIndex = currentIndex + 1;
        if (nextIndex >= supportedModes.size()) {
            nextIndex = 0;
        }
        FlashMode mode = supportedModes.get(nextIndex);
        if (listener != null) {
            listener.onFlashModeChanged(mode);
        }
    }

    /**
     * The icon is set for any mode, but currentIndex moves only when the mode is in the supported
     * list. An unlisted mode leaves the index where it was, so the next click still counts from
     * the old position.
     */
    public void setCurrentFlashMode(FlashMode flashMode) {
        setImageResource(icons.get(flashMode));

        int index = 0;
        if (supportedModes != null && supportedModes.size() > 0) {
            for (FlashMode flash : supportedModes) {
                if (flash == flashMode) {
                    currentIndex = index;
                    return;
                }

                index++;
            }
        }
    }

    public void setOnFlashModeChangeListener(FlashModeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the list in fixed order, independent of input order, and collapses duplicates. For
     * example, [TORCH, OFF, OFF] becomes [OFF, TORCH]. The current mode stays current when the new
     * list has it, else the first mode becomes current. The button is hidden when the list is
     * empty.
     */
    public void setSupportedFlashModes(List<FlashMode> supportedModes) {
        // The previous mode is read before the list is cleared, so it can be found again in the
        // rebuilt list.
        FlashMode current = getFlashMode();
        this.supportedModes.clear();

        for (FlashMode flash : new FlashMode[]{FlashMode.OFF, FlashMode.ON,
                FlashMode.AUTO, FlashMode.TORCH}) {
            if (supportedModes.contains(flash)) {
                this.supportedModes.add(flash);
            }
        }
        currentIndex = Math.max(0, this.supportedModes.indexOf(current));
        setVisibility(this.supportedModes.isEmpty() ? GONE : VISIBLE);
    }
}
