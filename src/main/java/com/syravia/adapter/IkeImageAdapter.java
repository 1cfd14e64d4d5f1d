/*
 * Shows local photos chosen for upload as square cells, followed by one trailing "add more" cell.
 * getItemCount adds one to the list size, and getItemViewType gives the last position the add-more
 * type. Each photo cell flags images below UploadActivity's pixel limits. While the uploading flag
 * is set, it hides its delete button and shows a mask and spinner according to the photo's upload
 * state. Delete and add-more clicks go to the OnItemClickListener. setIsUploading does not redraw
 * anything, so cells reflect a changed flag only after they are rebound.
 */
package com.syravia.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syravia.entity.PhotoItem;
import com.syravia.printing.R;
import com.syravia.printing.UploadActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zyao89.view.zloading.ZLoadingView;

import java.util.ArrayList;

/**
 * 图片上传页中的图片列表 Adapter
 */
public class IkeImageAdapter extends RecyclerView.Adapter implements View.OnClickListener{

    private Context mContext;
    private ArrayList<PhotoItem> mDataList;

    /**
     * The view type values are per-instance constants that getItemViewType returns and
     * onCreateViewHolder switches on.
     */
    public final int TYPE_ITEM = 0;  // 图片列表 Item
    public final int TYPE_ADD_MORE = 1;  // 添加图片 Item

    private int itemWidth = 200;
    private OnItemClickListener mOnItemClickListener = null;
    /**
     * This flag is read only during binding.
     */
    private boolean isUploading = false;

    public IkeImageAdapter(Context context, ArrayList<PhotoItem> dataList, int itemWidthSize) {
        mContext = context;
        mDataList = dataList;
        itemWidth = itemWidthSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_image_upload,null);
            // itemWidth is used for both dimensions, so every cell is square; the add-more cell
            // below gets the same size.
            view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemWidth));
            viewHolder = new UploadHolder(view);
        } else if (viewType == TYPE_ADD_MORE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_image_addmore,null);
            view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemWidth));
            viewHolder = new AddMoreHolder(view);
        }

        // getItemViewType yields only the two known types, so the null initial value is not
        // returned for them.
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UploadHolder) {
            UploadHolder viewHolder = (UploadHolder) holder;
            PhotoItem photo = mDataList.get(position);

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.buffer)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            String uri = "file://" + photo.getImagePath();
            ImageLoader.getInstance().displayImage(uri, viewHolder.showImage, options);

            // The tag holds the holder rather than a position, so onClick asks it for its current
            // adapter position, which stays right after earlier items are removed.
            viewHolder.delBtn.setTag(viewHolder);
            viewHolder.delBtn.setOnClickListener(this);

            viewHolder.delBtn.setVisibility(isUploading ? View.GONE : View.VISIBLE);

            // A photo is flagged when either dimension is below its limit; for example, adequate
            // width with a too-small height still shows the warning.
            boolean pixelWarn = photo.getImageWidth() < UploadActivity.PHOTO_LIMIT_WIDTH || photo.getImageHeight() < UploadActivity.PHOTO_LIMIT_HEIGHT;
            viewHolder.pixelWarn.setVisibility(pixelWarn ? View.VISIBLE : View.GONE);

            // upload state 1: finished, 2: in progress
            if (isUploading && !pixelWarn) {
                viewHolder.maskView.setVisibility(photo.getUploadState() == 1 ? View.GONE : View.VISIBLE);
                viewHolder.loadingView.setVisibility(photo.getUploadState() == 2 ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.maskView.setVisibility(View.GONE);
                viewHolder.loadingView.setVisibility(View.GONE);
            }
        } else if (holder instanceof AddMoreHolder) {
            AddMoreHolder viewHolder = (AddMoreHolder) holder;
            viewHolder.addMoreBtn.setOnClickListener(this);

            // Only the opacity changes here; the click listener set just above stays attached.
            viewHolder.addMoreBtn.setAlpha(isUploading ? 0 : 1);
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the add-more cell, so an empty list still shows one cell.
        return mDataList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 photos the count is 4, so position 3 is the add-more cell and positions 0 to 2
        // are photos.
        if (position == getItemCount() - 1) {
            return TYPE_ADD_MORE;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * This returns the list the adapter itself reads, so changes made through it appear once the
     * adapter is notified.
     */
    public ArrayList<PhotoItem> getList() {
        return mDataList;
    }

    public void setIsUploading(boolean uploading) {
        isUploading = uploading;
    }

    public boolean getIsUploading() {
        return isUploading;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.del_img_btn) {
            UploadHolder viewHolder = (UploadHolder) v.getTag();
            int p = viewHolder.getAdapterPosition();
            // NO_POSITION occurs when the holder is being removed or a layout is pending, and the
            // click is dropped in that case.
            if (p != RecyclerView.NO_POSITION) {
                if (null != mOnItemClickListener) {
                    mOnItemClickListener.onDeleteItem(p);
                }
            }
        } else if (v.getId() == R.id.add_more_btn) {
            if (null != mOnItemClickListener) {
                mOnItemClickListener.onAddMore();
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * The photo holder carries the overlay views that onBindViewHolder toggles for the warning,
     * mask and spinner.
     */
    class UploadHolder extends RecyclerView.ViewHolder {
        ImageView showImage;
        ImageView delBtn;
        LinearLayout pixelWarn;
        View maskView;
        ZLoadingView loadingView;

        UploadHolder(View itemView) {
            super(itemView);

            showImage = itemView.findViewById(R.id.show_image);
            delBtn = itemView.findViewById(R.id.del_img_btn);
            pixelWarn = itemView.findViewById(R.id.upload_pixel_warn);
            maskView = itemView.findViewById(R.id.upload_mask_layer);
            loadingView = itemView.findViewById(R.id.upload_loading);
        }
    }

    class AddMoreHolder extends RecyclerView.ViewHolder {
        ConstraintLayout addMoreBtn;

        AddMoreHolder(View itemView) {
            super(itemView);
            addMoreBtn = itemView.findViewById(R.id.add_more_btn);
        }
    }

    /**
     * Deletion reports the adapter position at click time, and the listener is expected to change
     * the list and notify the adapter itself.
     */
    public interface OnItemClickListener {
        void onDeleteItem(int position);
        void onAddMore();
    }
}
