/*
 * Lets the user draw a crop box over the edited image and turns it into a rectangle in 0..1 image
 * coordinates for the tuner. On entry it snapshots the tuner parameters and shows the full frame.
 * A CropView, sized to the image's on-screen aspect ratio, is added to cutViewParent only once the
 * show animation has ended and the bottom layout has a size. The ratio rows change the box's
 * aspect ratio. Confirm removes the box and passes computeCropRect's result, mapped back through
 * the current rotation and flips, to the tuner; cancel removes it and restores the saved crop.
 */
package com.elvavik.kawaiicam.editor.feature;

import android.databinding.DataBindingUtil;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvavik.camera.filter.utils.Rotation;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.binding.BaseEditorFeaturesBinding;
import com.elvavik.kawaiicam.editor.EditorFragment;
import com.elvavik.kawaiicam.editor.crop.CropView;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;
import com.elvavik.opengl.tune.ParametersModel;

public class CropFragment extends EditorFragment {
    public static final String TAG = CropFragment.class.getSimpleName();
    private Logger logger = LoggerFactory.forTag(TAG);
    private BaseEditorFeaturesBinding binding = null;
    /**
     * Created in updateCropView and kept after it is removed from its parent; it stays null until
     * both readiness conditions are met, which is why onClick, onConfirm, onCancel and
     * computeCropRect all check for null.
     */
    private CropView cropView = null;
    /**
     * Taken before the crop is reset to the full frame, so mCropRectF holds the crop that was in
     * effect on entry and onCancel can restore it.
     */
    private ParametersModel params = null;
    /**
     * The crop view is added only after both the show animation has ended (ready) and the bottom
     * layout has a size (sizeKnown). Whichever event comes second calls updateCropView.
     */
    private boolean ready = false;
    private boolean sizeKnown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.binding = DataBindingUtil.inflate(inflater, R.layout.fragment_editor_feature_cut, container, false);
        return binding.getRoot();
    }

    /**
     * 底栏布局完成后调用，记录尺寸已知，必要时更新裁切框。
     */
    @Override
    protected void onBottomLayoutChanged(int left, int top, int right, int bottom) {
        super.onBottomLayoutChanged(left, top, right, bottom);
        //布局完成前cutViewParent的尺寸不可用，两个条件都满足后才添加裁切框
        sizeKnown = true;
        if (ready) {
            updateCropView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 由于应用的参数是否要被是否取决于用户的点击，最好的办法是把原来的备份号，然后取消的时候重新应用于系列属性上。
        params = tuner.getParams().cloneParams();
        // 进入时先显示完整画面。
        tuner.setCropRect(new RectF(0, 0, 1, 1));
        // Render now so the whole uncropped image is visible while the crop box is being set up.
        gestureView.requestRender();

        // Ratio方式：
        binding.freeLayout.setOnClickListener(this);
        // Every ratio row sends its clicks to onClick below, which maps the row's id to an aspect
        // ratio.
        binding.ratio11Layout.setOnClickListener(this);
        binding.ratio1911Layout.setOnClickListener(this);
        binding.ratio3111Layout.setOnClickListener(this);
        binding.ratio169Layout.setOnClickListener(this);
        binding.ratio32Layout.setOnClickListener(this);
        binding.ratio43Layout.setOnClickListener(this);
        binding.ratio45Layout.setOnClickListener(this);
        binding.ratio67Layout.setOnClickListener(this);
    }

    @Override
    protected void onConfirm() {
        // The box is only detached here; cropView keeps its reference, so computeCropRect can
        // still read its rectangles on the next line.
        if (cropView != null) {
            cropView.setVisibility(View.GONE);
            binding.cutViewParent.removeView(cropView);
        }
        // With no crop view ever created, computeCropRect returns the full frame (0,0)-(1,1).
        tuner.setCropRect(computeCropRect());
        gestureView.requestRender();
        super.onConfirm();
    }

    @Override
    protected void onCancel() {
        if (cropView != null) {
            cropView.setVisibility(View.GONE);
            binding.cutViewParent.removeView(cropView);
        }
        // Restores the crop from the entry snapshot, undoing the full-frame reset made in
        // onViewCreated.
        tuner.setCropRect(params.mCropRectF);
        gestureView.requestRender();
        super.onCancel();
    }

    @Override
    protected void onShowAnimationEnd() {
        super.onShowAnimationEnd();

        ready = true;
        if (sizeKnown) {
            updateCropView();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Clicks that arrive before updateCropView has created the box are ignored.
        if (cropView == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.mLlFree:
                // The free row passes 0 by 0. Every other row passes the ratio's width then its
                // height, for example 16 by 9, or 4 by 5 for a portrait box.
                cropView.setAspectRatio(0.0f, 0.0f, true);
                break;
            case R.id.mLl11:
                cropView.setAspectRatio(1.0f, 1.0f, true);
                break;
            case R.id.mLl1911:
                cropView.setAspectRatio(19.1f, 10f, true);
                break;
            case R.id.mLl3111:
                cropView.setAspectRatio(3.0f, 1.11f, true);
                break;
            case R.id.mLl169:
                cropView.setAspectRatio(16.0f, 9.0f, true);
                break;
            case R.id.mLl32:
                cropView.setAspectRatio(3f, 2f, true);
                break;
            case R.id.mLl43:
                cropView.setAspectRatio(4f, 3f, true);
                break;
            case R.id.mLl45:
                cropView.setAspectRatio(4f, 5f, true);
                break;
            case R.id.mLl67:
                cropView.setAspectRatio(6f, 7f, true);
                break;
        }
    }

    /**
     * Fits a box with the image's displayed aspect ratio inside cutViewParent. It hands that size
     * to the crop view and adds the view if it is not already a child. It can run more than once,
     * because onBottomLayoutChanged calls it on every layout pass once ready is set.
     */
    private void updateCropView() {
        // Uses the renderer's output size, which is swapped below when the image is shown rotated
        // by a quarter turn.
        int imageWidth = renderer.getOutWidth();
        int imageHeight = renderer.getOutHeight();
        // 旋转90/270度时交换宽高。
        if (tuner.getParams().mRotation == Rotation.ROTATION_90
                || tuner.getParams().mRotation == Rotation.ROTATION_270) {
            imageWidth = renderer.getOutHeight();
            imageHeight = renderer.getOutWidth();
        }

        // Clamping to 1 keeps the divisions below from dividing by zero before the renderer has an
        // output size.
        if (imageWidth <= 0) imageWidth = 1;
        if (imageHeight <= 0) imageHeight = 1;
        int viewWidth = binding.cutViewParent.getWidth();
        int viewHeight = binding.cutViewParent.getHeight();
        // Portrait or square images are first fitted to the parent's height. Example: image
        // 1080x1920 in a 1000x800 parent gives width 1080*800/1920 = 450, which fits, so the box
        // is 450x800. Image 1000x2000 in a 300x800 parent gives width 400, which is too wide, so
        // width becomes 300 and height 2000*300/1000 = 600.
        if (imageWidth <= imageHeight) {
            viewWidth = Math.round(imageWidth * viewHeight / imageHeight);
            if (viewWidth > binding.cutViewParent.getWidth()) {
                viewWidth = binding.cutViewParent.getWidth();
                viewHeight = Math.round(imageHeight * viewWidth / imageWidth);
            }
        } else {
            // Landscape images are first fitted to the parent's width. Example: image 2000x1000 in
            // a 1000x800 parent gives height 1000*1000/2000 = 500, which fits, so the box is
            // 1000x500.
            viewHeight = Math.round(imageHeight * viewWidth / imageWidth);
            if (viewHeight > binding.cutViewParent.getHeight()) {
                viewHeight = binding.cutViewParent.getHeight();
                viewWidth = Math.round(imageWidth * viewHeight / imageHeight);
            }
        }

        // The tag lets the parent be searched for an existing crop view, so repeated calls resize
        // the same view instead of adding a second one.
        String tag = CropView.class.getSimpleName();
        if (cropView == null) {
            cropView = new CropView(getContext());
            cropView.setTag(tag);
        }
        cropView.setImageSize(viewWidth, viewHeight);
        // Also re-adds the view if a confirm or cancel has removed it while the reference was
        // kept.
        if (binding.cutViewParent.findViewWithTag(tag) == null) {
            binding.cutViewParent.addView(cropView);
        }
    }

    /**
     * 获取裁切区域在原始View中得占比(转换位置)j。
     * <ul>
     *     <li>在NORMAL位置，为maxClipRectF顶层和cutViewRegion顶层得距离(cutViewRegion.top - maxClipRectF.top)
     *     除以maxClipRectF的height。其他位置以此类推</li>
     * </ul>
     */
    private RectF computeCropRect() {
        // Full-frame default, returned unchanged when no crop view exists.
        RectF rect = new RectF(0f, 0f, 1f, 1f);
        if (cropView == null) {
            return rect;
        }

        RectF maxClipRectF = cropView.getMaxClipRectF();
        RectF cutViewRect = cropView.getCutViewRect();
        Rotation rotation = tuner.getParams().mRotation;
        boolean isFlipHorizontal = tuner.getParams().isHorizontalFlip;
        boolean isFlipVertical = tuner.getParams().isVerticalFlip;

        // Example with maxClipRectF (100,200)-(500,600) and cutViewRect (200,200)-(300,400): left
        // (200-100)/400 = 0.25, right 0.5, top 0, bottom 0.5.
        if (rotation == Rotation.NORMAL) {
            rect.left = (cutViewRect.left - maxClipRectF.left) / maxClipRectF.width();
            rect.right = (cutViewRect.right - maxClipRectF.left) / maxClipRectF.width();
            rect.top = (cutViewRect.top - maxClipRectF.top) / maxClipRectF.height();
            rect.bottom = (cutViewRect.bottom - maxClipRectF.top) / maxClipRectF.height();
        } else if (rotation == Rotation.ROTATION_90) {
            rect.left = 1 - (cutViewRect.bottom - maxClipRectF.top) / maxClipRectF.height();
            rect.right = 1 - (cutViewRect.top - maxClipRectF.top) / maxClipRectF.height();
            rect.top = (cutViewRect.left - maxClipRectF.left) / maxClipRectF.width();
            rect.bottom = (cutViewRect.right - maxClipRectF.left) / maxClipRectF.width();
        } else if (rotation == Rotation.ROTATION_180) {
            rect.left = 1 - (cutViewRect.right - maxClipRectF.left) / maxClipRectF.width();
            rect.right = 1 - (cutViewRect.left - maxClipRectF.left) / maxClipRectF.width();
            rect.top = 1 - (cutViewRect.bottom - maxClipRectF.top) / maxClipRectF.height();
            rect.bottom = 1 - (cutViewRect.top - maxClipRectF.top) / maxClipRectF.height();
        } else if (rotation == Rotation.ROTATION_270) {
            rect.left = (cutViewRect.top - maxClipRectF.top) / maxClipRectF.height();
            rect.right = (cutViewRect.bottom - maxClipRectF.top) / maxClipRectF.height();
            rect.top = 1 - (cutViewRect.right - maxClipRectF.left) / maxClipRectF.width();
            rect.bottom = 1 - (cutViewRect.left - maxClipRectF.left) / maxClipRectF.width();
        }

        // Flips are undone after rotation by mirroring the pair of edges. Example: left 0.25 and
        // right 0.5 become left 1-0.5 = 0.5 and right 1-0.25 = 0.75.
        if (isFlipHorizontal) {
            float temp = rect.left;
            rect.left = 1 - rect.right;
            rect.right = 1 - temp;
        }
        if (isFlipVertical) {
            float temp = rect.top;
            rect.top = 1 - rect.bottom;
            rect.bottom = 1 - temp;
        }

        return rect;
    }
}
