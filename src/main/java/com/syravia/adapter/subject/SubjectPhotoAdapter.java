/*
 * Shows one page's photos as square grid cells of the width it is given, plus one trailing
 * add-more cell. Photos of type 0 load from a URL built by AppConfig, and any other type loads
 * from a local file path, both through Universal Image Loader with memory and disk caching. A
 * photo tap reports its index and an add-more tap reports nothing, both through
 * SubjectPhotoListener. isPageShowAddMore must be set before binding, which the parent page
 * adapter does right after construction.
 */
package com.syravia.adapter.subject;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syravia.app.AppConfig;
import com.syravia.entity.subject.SubjectPhoto;
import com.syravia.printing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SubjectPhotoAdapter extends RecyclerView.Adapter implements View.OnClickListener {


    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public final int TYPE_ITEM = 0;
    public final int TYPE_ADD_MORE = 1;

    private ArrayList<SubjectPhoto> mDataList;
    private Context mContext;
    /**
     * Side length in pixels shared by photo cells and the add-more cell.
     */
    private int itemWidth = 200;

    public Boolean isPageShowAddMore = true;

    public SubjectPhotoAdapter(Context context, ArrayList<SubjectPhoto> dataList, int itemWidthSize) {
        mContext = context;
        mDataList = dataList;

        itemWidth = itemWidthSize;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the two defined ones falls through and returns null.
        if(viewType == TYPE_ITEM) {
            View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_subject_photo, null);

            // The same value is used for width and height, so cells stay square at the computed
            // column width.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemWidth);

            rootView.setLayoutParams(layoutParams);


            return new PhotoHolder(rootView);
        }else if(viewType == TYPE_ADD_MORE) {
            View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_image_addmore, null);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemWidth);
            rootView.setLayoutParams(layoutParams);

            return new AddMoreHolder(rootView);
        }
        return null;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class, which onCreateViewHolder chose from the view type.
        if(holder instanceof PhotoHolder) {
            final PhotoHolder photoHolder = (PhotoHolder) holder;
            SubjectPhoto subjectPhoto = mDataList.get(position);

            int type = subjectPhoto.getPhotoType();

            // 获取buffer logo
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.buffer)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            String uri = "";
            if(type == 0) {
                uri = AppConfig.getImageUrl(subjectPhoto.getPhotoPath(), "sq");
            }else {
                uri = "file://" + subjectPhoto.getPhotoItem().getImagePath();
            }
            ImageLoader.getInstance().displayImage(uri, photoHolder.photoImage, options);

            // The photo index travels in the tag so the shared onClick can report it.
            photoHolder.photoImage.setTag(position);
            photoHolder.photoImage.setOnClickListener(this);
        }else if(holder instanceof AddMoreHolder) {
            AddMoreHolder addMoreHolder = (AddMoreHolder) holder;

            // A hidden add-more cell stays in the adapter count but gets zero height, so it takes
            // no grid space. Its click listener is only attached when it is visible.
            if(isPageShowAddMore) {
                addMoreHolder.addMoreBtn.setVisibility(View.VISIBLE);
                addMoreHolder.itemView.getLayoutParams().height = itemWidth;
                addMoreHolder.addMoreBtn.setOnClickListener(this);
            }else {
                addMoreHolder.addMoreBtn.setVisibility(View.GONE);
                addMoreHolder.itemView.getLayoutParams().height = 0;
            }
        }

    }

    @Override
    public int getItemCount() {
        // The extra 1 is the add-more cell, so an empty photo list still yields one cell.
        return mDataList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always add-more. For example, 3 photos give a count of 4, and
        // position 3 is the add-more cell.
        if(position == (getItemCount() - 1)) {
            return TYPE_ADD_MORE;
        }
        return TYPE_ITEM;
    }

    class PhotoHolder extends RecyclerView.ViewHolder {

        ImageView photoImage;

        public PhotoHolder(@NonNull View itemView) {
            super(itemView);

            photoImage = itemView.findViewById(R.id.photo_img);

        }
    }

    class AddMoreHolder extends RecyclerView.ViewHolder {
        ConstraintLayout addMoreBtn;

        AddMoreHolder(View itemView) {
            super(itemView);
            addMoreBtn = itemView.findViewById(R.id.add_more_btn);
        }
    }


    // 回调点击接口
    private SubjectPhotoListener subjectPhotoListener;
    public interface SubjectPhotoListener {
        public void clickImage(int photoPosition);
        public void addMore() ;
    }
    public void setSubjectPhotoListener(SubjectPhotoListener subjectPhotoListener) {
        this.subjectPhotoListener = subjectPhotoListener;
    }


    @Override
    public void onClick(View view) {
        // Photo taps read their index from the tag. The add-more button needs no position, because
        // the page adapter adds it.
        switch (view.getId()) {
            case R.id.photo_img:
                int p1 = (int)view.getTag();
                if(subjectPhotoListener != null) {
                    subjectPhotoListener.clickImage(p1);
                }
                break;
            case R.id.add_more_btn:
                if(subjectPhotoListener != null) {
                    subjectPhotoListener.addMore();
                }
                break;
        }
    }
}
