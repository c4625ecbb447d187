/*
 * Lets the user pick stickers from a horizontal list, place them over the picture being edited,
 * and bake them into the picture on confirm. onCreateView inflates the binding. onViewCreated then
 * resets the shared PuzzleManager, builds the list and starts the activity-scoped
 * StickerViewModel, whose LiveData fills the adapter and toggles the loading view. On each
 * bottom-layout change, a transparent OverlayLayout is sized to the renderer's aspect ratio inside
 * the content layout and handed to PuzzleManager, which keeps placed stickers as its child views.
 * A click adds the sticker's asset bitmap through PuzzleManager, and onConfirm draws the overlay
 * into a bitmap the tuner applies.
 */
package com.elvavik.kawaiicam.editor.feature;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elvavik.camera.filter.utils.TextureRotationUtils;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.binding.StickerBaseBinding;
import com.elvavik.kawaiicam.common.widget.SmoothLayoutManager;
import com.elvavik.kawaiicam.editor.EditorFragment;
import com.elvavik.kawaiicam.editor.crop.OverlayLayout;
import com.elvavik.kawaiicam.editor.model.StickerGroup;
import com.elvavik.kawaiicam.editor.model.StickerItem;
import com.elvavik.kawaiicam.editor.model.StickerViewModel;
import com.elvavik.kawaiicam.editor.puzzle.utils.PuzzleBitmapLoader;
import com.elvavik.kawaiicam.editor.puzzle.utils.PuzzleManager;
import com.elvavik.kawaiicam.editor.puzzle.view.PuzzleItemView;
import com.elvavik.kawaiicam.editor.sticker.StickerAdapter;
import com.elvavik.library.common.ScreenUtils;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;
import com.elvavik.opengl.tune.ParametersModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 贴纸
 */
public class StickerFragment extends EditorFragment {

    public final static String TAG = "StickerFragment";
    private Logger logger = LoggerFactory.forTag(TAG);
    /**
     * Layer whose PuzzleItemView children are the placed stickers; it stays null until the first
     * onBottomLayoutChanged, then the same instance is reused on later passes.
     */
    private OverlayLayout stickerView;
    private LinearLayout contentLayout;
    /**
     * Singleton shared with other code; onViewCreated resets it so stickers from an earlier
     * session are not carried over.
     */
    private PuzzleManager puzzleManager;

    private StickerBaseBinding binding = null;
    private Handler handler = new Handler();
    private StickerAdapter adapter = null;
    private StickerViewModel viewModel = null;
    /**
     * Gives every item 3dp on each side and doubles the outer edge of the first and last items, so
     * at a density of 2 (3dp = 6px) the first item gets 12px left and 6px right.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int left = ScreenUtils.dipToPx(getContext(), 3.0F);
            int right = ScreenUtils.dipToPx(getContext(), 3.0F);
            // With a single item, position 0 takes this branch only, so its right gap stays
            // single.
            if (parent.getChildAdapterPosition(view) == 0) {
                // Start
                left *= 2;
            } else if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                // End
                right *= 2;
            }

            outRect.set(left, 0, right, 0);
        }
    };

    /**
     * Must run before initViewModel, because stickersObserver writes straight into adapter and
     * would find it null otherwise.
     */
    private void setupRecyclerView() {
        adapter = new StickerAdapter(getContext());
        adapter.setOnStickerClickListener(clickListener);

        SmoothLayoutManager layoutManager = new SmoothLayoutManager(getContext());
        layoutManager.setOrientation(SmoothLayoutManager.HORIZONTAL);
        binding.rvPuzzle.setLayoutManager(layoutManager);
        binding.rvPuzzle.addItemDecoration(itemDecoration);
        binding.rvPuzzle.setAdapter(adapter);
    }

    private StickerAdapter.OnStickerClickListener clickListener = new StickerAdapter.OnStickerClickListener() {
        @Override
        public void onStickerSelected(StickerItem item) {
            addSticker(item);
        }
    };

    private Observer<Boolean> loadingObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            // A null value counts as not loading, so the loading view is hidden.
            boolean loading = (aBoolean != null && aBoolean.booleanValue());
            binding.flLoadingContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    };

    private Observer<List<StickerGroup>> groupsObserver = new Observer<List<StickerGroup>>() {
        @Override
        public void onChanged(List<StickerGroup> stickerGroups) {
            if (stickerGroups == null) {
                return;
            }
        }
    };

    private Observer<List<StickerItem>> stickersObserver = new Observer<List<StickerItem>>() {
        @Override
        public void onChanged(List<StickerItem> stickerItems) {
            // Receives null when the view model found no sticker groups.
            adapter.setStickers(stickerItems);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Prunes stickers whose files are gone before adding, so they don't count toward the limit
     * below.
     */
    private void addSticker(StickerItem item) {
        removeInvalidStickers();
        if (TextUtils.isEmpty(item.path)) {
            return;
        }

        // Silently ignores the click once PuzzleManager reports 20 or more framed photos.
        if (puzzleManager.countFramedPhotos() >= 20) {
            return;
        } else {

            // Sticker paths are asset paths. The 2 passed to addPhoto must match the photo type
            // that removeInvalidStickers checks, or added stickers are never pruned.
            Bitmap bitmap = PuzzleBitmapLoader.loadAssetBitmap(item.path, getContext().getAssets());
            puzzleManager.addPhoto(item.path, bitmap, getContext(), null, 2, false, true);
            // Clears the old selection first so that only the newly added sticker ends up
            // selected.
            puzzleManager.clearSelectFlags();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    puzzleManager.selectLast();
                }
            });
        }
    }

    private void initViewModel() {
        if (getActivity() == null) {
            return;
        }
        // Scoped to the activity, so the view model and its loaded lists outlive this fragment's
        // view; the observers are tied to the fragment's lifecycle.
        viewModel = ViewModelProviders.of(getActivity()).get(StickerViewModel.class);
        viewModel.getLoading().observe(this, loadingObserver);
        viewModel.getGroups().observe(this, groupsObserver);
        viewModel.getStickers().observe(this, stickersObserver);

        // Runs on a background task; results arrive later through the three observers.
        viewModel.loadStickers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_sticker, container, false);
        return binding.getRoot();
    }

    @Override
    protected void onBottomLayoutChanged(int left, int top, int right, int bottom) {
        super.onBottomLayoutChanged(left, top, right, bottom);

        int rendererWidth = renderer.getWidth();
        // Zero or negative sizes become 1 so the ratio divisions below cannot divide by zero.
        rendererWidth = (rendererWidth <= 0 ? 1 : rendererWidth);
        int rendererHeight = renderer.getHeight();
        rendererHeight = (rendererHeight <= 0 ? 1 : rendererHeight);

        int layoutWidth = contentLayout.getWidth();
        int layoutHeight = contentLayout.getHeight();
        // Portrait or square: start from the full height. With content 1080x1200 and renderer
        // 3000x4000, the width is 1200*3000/4000 = 900, which fits, giving 900x1200. The integer
        // division truncates, so Math.round gets an already whole number.
        if (rendererWidth <= rendererHeight) {
            layoutWidth = Math.round(layoutHeight * rendererWidth / rendererHeight);

            if (layoutWidth > contentLayout.getWidth()) {
                layoutWidth = contentLayout.getWidth();
                layoutHeight = Math.round(layoutWidth * rendererHeight / rendererWidth);
            }
        } else {

            // Landscape: start from the full width. With content 1080x1200 and renderer 4000x3000,
            // the height is 1080*3000/4000 = 810, which fits, giving 1080x810.
            layoutHeight = Math.round(layoutWidth * rendererHeight / rendererWidth);
            if (layoutHeight > contentLayout.getHeight()) {
                layoutHeight = contentLayout.getHeight();
                layoutWidth = Math.round(layoutHeight * rendererWidth / rendererHeight);
            }
        }

        // The tag lets findViewWithTag below tell whether the layer is already a child of
        // contentLayout.
        String tag = OverlayLayout.class.getSimpleName();
        if (stickerView == null) {
            stickerView = new OverlayLayout(getContext());
            stickerView.setBackgroundColor(Color.TRANSPARENT);
            stickerView.setTag(tag);
        }

        ViewGroup.LayoutParams params = stickerView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A size change drops every placed sticker, because their positions belong to the old
        // size.
        if (params.width != layoutWidth || params.height != layoutHeight) {
            params.width = layoutWidth;
            params.height = layoutHeight;
            stickerView.setLayoutParams(params);
            stickerView.removeAllViews();
        }

        if (contentLayout.findViewWithTag(tag) == null) {
            contentLayout.addView(stickerView);
        }

        // Called on every layout pass, so PuzzleManager always points at the current layer.
        puzzleManager.init(getContext(), stickerView, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentLayout = binding.stickerLinearLayout;
        puzzleManager = PuzzleManager.getInstance();
        puzzleManager.reset();
        setupRecyclerView();
        initViewModel();
    }


    /**
     * The placed stickers are drawn, unselected, into a bitmap of the picture's size that the
     * tuner draws over the picture, so the renderer shows and saves them. They leave the overlay
     * layout, so a second OK adds nothing. The bitmap is in the picture's own coordinates: the
     * shown corners go where the crop, rotation and flips in force take them from, so later ones
     * move the stickers with the picture.
     */
    @Override
    protected void onConfirm() {
        // Only acts when there are stickers and the layer has been measured; otherwise it just
        // re-renders and closes.
        if (stickerView != null && stickerView.getChildCount() > 0 && stickerView.getWidth() > 0) {
            puzzleManager.clearSelectFlags();
            // The bitmap takes the renderer's output size, not the on-screen layer size.
            Bitmap overlay = Bitmap.createBitmap(renderer.getOutWidth(), renderer.getOutHeight(), Bitmap.Config.ARGB_8888);
            ParametersModel params = tuner.getParams();
            // Where the crop/rotate pass takes the shown corners from, as OffscreenBuffer.setTextureCoords sets it.
            float[] corners = TextureRotationUtils.createCropTextureCoords(params.mRotation, params.isHorizontalFlip, !params.isVerticalFlip, params.mCropRectF);
            // The coordinates are scaled as fractions: even entries (x) by the bitmap width and
            // odd entries (y) by the height, so 0.5 at an even index becomes 500 on a 1000px-wide
            // bitmap.
            for (int i = 0; i < corners.length; i++) {
                corners[i] *= i % 2 == 0 ? overlay.getWidth() : overlay.getHeight();
            }
            Matrix matrix = new Matrix();
            // The three point pairs map the layer's top-left, top-right and bottom-left corners
            // onto the first three scaled points. This sets an affine matrix that carries the
            // scale, crop, rotation and flips together.
            matrix.setPolyToPoly(new float[]{0, 0, stickerView.getWidth(), 0, 0, stickerView.getHeight()}, 0, corners, 0, 3);
            Canvas canvas = new Canvas(overlay);
            canvas.concat(matrix);
            stickerView.draw(canvas);
            stickerView.removeAllViews();
            tuner.addOverlay(overlay);
        }
        // Runs even when no stickers were baked, so the preview redraws on every confirm.
        gestureView.requestRender();
        super.onConfirm();
    }

    /**
     * A path counts as present only if AssetManager can open it; any IOException means it is
     * missing.
     */
    private boolean assetExists(String path) {
        try {
            getContext().getAssets().open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes placed stickers whose asset no longer opens. It then removes the second item if the
     * special photo's file is gone from disk, and marks the manager modified for each removal.
     */
    public void removeInvalidStickers() {
        if (stickerView == null) {
            return;
        }
        // Walks backwards so removing a child does not shift the indices still to be visited;
        // every child is taken to be a PuzzleItemView.
        for (int i = stickerView.getChildCount() - 1; i >= 0; i--) {
            PuzzleItemView itemView = (PuzzleItemView) stickerView.getChildAt(i);
            if (itemView != null && itemView.getPhotoType() == 2) {
                if (!assetExists(itemView.getPhotoPath())) {
                    puzzleManager.removePhoto(itemView);
                    puzzleManager.setModified(true);
                }
            }
        }
        // A null path means there is no special photo, so nothing more is checked.
        String path = puzzleManager.getSpecialPhotoPath();
        if (path == null) {
            return;
        }
        if (!new File(path).exists()) {
            puzzleManager.removeSecondItem();
            puzzleManager.setModified(true);
        }
    }
}
