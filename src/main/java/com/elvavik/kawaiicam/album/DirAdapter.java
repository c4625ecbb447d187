/*
 * Binds the folder list. Each row shows a folder's name and its first picture as a 50dp
 * centre-cropped thumbnail loaded through a Glide request manager, and a tap passes that folder's
 * AlbumBean to the listener. The rows come from setDirs and appear once the caller calls
 * notifyDataSetChanged. The request manager and the request options are both created on first use
 * and reused for every row.
 */
package com.elvavik.kawaiicam.album;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.app.GlideHelper;
import com.elvavik.kawaiicam.app.GlideRequestManager;
import com.elvavik.library.common.ScreenUtils;

import java.util.List;

public class DirAdapter extends RecyclerView.Adapter {

    private List<AlbumBean> dirs;
    private Context context;
    private OnDirClickListener listener;
    private RequestOptions requestOptions;
    private GlideRequestManager requestManager;

    public DirAdapter(Context context) {
        this.context = context;
    }

    /**
     * Created from the constructor's context on the first bind, then shared by all rows.
     */
    private GlideRequestManager getRequestManager() {
        if (requestManager == null) {
            requestManager = GlideHelper.with(context);
        }
        return requestManager;
    }

    @Override
    public int getItemCount() {
        // Before setDirs is called, the list shows no rows.
        if (dirs == null) {
            return 0;
        } else {
            return dirs.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDirViewHolder(parent, viewType);
    }

    public DirViewHolder createDirViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent gives the view no layout params from the XML root, so
        // bindDir supplies them.
        return new DirViewHolder(LayoutInflater.from(
                parent.getContext()).inflate(R.layout.item_album_dir, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDir((DirViewHolder) holder, position);
    }

    public void bindDir(DirViewHolder holder, int position) {
        if (position < 0 || dirs != null && position > dirs.size()) {
            return;
        }
        // Row height is forced to 70dp. When the view has no params, the width is set to the
        // screen's short side.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null) {
            params.height = ScreenUtils.dipToPx(context, 70.0F);
        } else {
            params = new ViewGroup.LayoutParams(ScreenUtils.getShortSide(context), ScreenUtils.dipToPx(context, 70.0F));
        }
        holder.itemView.setLayoutParams(params);
        // The listener receives the folder at the position this row was bound to.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDirSelected(dirs.get(position));
            }
        });
        holder.dirName.setText(dirs.get(position).getDirName());
        // The first picture of the directory serves as its cover
        getRequestManager().loadString(dirs.get(position).getPics().get(0)).apply(getRequestOptions()).into(holder.firstPic);
    }

    public void setListener(OnDirClickListener listener) {
        this.listener = listener;
    }

    public void setDirs(List<AlbumBean> dirs) {
        this.dirs = dirs;
    }

    /**
     * Keeps the memory cache, caches the decoded resource on disk, shows a placeholder colour
     * while loading and decodes to a 50dp square.
     */
    public RequestOptions getRequestOptions() {
        if (requestOptions == null) {
            int size = ScreenUtils.dipToPx(context, 50.0F);
            requestOptions = new RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .placeholder(R.color.color_ececec)
                    .override(size, size);
        }
        return requestOptions;
    }

    /**
     * Implemented by AlbumActivity to switch the grid to the chosen folder.
     */
    interface OnDirClickListener {
        void onDirSelected(AlbumBean album);
    }

    /**
     * Holds the cover image and name views of one row, looked up once when the row is created.
     */
    class DirViewHolder extends RecyclerView.ViewHolder {
        public ImageView firstPic;
        public TextView dirName;

        DirViewHolder(View v) {
            super(v);
            firstPic = (ImageView) v.findViewById(R.id.mIvFirstPic);
            dirName = (TextView) v.findViewById(R.id.mTvDirectoryName);
        }
    }
}
