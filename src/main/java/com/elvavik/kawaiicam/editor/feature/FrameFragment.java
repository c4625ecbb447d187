/*
 * Lists frame thumbnails from an activity-scoped view model in a horizontal strip, and shows a
 * loading container while the view model reports loading. When the view is created, the fragment
 * first builds the list and then subscribes to the view model's loading flag and frame list, with
 * itself as the lifecycle owner. It then asks the view model to load. Each emitted list replaces
 * the adapter's items as a whole, followed by a full refresh. The view holders set no click
 * listener.
 */
package com.elvavik.kawaiicam.editor.feature;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.app.GlideHelper;
import com.elvavik.kawaiicam.app.GlideRequestManager;
import com.elvavik.kawaiicam.binding.BaseLoadingListBinding;
import com.elvavik.kawaiicam.common.widget.SmoothLayoutManager;
import com.elvavik.kawaiicam.editor.EditorFragment;
import com.elvavik.kawaiicam.editor.model.FrameItem;
import com.elvavik.kawaiicam.editor.model.FrameViewModel;
import com.elvavik.library.common.ScreenUtils;

import java.util.List;

public class FrameFragment extends EditorFragment {
    public static final String TAG = FrameFragment.class.getSimpleName();

    private BaseLoadingListBinding binding = null;
    private FrameAdapter adapter = null;
    private FrameViewModel viewModel;

    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Both insets start at 4dp, so items sit 8dp apart and the first and last items get
            // 8dp from the edges.
            int left = ScreenUtils.dipToPx(getContext(), 4f);
            int right = ScreenUtils.dipToPx(getContext(), 4f);

            if (parent.getChildAdapterPosition(view) == 0) {
                left *= 2;
            }
            if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                right *= 2;
            }

            outRect.set(left, 0, right, 0);
        }
    };

    private Observer<Boolean> visibilityObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            // A null value counts as false, so the loading container is visible only for an
            // explicit true.
            boolean visibility = aBoolean != null && aBoolean;
            binding.loadingContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    };

    private Observer<List<FrameItem>> itemsObserver = new Observer<List<FrameItem>>() {
        @Override
        public void onChanged(List<FrameItem> frameItems) {
            // The adapter keeps the emitted list itself, and the whole list is redrawn after each
            // emission.
            adapter.setItems(frameItems);
            adapter.notifyDataSetChanged();
        }
    };

    private void setupRecycler() {
        adapter = new FrameAdapter();

        SmoothLayoutManager layoutManager = new SmoothLayoutManager(getContext());
        layoutManager.setOrientation(SmoothLayoutManager.HORIZONTAL);

        binding.frameList.setLayoutManager(layoutManager);
        binding.frameList.addItemDecoration(itemDecoration);
        binding.frameList.setAdapter(adapter);
    }

    private void observeViewModel() {
        // Without an attached activity nothing is observed or loaded.
        if (getActivity() == null) {
            return;
        }

        // Scoping to the activity lets fragments of the same activity share one view model
        // instance.
        viewModel = ViewModelProviders.of(getActivity()).get(FrameViewModel.class);

        // With the fragment as lifecycle owner, updates arrive only while it is at least started,
        // and the observers are removed when it is destroyed.
        viewModel.getLoading().observe(this, visibilityObserver);
        viewModel.getFrames().observe(this, itemsObserver);

        viewModel.loadFrames();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_frame, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list must exist before observing, because both observers act on adapter and binding.
        setupRecycler();
        observeViewModel();
    }

    private class FrameAdapter extends RecyclerView.Adapter {
        private List<FrameItem> items = null;
        private GlideRequestManager requestManager = null;
        private RequestOptions requestOptions = null;

        private GlideRequestManager getRequestManager() {
            if (requestManager == null) {
                requestManager = GlideHelper.with(getContext());
            }

            return requestManager;
        }

        @Override
        public int getItemCount() {
            // Before the first emission the list is null and counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, null);
            return new FrameViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (!(holder instanceof FrameViewHolder)) {
                return;
            }

            // Skips positions that are outside the current list.
            if (items == null || position >= items.size()) {
                return;
            }

            final FrameViewHolder vh = (FrameViewHolder) holder;
            FrameItem item = items.get(position);
            // The thumbnail string is passed to Glide as given.
            getRequestManager()
                    .loadString(item.mThumbnail)
                    .apply(getRequestOptions())
                    .into(vh.thumbnail);

        }

        public void setItems(List<FrameItem> items) {
            this.items = items;
        }

        /**
         * Built on first use, because the sizes need getContext(). Thumbnails are cropped to
         * 60x80dp, with no disk cache.
         */
        public RequestOptions getRequestOptions() {
            if (requestOptions == null) {
                requestOptions = new RequestOptions()
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerCrop()
                        .override(ScreenUtils.dipToPx(getContext(), 60), ScreenUtils.dipToPx(getContext(), 80));
            }

            return requestOptions;
        }

        private class FrameViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnail;

            public FrameViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.iv_thumbnail);
            }
        }
    }
}
