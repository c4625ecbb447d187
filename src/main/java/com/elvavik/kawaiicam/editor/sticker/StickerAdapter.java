/*
 * Shows sticker thumbnails from the app's assets in a RecyclerView and reports the tapped item to
 * a listener. Each bind turns the item's path into an asset URI and loads it through a lazily
 * created Glide request manager, using one set of request options. Callers set the list and the
 * listener; the count, bind and click code read them directly.
 */
package com.elvavik.kawaiicam.editor.sticker;

import android.content.Context;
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
import com.elvavik.kawaiicam.editor.model.StickerItem;
import com.elvavik.library.common.ScreenUtils;

import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter {
    private List<StickerItem> stickers = null;
    private OnStickerClickListener listener = null;
    private GlideRequestManager imageLoader = null;
    /**
     * Built once in the constructor and reused for every thumbnail load.
     */
    private RequestOptions requestOptions = null;
    private Context context;

    public StickerAdapter(Context context) {
        this.context = context;
        // Keeps the memory cache, skips the disk cache, and centre-crops each thumbnail into a
        // 60dp square, since override with one value sets both width and height.
        requestOptions = new RequestOptions()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .override(ScreenUtils.dipToPx(context, 60f))
        ;
    }

    private String toAssetUrl(String assetPath) {
        return "file:///android_asset/" + assetPath;
    }

    /**
     * Created on first bind from the context given to the constructor, then reused.
     */
    private GlideRequestManager getImageLoader() {
        if (imageLoader == null) {
            imageLoader = GlideHelper.with(context);
        }
        return imageLoader;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound before setStickers is called.
        return stickers == null ? 0 : stickers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker, null);
        return new StickerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only sticker holders are bound; this adapter creates no other kind.
        if (holder instanceof StickerViewHolder) {
            StickerViewHolder viewHolder = (StickerViewHolder) holder;
            getImageLoader().loadString(toAssetUrl(stickers.get(position).path))
                    .apply(requestOptions)
                    .into(viewHolder.thumbnail);
        }
    }

    public void setOnStickerClickListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the caller's list by reference; getItemCount, onBindViewHolder and the click handler
     * all read from it.
     */
    public void setStickers(List<StickerItem> stickers) {
        this.stickers = stickers;
    }

    public interface OnStickerClickListener {
        void onStickerSelected(StickerItem item);
    }

    private class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail = null;

        public StickerViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_thumbnail);

            // Set once per holder and resolved at click time through getAdapterPosition, so a
            // recycled holder reports the item it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are dropped until a listener is set.
                    if (listener != null) {
                        listener.onStickerSelected(stickers.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
