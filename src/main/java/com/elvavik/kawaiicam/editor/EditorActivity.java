/*
 * Runs the photo editor screen. It loads one image into an OpenGL ImageRenderer with a shared
 * TuneRenderer, shows a tab strip of features, and saves the rendered result under DCIM/Camera.
 * The image comes from ResultBitmapCache when camera params arrive in the intent, and from a file
 * path otherwise. A tab tap goes through a SubTabListener method to openEditorFragment, which
 * hands the panel the shared renderer, tuner and gesture view, slides the bottom bar down and then
 * swaps in the panel. The panel's callback removes it and slides the bar back. currentFragment is
 * the one open panel; back handling and those callbacks both read it.
 */
package com.elvavik.kawaiicam.editor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elvavik.camera.filter.data.Filter;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.analytics.AnalyticsManager;
import com.elvavik.kawaiicam.app.KawaiiCamApplication;
import com.elvavik.kawaiicam.binding.EditorBaseBinding;
import com.elvavik.kawaiicam.camera.model.CameraParamsModel;
import com.elvavik.kawaiicam.camera.model.ResultBitmapCache;
import com.elvavik.kawaiicam.common.BaseActivity;
import com.elvavik.kawaiicam.common.util.PermissionUtil;
import com.elvavik.kawaiicam.editor.check.EditorEntryChecker;
import com.elvavik.kawaiicam.editor.feature.AdjustFragment;
import com.elvavik.kawaiicam.editor.feature.ClarityFragment;
import com.elvavik.kawaiicam.editor.feature.CropFragment;
import com.elvavik.kawaiicam.editor.feature.FadeFragment;
import com.elvavik.kawaiicam.editor.feature.FilterFragment;
import com.elvavik.kawaiicam.editor.feature.FrameFragment;
import com.elvavik.kawaiicam.editor.feature.HighlightFragment;
import com.elvavik.kawaiicam.editor.feature.RotateFragment;
import com.elvavik.kawaiicam.editor.feature.ShadowFragment;
import com.elvavik.kawaiicam.editor.feature.StickerFragment;
import com.elvavik.kawaiicam.editor.sticker.BottomBarHelper;
import com.elvavik.library.common.Toaster;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;
import com.elvavik.opengl.render.ImageRenderer;
import com.elvavik.opengl.tune.TuneRenderer;
import com.elvavik.opengl.widget.GestureGLSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditorActivity extends BaseActivity implements View.OnClickListener,
        EditorSubTabFragment.SubTabListener {

    private static final String TAG = EditorActivity.class.getSimpleName();

    private EditorBaseBinding binding;
    private String imagePath;
    private EditorFragment currentFragment = null;
    private ImageRenderer renderer;
    private TuneRenderer tuner;

    /**
     * Runs on every layout of the root view so the bottom bar height follows the real screen size
     * computed by BottomBarHelper.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // 更新底部Menu的高度, 以适配该实际屏幕大小
            int height = BottomBarHelper.computeBottomBarHeight(binding.rlRoot);
            ViewGroup.LayoutParams params = binding.rlBottomBarContainer.getLayoutParams();
            // Writing the params only when the height changes matters, because setLayoutParams
            // asks for a new layout, which would call this listener again on every pass.
            if (params != null && params.height != height) {
                params.height = height;
                binding.rlBottomBarContainer.setLayoutParams(params);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is created before the entry check, so onDestroy can use it even when setup
        // below is skipped.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_editor);

        // When entry is refused, the tab strip, renderer, tuner and button listeners are never set
        // up, so tuner and renderer stay null.
        if (!EditorEntryChecker.canEnter(this)) {
            return;
        }

        // loadImageIntoRenderer may call finish() and return early. That return only leaves that
        // method, so bindClickListeners still runs afterwards.
        initSubTabFragment();
        loadImageIntoRenderer();
        bindClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener that loadImageIntoRenderer added, so layout passes during
        // teardown no longer resize the bar.
        binding.rlRoot.removeOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // permissions and grantResults are parallel arrays, so index i pairs a name with its
        // result. requestCode is not checked. Only a denied storage permission is acted on; a
        // grant does nothing here and does not restart the save.
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showSaveErrorDialog();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fires on every resume, so coming back to the editor from the background logs the open
        // event again.
        AnalyticsManager.getInstance().onEvent(this, "kwi_open_edit");
    }

    @Override
    public void onBackPressed() {
        // When the open fragment is added, back goes through the fragment's cancel path,
        // which plays its hide animation, instead of leaving the editor. Once it hides, back
        // does nothing more.
        if (currentFragment != null && currentFragment.isAdded()) {
            if (!currentFragment.isHiding()) {
                currentFragment.onCancel();
            }
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtnClose:
                finish();
                AnalyticsManager.getInstance().onEvent(this, "kwi_edit_back");
                break;

            case R.id.mBtnSave:
                // The save events below are logged even when saveImage only asks for permission
                // and returns without saving.
                saveImage();
                AnalyticsManager.getInstance().onEvent(this, "kwi_edit_save");
                // The filter is read from the tuner's current params, so it reflects whatever a
                // filter panel last applied, or the camera filter set at load time.
                Filter filter = tuner.getParams().mFilter;
                // 如果没有使用滤镜就是原图
                String name = filter == null ? "原图" : filter.getName();
                AnalyticsManager.getInstance().onEventWithProperty(KawaiiCamApplication.getInstance(),
                        "kwi_edit_filter_used", "滤镜名称", name);
                break;

            default:
                break;
        }
    }

    /**
     * Each tab callback below opens its panel by class and tag. The same tag is used to find an
     * existing instance and to choose the analytics label.
     */
    @Override
    public void onFilterSelected() {
        openEditorFragment(FilterFragment.class, FilterFragment.TAG);
    }

    @Override
    public void onStickerSelected() {
        openEditorFragment(StickerFragment.class, StickerFragment.TAG);
    }

    @Override
    public void onFrameSelected() {
        openEditorFragment(FrameFragment.class, FrameFragment.TAG);
    }

    @Override
    public void onAdjustSelected() {
        openEditorFragment(AdjustFragment.class, AdjustFragment.TAG);
    }

    @Override
    public void onClaritySelected() {
        openEditorFragment(ClarityFragment.class, ClarityFragment.TAG);
    }

    @Override
    public void onCropSelected() {
        openEditorFragment(CropFragment.class, CropFragment.TAG);
    }

    @Override
    public void onRotateSelected() {
        openEditorFragment(RotateFragment.class, RotateFragment.TAG);
    }

    @Override
    public void onFadeSelected() {
        openEditorFragment(FadeFragment.class, FadeFragment.TAG);
    }

    @Override
    public void onHighlightSelected() {
        openEditorFragment(HighlightFragment.class, HighlightFragment.TAG);
    }

    @Override
    public void onShadowSelected() {
        openEditorFragment(ShadowFragment.class, ShadowFragment.TAG);
    }

    /**
     * Without storage permission the method only sends a request and returns. The outcome comes
     * back through onRequestPermissionsResult.
     */
    private void saveImage() {
        if (needsWritePermission()) {
            requestWritePermission();
            return;
        }

        // The loading overlay stays up until the save callback hides it.
        binding.flLoadingContainer.setVisibility(View.VISIBLE);
        String outputPath = buildOutputPath();
        // The callback may arrive off the main thread, so the overlay and toast changes are posted
        // with runOnUiThread.
        renderer.saveImage(outputPath, new ImageRenderer.SaveCallback() {
            @Override
            public void onResult(boolean success) {
                // If the activity is finishing when the result arrives, nothing is posted, so
                // neither the overlay change nor the toast happens.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            binding.flLoadingContainer.setVisibility(View.GONE);
                            if (success) {
                                Toaster.show(EditorActivity.this, "保存成功");
                            } else {
                                Toaster.show(EditorActivity.this, R.string.editor_save_error_title);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The name comes from the wall clock in milliseconds. For example, 1500000000000 gives
     * …/DCIM/Camera/KawaiiCam_1500000000000.jpg, so two saves in the same millisecond produce the
     * same path.
     */
    private String buildOutputPath() {
        String dcimFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();
        String cameraFolder = dcimFolder + File.separator + "Camera";
        return cameraFolder + "/KawaiiCam_" + System.currentTimeMillis() + ".jpg";
    }

    private boolean needsWritePermission() {
        return !PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The list holds at most one entry, the storage permission. It is sent with request code 1.
     */
    private void requestWritePermission() {
        List<String> permissions = new ArrayList<>();
        if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
    }

    /**
     * A null button listener still closes the dialog on tap. The dialog only informs the user and
     * starts no retry.
     */
    private void showSaveErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.editor_save_error_title));
        builder.setMessage(getString(R.string.editor_save_error_message));
        builder.setPositiveButton(getString(R.string.permission_error_got_it), null);
        builder.show();
    }

    /**
     * The click-catching view is shown first, before the bar slides down. The panel is swapped
     * into mSubFragmentContainer only when the slide-down ends, and replace() leaves one panel in
     * that container. The catcher is hidden again by the panel's onShowEnd callback.
     */
    private void showFragmentWithAnimation(final EditorFragment fragment,
                                           final String tag) {
        setClickCatcherHidden(false);

        Animation hideAnimation = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.editor_bottom_menu_down);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getSupportFragmentManager().beginTransaction().replace(R.id.mSubFragmentContainer, fragment, tag).commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        binding.rlBottomBarContainer.startAnimation(hideAnimation);
    }

    /**
     * Reuses a fragment already registered under the tag. Otherwise it creates one through the
     * no-argument constructor. Any exception, such as a class without an accessible no-argument
     * constructor, is printed and the panel does not open.
     */
    private <T extends EditorFragment> void openEditorFragment(
            Class<T> clazz, String tag) {
        try {

            currentFragment = (EditorFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (currentFragment == null) {
                currentFragment = clazz.newInstance();
            }

            // These are set on every open, reused instances included, because the panel draws
            // through them and they are not kept across recreation.
            currentFragment.setGestureView(binding.gestureGLSurfaceView);
            currentFragment.setTuner(tuner);
            currentFragment.setRenderer(renderer);
            // Cancel and confirm are handled the same way here. Both remove the panel, clear
            // currentFragment so back leaves the editor again, and slide the bar back up. The
            // cancelled/confirmed difference matters only inside the panel. The field is read when
            // the callback fires, not when it is created.
            currentFragment.setCallback(new EditorFragment.Callback() {
                @Override
                public void onCancel() {
                    getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                    currentFragment = null;
                    dismissFragmentAnimation();
                }

                @Override
                public void onConfirm() {
                    getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                    currentFragment = null;
                    dismissFragmentAnimation();
                }

                // The catcher is shown while the panel slides out and hidden when the panel has
                // finished sliding in.
                @Override
                public void onHideStart() {
                    setClickCatcherHidden(false);
                }

                @Override
                public void onShowEnd() {
                    setClickCatcherHidden(true);
                }
            });

            // Zoom is reset before each panel, so every feature starts from the unzoomed view.
            binding.gestureGLSurfaceView.resetZoom();
            showFragmentWithAnimation(currentFragment, tag);
            trackFeatureEntrance(tag);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a panel tag to its feature label for the entrance event. A tag that matches none of the
     * ten logs nothing.
     */
    private void trackFeatureEntrance(String tag) {
        if (FilterFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "滤镜");
        } else if (StickerFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "贴纸");
        } else if (FrameFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "边框");
        } else if (AdjustFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "调整");
        } else if (ClarityFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "锐化");
        } else if (CropFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "裁剪");
        } else if (RotateFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "旋转");
        } else if (FadeFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "褪色");
        } else if (HighlightFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "高光");
        } else if (ShadowFragment.TAG.equals(tag)) {
            AnalyticsManager.getInstance()
                    .onEventWithProperty(
                            this,
                            "kwi_edit_entrance",
                            "功能名称",
                            "阴影");
        }
    }

    /**
     * GONE also removes the view from layout, while VISIBLE restores it.
     */
    private void setClickCatcherHidden(boolean hidden) {
        if (hidden) {
            binding.catchClickView.setVisibility(View.GONE);
        } else {
            binding.catchClickView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After recreation the fragment manager restores the tab fragment under its tag. The listener
     * is not restored with it, so it is set again before the fragment is placed in its container.
     */
    private void initSubTabFragment() {
        EditorSubTabFragment fragment = (EditorSubTabFragment) getSupportFragmentManager()
                .findFragmentByTag(EditorSubTabFragment.TAG);
        if (fragment == null) {
            fragment = EditorSubTabFragment.create();
        }

        fragment.setListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.mSubTabFragmentContainer,
                fragment, EditorSubTabFragment.TAG).commit();
    }

    private void loadImageIntoRenderer() {
        if (getIntent() != null) {
            // A missing path is only logged. The camera-params branch below does not need it, and
            // the file branch rejects it through hasValidImagePath.
            imagePath = getIntent().getStringExtra("path");
            if (imagePath == null) {
                LoggerFactory.forTag(TAG).log("onCreate: init fail!", Logger.LogLevel.ERROR);
            }
        }

        binding.rlRoot.addOnLayoutChangeListener(layoutChangeListener);

        // The tuner is created first because the renderer is built around it.
        tuner = new TuneRenderer(this, 0, binding.gestureGLSurfaceView);
        renderer = new ImageRenderer(this, binding.gestureGLSurfaceView, tuner);
        // GLSurfaceView requires the client version before setRenderer, and the render mode only
        // after it.
        binding.gestureGLSurfaceView.setEGLContextClientVersion(2);
        binding.gestureGLSurfaceView.setRenderer(renderer);
        binding.gestureGLSurfaceView.setRenderMode(GestureGLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // When camera params are present, the image comes from the bitmap cache and carries the
        // beauty strength and filter chosen on the camera. Otherwise it is decoded from the path
        // at strength 1.0.
        CameraParamsModel model = (CameraParamsModel)
                getIntent().getSerializableExtra("ExtraCameraParams");

        if (model != null) {
            Bitmap bitmap = ResultBitmapCache.getInstance().takeResultBitmap();
            // A missing or recycled bitmap cannot be drawn, so the editor shows a toast and
            // closes.
            if (bitmap == null || bitmap.isRecycled()) {
                Toaster.show(this, R.string.camera_load_image_failed);
                finish();
                return;
            }
            renderer.loadBitmap(bitmap, model.mBeautyAlpha);

            if (model.mFilter != null) {
                tuner.setFilter(model.mFilter);
            }
        } else {
            if (!hasValidImagePath()) {
                Toaster.show(this, R.string.camera_load_image_failed);
                finish();
                return;
            }
            renderer.loadBitmapFile(imagePath, 1.0f);
        }

        // In RENDERMODE_WHEN_DIRTY nothing is drawn until a render is requested, so the first
        // frame needs this call.
        binding.gestureGLSurfaceView.requestRender();
    }

    /**
     * True only for a non-empty path that names an existing file.
     */
    private boolean hasValidImagePath() {
        return !TextUtils.isEmpty(imagePath) && new File(imagePath).exists();
    }

    private void bindClickListeners() {
        binding.btnClose.setOnClickListener(this);
        binding.btnSave.setOnClickListener(this);
    }

    /**
     * Slides the main bottom bar back up after a panel is removed. The click catcher stays up
     * until the slide ends.
     */
    private void dismissFragmentAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.editor_bottom_menu_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setClickCatcherHidden(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        binding.rlBottomBarContainer.startAnimation(animation);
    }
}
