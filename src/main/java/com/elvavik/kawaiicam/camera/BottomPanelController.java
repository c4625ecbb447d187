/*
 * Runs the bottom panel that holds the filter list. It slides the fragment container in and out,
 * moves the bottom bar and shrinks or restores the take-picture button, and sizes these containers
 * from the camera layout's width and height. The constructor adds a layout-change listener that
 * calls updateLayout, which stores slideDistance and scaleFactor for animateIn and animateOut to
 * read later. show and hide switch state between STATE_IN and STATE_OUT. The slide animations' end
 * callbacks check that state again, so an animation that ends after a later call does not undo
 * that call.
 */
package com.elvavik.kawaiicam.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.binding.FragmentCameraBaseBinding;
import com.elvavik.library.common.ScreenUtils;

public class BottomPanelController {

    /**
     * State values that getState returns; a new controller starts in STATE_OUT.
     */
    public static final int STATE_OUT = 0;
    public static final int STATE_IN = 1;

    private FilterFragment filterFragment = null;
    private FragmentCameraBaseBinding binding = null;
    private int state = STATE_OUT;

    /**
     * Set only by updateLayout, so it stays 0 until the first layout pass.
     */
    private int slideDistance;
    /**
     * Default used until updateLayout replaces it on a layout pass.
     */
    private float scaleFactor = 0.65f;

    /**
     * Layout changes include the first layout, so sizes are set as soon as the container has real
     * bounds.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            updateLayout(v.getContext());
        }
    };

    public BottomPanelController(FragmentCameraBaseBinding binding) {
        this.binding = binding;
        // Nothing in this class removes the listener, so it stays attached to this binding's
        // layout.
        this.binding.constraintLayout.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Slides the view up by its own height over 450 ms. The fragment is hidden at the end only if
     * state is still STATE_OUT, so a show() during the slide keeps it visible.
     */
    private void animateHide(View view, final FragmentManager fragmentManager) {
        ObjectAnimator slideAnim = ObjectAnimator.ofFloat(view, "translationY", 0, -view.getHeight()).setDuration(450);
        slideAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (state == STATE_OUT && filterFragment != null && !filterFragment.isHidden()) {
                    // commitAllowingStateLoss lets the hide commit even if the animation ends
                    // after the host has saved its state.
                    fragmentManager.beginTransaction().hide(filterFragment).commitAllowingStateLoss();
                }
            }
        });
        slideAnim.start();
    }

    /**
     * Slides the view from one height above back to 0. Seek bar visibility is set only at the end
     * and only if still STATE_IN, so a hide() during the slide leaves the bar invisible.
     */
    private void animateShow(View view, final boolean showSeekBar) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 0).setDuration(450);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (state == STATE_IN) {
                    binding.seekBarFilterStrength.setVisibility(showSeekBar ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
        animator.start();
    }

    /**
     * Runs two animations together for 450 ms: the bottom bar moves from 0 to slideDistance, and
     * the take-picture button scales from 1 to scaleFactor.
     */
    private void animateIn() {
        ObjectAnimator moveUpAnim = ObjectAnimator.ofFloat(binding.llBottomBar, "translationY", 0, slideDistance);
        moveUpAnim.setDuration(450);

        PropertyValuesHolder scaleXPM = PropertyValuesHolder.ofFloat("scaleX", 1f, scaleFactor);
        PropertyValuesHolder scaleYPM = PropertyValuesHolder.ofFloat("scaleY", 1f, scaleFactor);

        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(binding.btnTakePicture, scaleXPM, scaleYPM);
        scaleAnim.setDuration(450);

        AnimatorSet set = new AnimatorSet();
        set.play(moveUpAnim).with(scaleAnim);
        set.start();
    }

    /**
     * Reverses animateIn, using the slideDistance and scaleFactor stored at the time of this call.
     */
    private void animateOut() {
        ObjectAnimator moveDownAnim = ObjectAnimator.ofFloat(binding.llBottomBar, "translationY", slideDistance, 0);
        moveDownAnim.setDuration(450);

        PropertyValuesHolder scaleXPM = PropertyValuesHolder.ofFloat("scaleX", scaleFactor, 1f);
        PropertyValuesHolder scaleYPM = PropertyValuesHolder.ofFloat("scaleY", scaleFactor, 1f);

        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(binding.btnTakePicture, scaleXPM, scaleYPM);
        scaleAnim.setDuration(450);
        scaleAnim.start();

        AnimatorSet set = new AnimatorSet();
        set.play(moveDownAnim).with(scaleAnim);
        set.start();
    }

    public int getState() {
        return state;
    }

    /**
     * Worked example for a 1080 x 1920 container: 1080 * 4 / 3 = 1440, so the control panel gets
     * 1920 - 1440 = 480 px, unless the minimum dimension is larger.
     */
    public void updateLayout(Context context) {
        int targetMinSubpagePanelHeight = (int) context.getResources().getDimension(R.dimen.camera_bottom_fragment_min_height);
        int targetMinControlPanelHeight = (int) context.getResources().getDimension(R.dimen.camera_bottom_bar_min_height);
        int containerWidth = binding.constraintLayout.getWidth();
        int containerHeight = binding.constraintLayout.getHeight();
        int controlPanelHeight = (int) Math.max(containerHeight - containerWidth * 4.0f / 3, targetMinControlPanelHeight);
        ViewGroup.LayoutParams bottomPanelParams = binding.flBottomBarContainer.getLayoutParams();
        // Writing params only when the height differs stops each pass from requesting another
        // layout.
        if (bottomPanelParams != null && bottomPanelParams.height != controlPanelHeight) {
            bottomPanelParams.height = controlPanelHeight;
            binding.flBottomBarContainer.setLayoutParams(bottomPanelParams);
        }

        int takeButtonHeight = (int) context.getResources().getDimension(R.dimen.camera_take_button_height);
        // Centres the take-picture bar in the control panel. A 480 px panel with a 200 px button
        // gives (480 - 200) / 2 = 140. The margin is negative if the button is taller than the
        // panel.
        int margin = (controlPanelHeight - takeButtonHeight) / 2;
        ViewGroup.LayoutParams takePhotoLayoutParams = binding.llBottomBar.getLayoutParams();
        if (takePhotoLayoutParams != null && (takePhotoLayoutParams instanceof ViewGroup.MarginLayoutParams)) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) takePhotoLayoutParams;
            if (marginLayoutParams.topMargin != margin) {
                marginLayoutParams.topMargin = margin;
                binding.llBottomBar.setLayoutParams(takePhotoLayoutParams);
            }
        }

        // The panel is never shorter than the minimum subpage height.
        int subpagePanelHeight = controlPanelHeight > targetMinSubpagePanelHeight ? controlPanelHeight : targetMinSubpagePanelHeight;
        ViewGroup.LayoutParams params = binding.flBottomFragmentContainer.getLayoutParams();
        if (params != null && params.height != subpagePanelHeight) {
            params.height = subpagePanelHeight;
            binding.flBottomFragmentContainer.setLayoutParams(params);
        }
        // Example: a 360 px subpage with 60 dp of 2 px each gives 360 - 120 = 240 px for an item.
        int bottomFragmentItemHeight = subpagePanelHeight - ScreenUtils.dipToPx(context, 60);
        // Example: a 480 px control panel and a 240 px item give translationY 240 - 120 = 120 when
        // the panel is in.
        slideDistance = (controlPanelHeight / 2) - (bottomFragmentItemHeight / 2);
        // Capped at 0.74, so btnTakePicture always shrinks by at least a quarter.
        scaleFactor = Math.min(bottomFragmentItemHeight * 1.0f / takeButtonHeight, 0.74f);
    }

    /**
     * Both animations start before the fragment transaction. The first time, the fragment is added
     * with commitNow so it is in place at once; after that it is only shown. state becomes
     * STATE_IN before the 450 ms end callbacks run, so they see it.
     */
    public void show(FilterFragment filterFragment, FragmentManager fragmentManager, boolean hasSelectedItem) {
        this.filterFragment = filterFragment;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        animateShow(binding.flBottomFragment, hasSelectedItem);
        animateIn();
        if (this.filterFragment.isAdded()) { //显示出来
            transaction.show(this.filterFragment).commitAllowingStateLoss();
        } else {
            transaction.add(R.id.mFlBottomFragment, this.filterFragment, FilterFragment.TAG).commitNow();
        }
        state = STATE_IN;
    }

    /**
     * Returns false and does nothing unless the panel is in. The seek bar is hidden at once rather
     * than when the animation ends.
     */
    public boolean hide(FragmentManager fragmentManager) {
        if (state != STATE_IN) {
            return false;
        }
        animateHide(binding.flBottomFragment, fragmentManager);
        animateOut();
        binding.seekBarFilterStrength.setVisibility(View.INVISIBLE);
        state = STATE_OUT;
        return true;
    }

}
