/*
 * Shows a horizontal strip of filters read from a bundled plist, applies the tapped one to the
 * shared tuner and redraws the preview, and lets a seek bar set the chosen filter's strength. When
 * the view is created, the fragment snapshots the tuner's parameters for cancel, takes the tuner's
 * current filter as the selection, builds the list and starts a background load. The parsed list
 * reaches the adapter on the UI thread. The seek bar is shown only after both the load and the
 * show animation have finished, and only for an adjustable filter. Cancel gives the snapshot's
 * filter back to the tuner, and confirm hides the seek bar before the base class handles it.
 */
package com.elvavik.kawaiicam.editor.feature;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.app.GlideHelper;
import com.elvavik.kawaiicam.app.GlideRequestManager;
import com.elvavik.kawaiicam.binding.BaseFilterFeatureBinding;
import com.elvavik.kawaiicam.common.util.ScrollUtil;
import com.elvavik.kawaiicam.common.widget.SmoothLayoutManager;
import com.elvavik.kawaiicam.editor.EditorFragment;
import com.elvavik.library.common.ClickUtils;
import com.elvavik.library.common.ScreenUtils;
import com.elvavik.library.task.PriorityTask;
import com.elvavik.library.task.TaskExecutor;
import com.elvavik.opengl.tune.ParametersModel;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FilterFragment extends EditorFragment {
    public static final String TAG = FilterFragment.class.getSimpleName();

    private BaseFilterFeatureBinding binding = null;
    /**
     * Backing list for the adapter; this class only replaces its contents as a whole, on the UI
     * thread, after a load.
     */
    private List<Filter> filters = new ArrayList<>();
    private FilterAdapter adapter = null;
    /**
     * The filter that is highlighted in the list and driven by the seek bar. It starts as the
     * tuner's filter, becomes the first loaded entry if that was null, and changes on each tap on
     * a different item.
     */
    private Filter selectedFilter = null;
    /**
     * Snapshot taken when the view is created; onCancel restores its filter.
     */
    private ParametersModel params = null;
    /**
     * The seek bar's visibility depends on both the show animation having ended (shown) and the
     * filter list having loaded (listLoaded). Whichever of the two finishes second calls
     * updateStrengthVisibility().
     */
    private AtomicBoolean shown = new AtomicBoolean(false);
    private AtomicBoolean listLoaded = new AtomicBoolean(false);

    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Both insets start at 2.5dp, so neighbouring items sit 5dp apart and the first and
            // last items also get 5dp from the edges.
            int left = ScreenUtils.dipToPx(getContext(), 2.5f);
            int right = ScreenUtils.dipToPx(getContext(), 2.5f);

            // The left inset doubles when this equals 0. The right inset doubles when it equals
            // the last index, getItemCount() - 1. A single item gets both.
            if (parent.getChildAdapterPosition(view) == 0) {
                left *= 2;
            }
            if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                right *= 2;
            }

            outRect.set(left, 0, right, 0);
        }
    };

    /**
     * Turns seek bar progress into a strength by dividing by 100, so progress 80 gives 0.8f. The
     * value is stored on the selected filter and sent to the tuner. The fromUser check ignores
     * setProgress calls made in code, so moving the bar on a tap does not rewrite a filter's
     * strength.
     */
    private SeekBar.OnSeekBarChangeListener strengthListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser || selectedFilter == null) {
                return;
            }

            selectedFilter.setStrength(progress / 100f);
            tuner.setFilterStrength(progress / 100f);
            gestureView.requestRender();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void setupRecycler() {
        adapter = new FilterAdapter(getContext());

        SmoothLayoutManager layoutManager = new SmoothLayoutManager(getContext());
        layoutManager.setOrientation(SmoothLayoutManager.HORIZONTAL);

        binding.filterList.setLayoutManager(layoutManager);
        binding.filterList.setHasFixedSize(true);
        binding.filterList.addItemDecoration(itemDecoration);
        // With no item animator, the notifyItemChanged calls made on selection repaint the
        // highlights without a change animation.
        binding.filterList.setItemAnimator(null);
        binding.filterList.setAdapter(adapter);

        // With no selection the bar starts at 80. Otherwise it starts at the strength times 100,
        // truncated, so 0.755 gives 75.
        binding.filterStrengthSeekBar.setProgress(selectedFilter == null ? 80 : (int)(selectedFilter.getStrength() * 100));
        binding.filterStrengthSeekBar.setOnSeekBarChangeListener(strengthListener);
    }

    private void loadFilters() {
        // Parses the filter plist off the main thread into a new list, which replaces the filters
        // list on the main thread. Any exception is printed and the filters list stays as it was.
        TaskExecutor.getInstance().execute(new PriorityTask("LoadFilterTask") {
            @Override
            public void doWork() {
                // Try-with-resources closes the stream even if parsing throws. The root must be an
                // array of dictionaries with title, filter, icon and color keys. Another root type
                // or a missing key throws, and the catch below drops the whole load.
                try (InputStream in = getContext().getAssets().open("filter/FilterConfig.plist")) {
                    final List<Filter> loaded = new ArrayList<>();

                    // Stays 0 when no entry matches the current selection, so the list then
                    // scrolls to the start.
                    int selectedPos = 0;
                    NSArray plist = (NSArray)PropertyListParser.parse(in);

                    if (plist != null) {
                        for (int i = 0; i < plist.count(); i++) {
                            Filter filter = new Filter();

                            NSDictionary dict = (NSDictionary)plist.objectAtIndex(i);

                            filter.setName(dict.objectForKey("title").toJavaObject().toString());
                            filter.setMaterial(dict.objectForKey("filter").toJavaObject().toString());
                            filter.setThumbnail(dict.objectForKey("icon").toJavaObject().toString());
                            filter.setColor(dict.objectForKey("color").toJavaObject().toString());

                            // Matching is by name. The fresh copy takes over the current strength,
                            // and if names repeat, the last match's index wins.
                            if (selectedFilter != null && filter.getName().equals(selectedFilter.getName())) {
                                filter.setStrength(selectedFilter.getStrength());
                                selectedPos = i;
                            }

                            loaded.add(filter);
                        }
                    }

                    // An empty plist or a gone or finishing activity ends the load here.
                    // listLoaded then stays false, so neither path updates the seek bar.
                    if (loaded.size() <= 0 || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    // Without an initial filter the first entry is selected, which agrees with
                    // selectedPos 0.
                    if (selectedFilter == null) {
                        selectedFilter = loaded.get(0);
                    }

                    final int position = selectedPos;
                    // Posting to the list view moves the swap onto the UI thread, where the
                    // adapter reads filters.
                    binding.filterList.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing and refilling keeps the same list instance that the adapter
                            // and the click handler read.
                            filters.clear();
                            filters.addAll(loaded);
                            adapter.notifyDataSetChanged();
                            binding.filterList.scrollToPosition(position);

                            // Marks the list as ready. The seek bar is updated now only if the
                            // show animation has already ended. Otherwise onShowAnimationEnd()
                            // does it.
                            listLoaded.set(true);
                            if (shown.get()) {
                                updateStrengthVisibility();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Filters whose material is o1.png have no strength control.
    private boolean isStrengthAdjustable() {
        return selectedFilter != null && !"o1.png".equals(selectedFilter.getMaterial());
    }

    private void updateStrengthVisibility() {
        binding.filterStrengthSeekBar.setVisibility(isStrengthAdjustable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_editor_filter, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Copy of the tuner's parameters on entry; onCancel hands its filter back to the tuner.
        params = tuner.getParams().cloneParams();
        // The tuner's own filter, so a strength drag leaves the snapshot as it was.
        selectedFilter = tuner.getParams().mFilter;

        // setupRecycler must run before loadFilters, because the posted update uses adapter and
        // binding.filterList.
        setupRecycler();
        loadFilters();
    }

    @Override
    protected void onConfirm() {
        binding.filterStrengthSeekBar.setVisibility(View.GONE);
        super.onConfirm();
    }

    @Override
    protected void onCancel() {
        binding.filterStrengthSeekBar.setVisibility(View.GONE);
        // Puts the entry filter back into the tuner and redraws before the base class handles the
        // cancel.
        tuner.setFilter(params.mFilter);
        gestureView.requestRender();
        super.onCancel();
    }

    @Override
    protected void onShowAnimationEnd() {
        super.onShowAnimationEnd();
        shown.set(true);
        if (listLoaded.get()) {
            updateStrengthVisibility();
        }
    }

    private class FilterAdapter extends RecyclerView.Adapter {
        private GlideRequestManager requestManager = null;
        private RequestOptions requestOptions = null;

        public FilterAdapter(Context context) {
            // Thumbnails are decoded center-cropped to a 55dp square. The memory cache stays on
            // and the disk cache is off.
            requestOptions = new RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .override(ScreenUtils.dipToPx(context, 55f));
        }

        private int colorOf(Filter filter) {
            // The plist colour is stored as hex digits without '#', so "FF6699" becomes #FF6699.
            // Color.parseColor throws on a malformed value.
            return Color.parseColor("#" + filter.getColor());
        }

        private int translucentColor(Filter filter) {
            // Prefixes alpha 0x80, about half opacity, which works only when the plist colour has
            // exactly six hex digits.
            return Color.parseColor("#80" + filter.getColor());
        }

        private String assetUri(String file) {
            return "file:///android_asset/filter/" + file;
        }

        /**
         * Linear search by name. It returns 0 when nothing is selected or nothing matches, so in
         * that case row 0 is refreshed.
         */
        private int selectedPosition() {
            for (int i = 0; i < filters.size(); i++) {
                Filter f = filters.get(i);
                if (selectedFilter != null && selectedFilter.getName().equals(f.getName())) {
                    return i;
                }
            }
            return 0;
        }

        private GlideRequestManager getRequestManager() {
            // Created lazily on first bind.
            if (requestManager == null) {
                requestManager = GlideHelper.with(getContext());
            }
            return requestManager;
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_editor_filter, null);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (!(holder instanceof FilterViewHolder)) {
                return;
            }

            if (position < 0 || position >= filters.size()) {
                return;
            }

            Filter filter = filters.get(position);
            FilterViewHolder vh = (FilterViewHolder) holder;

            getRequestManager()
                    .loadString(assetUri(filter.getThumbnail()))
                    .apply(requestOptions)
                    .into(vh.thumbnail);
            vh.nameText.setText(filter.getName());

            if (!TextUtils.isEmpty(filter.getColor())) {
                GradientDrawable gradientDrawable = (GradientDrawable)vh.nameText.getBackground();
                if (gradientDrawable != null) {
                    gradientDrawable.setColor(colorOf(filter));
                }
            }

            // Transparent by default, so a recycled holder loses an earlier highlight. Only the
            // selected row gets its colour at half alpha.
            int coverColor = Color.parseColor("#00000000");

            if (selectedFilter != null && selectedFilter.getName().equals(filter.getName())) {
                coverColor = translucentColor(filter);
            }

            GradientDrawable gradientDrawable = (GradientDrawable)vh.cover.getBackground();

            if (gradientDrawable != null) {
                gradientDrawable.setColor(coverColor);
            }
        }

        private class FilterViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnail = null;
            private TextView nameText = null;
            private ImageView cover = null;

            public FilterViewHolder(View itemView) {
                super(itemView);

                thumbnail = itemView.findViewById(R.id.iv_thumbnail);
                cover = itemView.findViewById(R.id.iv_cover);
                nameText = itemView.findViewById(R.id.tv_name);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickUtils.isFastDoubleClick()) {
                            return;
                        }

                        // Tapping the filter that is already selected does nothing.
                        Filter filter = filters.get(FilterViewHolder.this.getAdapterPosition());
                        if (selectedFilter != null && selectedFilter.getName().equals(filter.getName())) {
                            return;
                        }

                        // Refreshes both the tapped row and the old selection. selectedPosition()
                        // still finds the old row because selectedFilter changes only further
                        // down. The rebinds run later, so they draw the new state.
                        FilterAdapter.this.notifyItemChanged(FilterViewHolder.this.getAdapterPosition());
                        FilterAdapter.this.notifyItemChanged(selectedPosition());

                        tuner.setFilter(filter);
                        gestureView.requestRender();

                        // Moves the bar to the new filter's strength, so 0.6 gives 60. Because the
                        // change is made in code, strengthListener ignores it.
                        binding.filterStrengthSeekBar.setProgress((int)(filter.getStrength() * 100));
                        selectedFilter = filter;
                        ScrollUtil.scrollToVisiblePosition(binding.filterList, FilterViewHolder.this.getAdapterPosition());

                        // Shows or hides the bar for the new selection, for example hiding it for
                        // o1.png.
                        updateStrengthVisibility();
                    }
                });
            }
        }
    }
}
