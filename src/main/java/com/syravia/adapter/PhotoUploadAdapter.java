/*
 * Shows local photos queued for upload as square cells, each with a mask and a loading animation
 * driven by its PhotoItem upload state. The adapter handles no clicks, so a cell's overlays change
 * only when it is bound again.
 */
package com.syravia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syravia.entity.PhotoItem;
import com.syravia.printing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zyao89.view.zloading.ZLoadingView;

import java.util.ArrayList;

/**
 * 上传图片RecyclerView适配器
 * RecyclerView Adapter for upload photo
 */
public class PhotoUploadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<PhotoItem> mDataList;
    /**
     * Pixel size of each square cell; the constructor replaces the default of 200.
     */
    private int itemWidth = 200;

    public PhotoUploadAdapter(Context mContext, ArrayList<PhotoItem> dataList, int width){
        super();
        this.mContext=mContext;
        this.mDataList=dataList;
        this.itemWidth=width;
    }

    /**
     * 创建ViewHolder（指定布局）
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_photo_upload, null);

        v.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemWidth));

        return new PhotoUploadHolder(v);
    }

    /**
     * 设置值
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoUploadHolder uploadHolder=(PhotoUploadHolder)holder;

        PhotoItem item= mDataList.get(position);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.buffer) //设置图片下载期间显示的图片
                .cacheInMemory(true)  //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)    //设置下载的图片是否缓存在SD卡中
                .build(); //构建完成

        String uri="file://"+item.getImagePath();

        ImageLoader.getInstance().displayImage(uri,uploadHolder.showImg,options);

        // Only state 1 hides the mask. For example, state 2 shows both the mask and the loading
        // animation, state 1 shows neither, and any other value shows the mask alone.
        uploadHolder.maskView.setVisibility((item.getUploadState()==1)?View.GONE:View.VISIBLE);
        uploadHolder.loadingView.setVisibility((item.getUploadState()==2)?View.VISIBLE:View.GONE);
    }

    /**
     * 获取Item总数
     */
    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * RecyclerView列表项
     */
    class PhotoUploadHolder extends RecyclerView.ViewHolder {
        ImageView showImg;  //显示照片
        View maskView;    //上传照片蒙版(遮罩)
        ZLoadingView loadingView;   //上传加载动画

        public PhotoUploadHolder(View itemView) {
            super(itemView);
            showImg = (ImageView) itemView.findViewById(R.id.show_img);
            maskView=itemView.findViewById(R.id.show_mask_layer);
            loadingView=(ZLoadingView) itemView.findViewById(R.id.loadingView);
        }
    }
}
