/*
 * Horizontal filter picker. It reads filter entries from a plist asset on a background task and
 * shows each one in a RecyclerView as a thumbnail, a name on a coloured label, and a tinted cover
 * when selected. Taps are reported to a listener. onViewCreated sets up the list and then starts
 * loading, and the loaded list is swapped in on the UI thread with the first entry selected.
 * Adapter binding, click handling, setFilterStrength and hasSelectedFilter all share
 * selectedFilter, and filters are matched by name.
 */
package com.elvavik.kawaiicam.camera;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.app.GlideHelper;
import com.elvavik.kawaiicam.app.GlideRequestManager;
import com.elvavik.kawaiicam.binding.BaseFilterListBinding;
import com.elvavik.kawaiicam.common.BaseFragment;
import com.elvavik.kawaiicam.common.util.ScrollUtil;
import com.elvavik.kawaiicam.common.widget.SmoothLayoutManager;
import com.elvavik.library.common.ClickUtils;
import com.elvavik.library.common.ScreenUtils;
import com.elvavik.library.task.PriorityTask;
import com.elvavik.library.task.TaskExecutor;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FilterFragment extends BaseFragment{

    public static final String TAG = "FilterFragment";

    private BaseFilterListBinding binding = null;
    /**
     * Backing list for the adapter; replaced only inside the posted runnable in loadFilters.
     */
    private List<Filter> filters = new ArrayList<>();
    private FilterAdapter adapter = null;
    /**
     * Compared with other filters by name, not by object identity.
     */
    private Filter selectedFilter = null;
    private FilterSelectedListener listener = null;
    /**
     * Each item gets 2.5 dp on each side, so neighbours are 5 dp apart. The outer edges are
     * doubled to 5 dp. With a single item only its left edge is doubled, because the checks are if
     * / else-if.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int leftMargin = ScreenUtils.dipToPx(FilterFragment.this.getContext(),2.5f);
            int rightMargin = ScreenUtils.dipToPx(FilterFragment.this.getContext(),2.5f);
            if (parent.getChildAdapterPosition(view) == 0) {
                leftMargin *= 2;
            } else if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                rightMargin *= 2;
            }
            outRect.set(leftMargin, 0, rightMargin, 0);
        }
    };

    /**
     * A null item animator makes notifyItemChanged redraw a row directly, without the change
     * animation.
     */
    private void setupRecyclerView() {
        adapter = new FilterAdapter(getContext());
        SmoothLayoutManager manager =  new SmoothLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        binding.filterList.setLayoutManager(manager);
        binding.filterList.setHasFixedSize(true);
        binding.filterList.addItemDecoration(itemDecoration);
        binding.filterList.setItemAnimator(null);
        binding.filterList.setAdapter(adapter);
    }

    /**
     * Runs as a PriorityTask on TaskExecutor and reads into its own list, which replaces filters on
     * the UI thread. An exception while reading ends loading: the list stays as it was, no filter
     * is selected and the list is not refreshed.
     */
    private void loadFilters() {
        TaskExecutor.getInstance().execute(new PriorityTask("LoadFilterTask") {
            @Override
            public void doWork() {
                try {
                    // Filled here and handed to the UI thread, which alone changes filters.
                    final List<Filter> loaded = new ArrayList<>();

                    NSArray root;
                    // The stream is closed by try-with-resources even when parsing throws.
                    try (InputStream in = FilterFragment.this.getContext().getAssets().open("filter/FilterConfig.plist")) {
                        // The root must be an array; any other type throws here and is caught
                        // below.
                        root = (NSArray) PropertyListParser.parse(in);
                    }
                    if (root != null) {
                        for (int i = 0; i < root.count(); i++) {
                            Filter filter = new Filter();
                            NSDictionary dict = (NSDictionary) root.objectAtIndex(i);
                            // Each entry must be a dictionary holding title, filter, icon and
                            // color, and each is read as a string.
                            filter.setName(dict.objectForKey("title").toJavaObject().toString());
                            filter.setMaterial(dict.objectForKey("filter").toJavaObject().toString());
                            filter.setThumbnail(dict.objectForKey("icon").toJavaObject().toString());
                            filter.setColor(dict.objectForKey("color").toJavaObject().toString());
                            loaded.add(filter);
                        }
                    }

                    // The first filter becomes the default selection, only when at least one was
                    // loaded and getActivity() is non-null and not finishing.
                    if (loaded.size() > 0 && FilterFragment.this.getActivity() != null && !FilterFragment.this.getActivity().isFinishing()) {
                        // View.post runs the list and adapter calls on the UI thread instead of
                        // inside the task.
                        binding.filterList.post(new Runnable() {
                            @Override
                            public void run() {
                                // The list is cleared first, so a second load replaces the entries
                                // instead of adding to them.
                                filters.clear();
                                filters.addAll(loaded);
                                // The default is selected without calling the listener, so the
                                // camera is not told about it.
                                selectedFilter = filters.get(0);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_filter, container, false);
        return binding.getRoot();
    }

    /**
     * Does nothing until a filter is selected.
     */
    public void setFilterStrength(float strength) {
        if (selectedFilter != null) {
            selectedFilter.setStrength(strength);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
        loadFilters();
    }

    public void setOnFilterSelectedListener(FilterSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Binds filters to rows and handles row taps; it reads and writes the fragment's filters and
     * selectedFilter directly.
     */
    private class FilterAdapter extends RecyclerView.Adapter {

        private GlideRequestManager requestManager = null;
        private RequestOptions requestOptions = null;

        private class FilterViewHolder extends RecyclerView.ViewHolder {

            private ImageView thumbnailView = null;
            private TextView nameView = null;
            private ImageView coverView = null;

            public FilterViewHolder(View itemView) {
                super(itemView);
                thumbnailView = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
                coverView = (ImageView) itemView.findViewById(R.id.iv_cover);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                // Each row recolours its own backgrounds, not the state all inflated copies share.
                coverView.getBackground().mutate();
                nameView.getBackground().mutate();
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickUtils.isFastDoubleClick()) {
                            return;
                        }
                        Filter filter = filters.get(FilterViewHolder.this.getAdapterPosition());
                        // Tapping the filter that is already selected does nothing.
                        if (selectedFilter != null && selectedFilter.getName().equals(filter.getName())) {
                            return;
                        }
                        //保留上次选中项，并更新本次选中项
                        FilterAdapter.this.notifyItemChanged(FilterViewHolder.this.getAdapterPosition());
                        // findSelectedPosition runs before selectedFilter is reassigned, so it
                        // returns the previous row. Redrawing both rows moves the cover from the
                        // old row to the new one.
                        FilterAdapter.this.notifyItemChanged(findSelectedPosition());
                        //回调
                        selectedFilter = filter;
                        if (listener != null) {
                            listener.onFilterSelected(filter);
                        }
                        // Scrolls so the tapped row is fully visible.
                        ScrollUtil.scrollToVisiblePosition(binding.filterList, FilterViewHolder.this.getAdapterPosition());
                    }
                });
            }
        }

        public FilterAdapter(Context context) {
            // Thumbnails skip the disk cache, may use the memory cache, and are centre-cropped to
            // 55 dp.
            requestOptions = new RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .override(ScreenUtils.dipToPx(context, 55));
        }

        /**
         * Colours are stored without '#', so "FF8800" is parsed as "#FF8800".
         */
        private int getFilterColor(Filter filter) {
           return Color.parseColor("#" + filter.getColor());
        }

        private String getThumbnailUrl(String name) {
            return "file:///android_asset/filter/" + name;
        }

        private int getShadowColor(Filter filter) {
            // Adding 80 gives alpha 0x80, about half opacity. This assumes six hex digits, because
            // "#80" plus eight digits is not a valid colour.
            return Color.parseColor("#80" + filter.getColor());
        }

        private int findSelectedPosition() {
            for (int i = 0; i < filters.size(); i++) {
                Filter filter = filters.get(i);
                if (selectedFilter != null && selectedFilter.getName().equals(filter.getName())) {
                    return i;
                }
            }
            // Returns 0 when nothing matches, including when nothing is selected.
            return 0;
        }

        private GlideRequestManager getRequestManager() {
            if (requestManager == null) {
                // Created on the first bind and reused for every later thumbnail load.
                requestManager = GlideHelper.with(FilterFragment.this.getContext());
            }
            return requestManager;
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without a parent, so the RecyclerView supplies its layout
            // params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, null);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Out-of-range positions and other holder types are skipped, which leaves the row's
            // old content.
            if ((holder instanceof FilterViewHolder) && position >= 0 && position < filters.size()) {
                Filter filter = filters.get(position);
                FilterViewHolder filterHolder = (FilterViewHolder) holder;
                //load thumbnail
                getRequestManager()
                        .loadString(getThumbnailUrl(filter.getThumbnail()))
                        .apply(requestOptions)
                        .into(filterHolder.thumbnailView);
                //setname
                filterHolder.nameView.setText(filter.getName());
                //set color
                if (!TextUtils.isEmpty(filter.getColor())) {
                    GradientDrawable drawable =  (GradientDrawable) filterHolder.nameView.getBackground();
                    if (drawable != null) {
                        drawable.setColor(getFilterColor(filter));
                    }
                }
                //cover
                int coverColor = Color.parseColor("#00000000");
                if (selectedFilter != null && selectedFilter.getName().equals(filter.getName())) {
                    coverColor = getShadowColor(filter);
                }
                GradientDrawable coverDrawable = (GradientDrawable) filterHolder.coverView.getBackground();
                if (coverDrawable != null) {
                    coverDrawable.setColor(coverColor);
                }
            }
        }
    }


    public boolean hasSelectedFilter() {
        // False when nothing is selected or when the selected filter's material is "o1.png".
        // CameraFragment uses this to decide whether the seek bar is shown.
        if (selectedFilter == null || "o1.png".equals(selectedFilter.getMaterial())) {
            return false;
        }
        return true;
    }

    /**
     * Implemented by CameraFragment to receive each new selection made by a tap.
     */
    public interface FilterSelectedListener {
        void onFilterSelected(Filter filter);
    }
}
