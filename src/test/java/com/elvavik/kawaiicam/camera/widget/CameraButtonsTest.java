/*
 * Tests the flash and aspect-ratio buttons on their own, outside any screen. Each test sleeps 510
 * ms before every click to pass the button's click gate. It then records what the change listener
 * receives and checks the icon by the resource it was created from.
 */
package com.elvavik.kawaiicam.camera.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.elvavik.camera.core.CameraImpl.AspectRatio;
import com.elvavik.camera.core.CameraImpl.FlashMode;
import com.elvavik.kawaiicam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraButtonsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flashButtonOffersTheNextSupportedModeAndShowsTheCurrentOne() throws Exception {
        FlashButton button = new FlashButton(context);
        List<FlashMode> asked = new ArrayList<>();
        button.setOnFlashModeChangeListener(asked::add);
        // The list order is TORCH, OFF, AUTO, so from AUTO the next mode wraps round to TORCH.
        button.setSupportedFlashModes(Arrays.asList(FlashMode.TORCH, FlashMode.OFF, FlashMode.AUTO));
        button.setCurrentFlashMode(FlashMode.AUTO);
        Thread.sleep(510);
        button.performClick();
        // The click only asks the listener for the next mode. The icon still shows AUTO until the
        // current mode is set.
        assertEquals(Arrays.asList(FlashMode.TORCH), asked);
        assertEquals(R.mipmap.icon_camera_flash_auto, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The current mode stays when the list comes again; torch, current when a camera with
        // fewer modes reports its list, gives way to the first mode.
        button.setSupportedFlashModes(Arrays.asList(FlashMode.TORCH, FlashMode.OFF, FlashMode.AUTO));
        assertEquals(FlashMode.AUTO, button.getFlashMode());
        button.setCurrentFlashMode(FlashMode.TORCH);
        button.setSupportedFlashModes(Arrays.asList(FlashMode.OFF, FlashMode.AUTO));
        assertEquals(FlashMode.OFF, button.getFlashMode());

        // An empty list hides the button.
        button.setSupportedFlashModes(new ArrayList<>());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void aspectRatioButtonCyclesThroughTheThreeRatios() throws Exception {
        AspectRatioButton button = new AspectRatioButton(context);
        List<AspectRatio> ratios = new ArrayList<>();
        button.setOnAspectRatioChangeListener(ratios::add);
        // Three clicks give 1:1, full screen, then 4:3, so the button starts at 4:3 and the cycle
        // returns to it.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(510);
            button.performClick();
        }
        assertEquals(Arrays.asList(AspectRatio.RATIO_1_1, AspectRatio.FULL_SCREEN, AspectRatio.RATIO_4_3), ratios);
        assertEquals(R.mipmap.icon_camera_aspect_ratio_4_3, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
