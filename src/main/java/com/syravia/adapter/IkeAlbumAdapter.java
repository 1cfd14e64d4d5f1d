/*
 * Shows the user's albums as fixed-size cells, each with a cover, a name, a photo count and edit
 * and delete buttons. A non-empty cover path is turned into a remote URL by AppConfig.getImageUrl
 * with the "sq" variant, and an empty path falls back to the default frame drawable. The cover,
 * edit and delete views all share this adapter as their click listener and carry their bound
 * position in the tag, and onClick tells them apart by view id. Tapping the cover opens
 * PhotoActivity with the album, while edit and delete are forwarded to AlbumActivity, so the
 * context passed in must be that activity.
 */
package com.syravia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syravia.app.AppConfig;
import com.syravia.entity.IkeAlbum;
import com.syravia.printing.AlbumActivity;
import com.syravia.printing.PhotoActivity;
import com.syravia.printing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 相册列表页的RecycleView Adapter
 */
public class IkeAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context mContext;
    private ArrayList<IkeAlbum> mDataList = new ArrayList<>();

    /**
     * These defaults are always replaced by the constructor arguments.
     */
    private int itemWidth = 200;
    private int itemHeight = 200;

    /**
     * The list parameter is a raw ArrayList and is assigned unchecked, so its elements must be
     * IkeAlbum or onBindViewHolder fails at its get.
     */
    public IkeAlbumAdapter(Context context, ArrayList dataList, int itemWidthSize, int itemHeightSize) {
        mContext = context;
        mDataList = dataList;
        itemWidth = itemWidthSize;
        itemHeight = itemHeightSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, the root view carries no layout params from the XML, so the
        // next line supplies them from the constructor sizes.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_album,null);
        view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;

        IkeAlbum album = mDataList.get(position);
        String path = album.getCoverImg();

        // Only the exact empty string selects the fallback drawable; any other value is sent to
        // the loader.
        if (!"".equals(path)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_photo_frame) // resource or drawable
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoader.getInstance().displayImage(AppConfig.getImageUrl(path, "sq"), viewHolder.coverImg, options);
        } else {
            viewHolder.coverImg.setImageResource(R.drawable.default_photo_frame);
        }

        // Each tag holds the position from the last bind, boxed as an Integer, which onClick
        // unboxes with its int cast.
        viewHolder.coverImg.setTag(position);
        viewHolder.coverImg.setOnClickListener(this);
        viewHolder.editBtn.setTag(position);
        viewHolder.editBtn.setOnClickListener(this);
        viewHolder.delBtn.setTag(position);
        viewHolder.delBtn.setOnClickListener(this);
        viewHolder.albumName.setText(album.getAlbumName());
        viewHolder.photoCount.setText(album.getPhotoCount() + " 张");
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void onClick(View v) {
        // All three clickable views share this listener, so the view id decides the action.
        if (R.id.coverImage == v.getId()) {
            int position = (int) v.getTag();
            IkeAlbum album = mDataList.get(position);

            // This cast requires the adapter's context to be an Activity.
            Activity activity = (Activity) mContext;
            Intent intent = new Intent(activity, PhotoActivity.class);
            Bundle bundle = new Bundle();
            // The whole album object travels in the intent, which putSerializable allows only
            // because IkeAlbum is Serializable.
            bundle.putSerializable("albumData", album);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } else if (R.id.btnEdit == v.getId()) {
            int position = (int) v.getTag();
            IkeAlbum album = mDataList.get(position);
            // This cast and the one in the delete branch require the context to be an
            // AlbumActivity; any other activity throws ClassCastException here.
            AlbumActivity albumActivity = (AlbumActivity) mContext;
            albumActivity.editAlbum(album);
        } else if (R.id.btnDelete == v.getId()) {
            int position = (int) v.getTag();
            IkeAlbum album = mDataList.get(position);
            AlbumActivity albumActivity = (AlbumActivity) mContext;
            albumActivity.deleteAlbum(album);
        }
    }

    /**
     * The holder finds its views once at creation, so binds don't repeat the lookups.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImg;
        TextView albumName;
        TextView photoCount;
        ImageView editBtn;
        ImageView delBtn;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            coverImg = itemView.findViewById(R.id.coverImage);
            albumName = itemView.findViewById(R.id.albumTitle);
            photoCount = itemView.findViewById(R.id.photoCount);
            editBtn = itemView.findViewById(R.id.btnEdit);
            delBtn = itemView.findViewById(R.id.btnDelete);
        }
    }
}
