/*
 * Binds the photo grid for one folder. Each cell is a square one third of the screen's short side,
 * showing a centre-cropped thumbnail loaded through Glide, and a tap sends that photo's path to
 * the listener. setPics swaps the displayed list, and the caller follows it with
 * notifyDataSetChanged. itemSize is computed once in the constructor and used both for the cell
 * size and the decode size.
 */
package com.elvavik.kawaiicam.album;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.app.GlideRequestManager;
import com.elvavik.library.common.ScreenUtils;

import java.util.List;

public class PicAdapter extends RecyclerView.Adapter {

    private List<String> pics;
    private Context context;
    private OnPicClickListener listener;
    /**
     * Width of one cell in pixels. For example, a 1080 px short side gives 360 px, and 1081 px
     * also gives 360 because the cast truncates.
     */
    private int itemSize;
    private RequestOptions requestOptions;
    private GlideRequestManager requestManager;

    public PicAdapter(Context context) {
        this.context = context;
        // Three square thumbnails per row
        itemSize = (int) (ScreenUtils.getShortSide(context) / 3f);
    }

    private GlideRequestManager getRequestManager() {
        if (requestManager == null) {
            requestManager = com.elvavik.kawaiicam.app.GlideHelper.with(context);
        }
        return requestManager;
    }

    @Override
    public int getItemCount() {
        // Before setPics, or after it is given null, the grid is empty.
        if (pics == null) {
            return 0;
        } else {
            return pics.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPicViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPic((PicViewHolder) holder, position);
    }

    public void bindPic(PicViewHolder holder, int position) {
        if (position < 0 || pics != null && position > pics.size()) {
            return;
        }
        // Forces both sides to itemSize, creating params when inflation left none.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null) {
            params.width = itemSize;
            params.height = itemSize;
        } else {
            params = new ViewGroup.LayoutParams(itemSize, itemSize);
        }
        holder.itemView.setLayoutParams(params);
        // The listener receives the path at the position this cell was bound to.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPicSelected(pics.get(position));
            }
        });

        // Loads through the lazily created request manager, with options sized to the cell.
        getRequestManager().loadString(pics.get(position)).apply(getRequestOptions()).into(holder.thumb);
    }

    public void setListener(OnPicClickListener listener) {
        this.listener = listener;
    }

    public void setPics(List<String> pics) {
        this.pics = pics;
    }

    public PicViewHolder createPicViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so bindPic supplies the layout params.
        return new PicViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album_pic, null));
    }

    /**
     * Decodes to an itemSize square so the thumbnail matches its cell; unlike DirAdapter, it sets
     * no placeholder.
     */
    public RequestOptions getRequestOptions() {
        if (requestOptions == null) {
            requestOptions = new RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .override(itemSize, itemSize);
        }
        return requestOptions;

    }

    /**
     * Implemented by AlbumActivity to open the editor with the chosen path.
     */
    interface OnPicClickListener {
        void onPicSelected(String pic);
    }

    class PicViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;

        PicViewHolder(View v) {
            super(v);
            thumb = (ImageView) v.findViewById(R.id.mIvPic);
        }
    }
}
