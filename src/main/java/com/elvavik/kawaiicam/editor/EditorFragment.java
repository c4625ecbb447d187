/*
 * Base class for the editor's feature panels. The host injects the renderer, tuner, gesture view
 * and callback before the view exists. onViewCreated wires the OK and cancel buttons, keeps the
 * panel's bottom bar height matched to the screen, and plays a slide-up. OK, cancel and back start
 * one hide animation. Its listener reports onHideStart when the animation begins and onConfirm or
 * onCancel when it ends, chosen by the cancelled flag. Subclasses hook in through
 * onBottomLayoutChanged and onShowAnimationEnd.
 */
package com.elvavik.kawaiicam.editor;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.common.BaseFragment;
import com.elvavik.kawaiicam.editor.sticker.BottomBarHelper;
import com.elvavik.opengl.render.ImageRenderer;
import com.elvavik.opengl.tune.TuneRenderer;
import com.elvavik.opengl.widget.GestureGLSurfaceView;

public class EditorFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These fields are for subclasses. They stay null until the host's setters run.
     */
    protected ImageRenderer renderer;
    protected TuneRenderer tuner;
    protected GestureGLSurfaceView gestureView;

    private View rootView = null;

    private Animation hideAnimation;

    private Animation showAnimation;

    private View bottomBar;

    private Callback callback;

    /**
     * Records which button started the hide animation, so HideAnimationListener reports the
     * matching callback when the animation ends.
     */
    private boolean cancelled;

    /**
     * Registered only on mSubEditorFragmentRoot, so v is rootView. The height fix is skipped when
     * the container is absent, but the subclass hook still runs on every layout.
     */
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            // 更新底部Menu的高度, 以适配该实际屏幕大小
            View viewContainer = rootView.findViewById(R.id.mRlBottomBarContainer);
            if (viewContainer != null) {
                int height = BottomBarHelper.computeBottomBarHeight(rootView);
                ViewGroup.LayoutParams params = viewContainer.getLayoutParams();
                if (params != null && params.height != height) {
                    params.height = height;
                    viewContainer.setLayoutParams(params);
                }
            }

            onBottomLayoutChanged(left, top, right, bottom);
        }
    };

    protected void onBottomLayoutChanged(int left, int top, int right, int bottom) {
        // override needed
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain both mBtnCancel and mBtnOk; if either is missing, the
        // setOnClickListener call throws.
        View cancelView = view.findViewById(R.id.mBtnCancel);
        cancelView.setOnClickListener(this);
        View okView = view.findViewById(R.id.mBtnOk);
        okView.setOnClickListener(this);

        // The root is optional. Without it, no layout listener is registered and
        // onBottomLayoutChanged is never called.
        rootView = view.findViewById(R.id.mSubEditorFragmentRoot);
        if (rootView != null) {
            rootView.addOnLayoutChangeListener(layoutListener);
        }

        hideAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.editor_bottom_menu_down);
        hideAnimation.setAnimationListener(new HideAnimationListener());

        showAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.editor_bottom_menu_up);
        showAnimation.setAnimationListener(new ShowAnimationListener());

        bottomBar = view.findViewById(R.id.mRlBottomBarContainer);
        // Without a bottom bar the slide-in never plays, so onShowEnd and onShowAnimationEnd are
        // never called.
        if (bottomBar != null && !showAnimation.hasStarted()) {
            bottomBar.startAnimation(showAnimation);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setRenderer(ImageRenderer renderer) {
        this.renderer = renderer;
    }

    public void setTuner(TuneRenderer tuner) {
        this.tuner = tuner;
    }

    public void setGestureView(GestureGLSurfaceView gestureView) {
        this.gestureView = gestureView;
    }

    /**
     * True once the hide animation has started. Taps on OK or cancel and back presses are then
     * ignored, so neither the panel's own confirm or cancel work nor the callback runs again.
     */
    boolean isHiding() {
        return bottomBar != null && hideAnimation.hasStarted();
    }

    protected void onConfirm() {
        cancelled = false;
        // The first call starts the hide animation and returns; the callback comes later from
        // HideAnimationListener. When there is no bottom bar, the callback is called directly.
        if (bottomBar != null) {
            bottomBar.startAnimation(hideAnimation);
            return;
        }

        if (callback != null) {
            callback.onConfirm();
        }
    }

    protected void onCancel() {
        cancelled = true;
        if (bottomBar != null) {
            bottomBar.startAnimation(hideAnimation);
            return;
        }

        if (callback != null) {
            callback.onCancel();
        }
    }

    // Called when the bottom bar show animation has ended.
    protected void onShowAnimationEnd() {
        // override needed
    }

    /**
     * Dropping the callback means a hide or show animation that ends after detach reaches no host.
     * The layout listener is removed for the same reason.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (rootView != null) {
            rootView.removeOnLayoutChangeListener(layoutListener);
        }
        callback = null;
    }

    @Override
    public void onClick(View v) {
        if (isHiding()) {
            return;
        }
        switch (v.getId()) {
            case R.id.mBtnCancel:
                onCancel();
                break;

            case R.id.mBtnOk:
                onConfirm();
                break;

            default:
                break;
        }
    }

    /**
     * Called in this order: onShowEnd after the slide-in; then onHideStart when the slide-out
     * starts; then onCancel or onConfirm when it ends, or right away when there is no bottom bar.
     */
    public interface Callback {

        void onCancel();

        void onConfirm();

        void onHideStart();

        void onShowEnd();
    }

    /**
     * Notifies the host before the subclass hook.
     */
    private class ShowAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (callback != null) {
                callback.onShowEnd();
            }

            onShowAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Hiding runs only from onConfirm and onCancel, which set cancelled before the animation
     * starts, so the flag is current when onAnimationEnd reads it.
     */
    private class HideAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            if (callback != null) {
                callback.onHideStart();
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (callback != null) {
                if (cancelled) {
                    callback.onCancel();
                } else {
                    callback.onConfirm();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
