/*
 * Shows a list of photo buckets, each row with a cover taken from the bucket's first image, its
 * name and its photo count. Row views are created with the adapter itself as their click listener.
 * Each bind stores the bucket id in the row's tag, and onClick reads that tag back and hands the
 * id to the registered OnItemClickListener. The listener can be set at any time, because it is
 * looked up on each click.
 */
package com.syravia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syravia.entity.PhotoBucket;
import com.syravia.printing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One adapter instance serves as the click listener for every row, so a click carries no position
 * and the row is identified only by its tag.
 */
public class BucketChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context mContext;
    private ArrayList<PhotoBucket> mDataList;

    private OnItemClickListener mOnItemClickListener = null;

    public BucketChooseAdapter(Context context, ArrayList<PhotoBucket> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching keeps the row layout's own layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_bucket, parent,false);
        view.setOnClickListener(this);
        return new BucketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BucketViewHolder bucketHolder = (BucketViewHolder) holder;
        PhotoBucket bucket = mDataList.get(position);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.buffer)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The first image, a PhotoItem, is the bucket's cover; the local path is turned into a file
        // URI for the loader. A bucket with no image has no cover.
        String uri = bucket.getImageList().size() > 0 ? "file://" + bucket.getImageList().get(0).getImagePath() : null;
        ImageLoader.getInstance().displayImage(uri, bucketHolder.bucketImg, options);
        bucketHolder.bucketName.setText(bucket.getBucketName());
        // The count comes from getCount and not from the image list's size, and it is shown inside
        // full-width parentheses.
        bucketHolder.bucketCount.setText("（" + bucket.getCount() + "张）");

        // Recycled rows have this tag overwritten on every bind, so a click always reports the
        // bucket currently shown in that row.
        bucketHolder.itemView.setTag(bucket.getBucketId());
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void onClick(View v) {
        // With no listener registered, clicks are silently ignored.
        if (null != mOnItemClickListener) {
            mOnItemClickListener.onSelectBucket(v.getTag().toString());
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    class BucketViewHolder extends RecyclerView.ViewHolder {
        ImageView bucketImg;
        TextView bucketName;
        TextView bucketCount;

        public BucketViewHolder(View itemView) {
            super(itemView);
            bucketImg = itemView.findViewById(R.id.bucket_img);
            bucketName = itemView.findViewById(R.id.bucket_name);
            bucketCount = itemView.findViewById(R.id.bucket_count);
        }
    }

    public interface OnItemClickListener {
        void onSelectBucket(String bucketId);
    }

}
