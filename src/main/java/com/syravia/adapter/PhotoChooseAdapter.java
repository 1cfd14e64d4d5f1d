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

import java.util.ArrayList;

/**
 * 上传选取照片RecyclerView适配器
 * RecyclerView Adapter for chosing photo to upload
 */
public class PhotoChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context mContext;
    private ArrayList<PhotoItem> mDataList;
    private int itemWidth = 200;

    /**
     * When no listener is set, selection has no limit and changes are not reported.
     */
    private OnItemClickListener itemClickListener=null; //选择点击事件响应

    public PhotoChooseAdapter(Context mContext, ArrayList<PhotoItem> dataList, int width){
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
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_photo, null);

        v.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemWidth));

        return new PhotoViewHolder(v);
    }

    /**
     * 设置值
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerHolder, int position) {
        PhotoViewHolder holder=(PhotoViewHolder)recyclerHolder;

        PhotoItem item= mDataList.get(position);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.buffer) //设置图片下载期间显示的图片
                .cacheInMemory(true)  //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)    //设置下载的图片是否缓存在SD卡中
                .build(); //构建完成

        String uri="file://"+item.getImagePath();

        ImageLoader.getInstance().displayImage(uri,holder.showImg,options);

        holder.selFlagImg.setSelected(item.isSelected());  //显示被选中标记

        // The mask is shown on items whose selection is locked, and those items ignore taps in
        // onClick.
        if(item.isCanChangeSel()){
            holder.mask.setVisibility(View.GONE);
        }else{
            holder.mask.setVisibility(View.VISIBLE);
        }

        // The tag is refreshed on each bind, so it holds the position this recycled view currently
        // shows.
        holder.showImg.setTag(position);
        holder.showImg.setOnClickListener(this);

    }

    /**
     * 获取Item总数
     */
    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    //点击事件响应
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.show_img) {   //Item项
            int p=(int)v.getTag();

            PhotoItem item=mDataList.get(p);
            boolean canSel=item.isCanChangeSel();

            if(canSel){
                boolean sel=!item.isSelected();

                // Only selecting checks the limit, so deselecting always goes through.
                if(sel){
                    if(itemClickListener!=null) {
                        if (!itemClickListener.canSelectOneMore())
                            return;
                    }
                }

                // The item is changed and redrawn before the listener hears of it, so the listener
                // receives the final state.
                item.setSelected(sel);
                notifyItemChanged(p);

                if(itemClickListener!=null)
                    itemClickListener.setSelectState(item.getImageId(),sel);
            }
        }
    }

    /**
     * RecyclerView列表项
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView showImg;  //显示照片
        ImageView selFlagImg;   //照片选中标记
        View mask;  //蒙版

        public PhotoViewHolder(View itemView) {
            super(itemView);
            showImg = (ImageView) itemView.findViewById(R.id.show_img);
            selFlagImg=(ImageView)itemView.findViewById(R.id.photo_sel_flag);
            mask=itemView.findViewById(R.id.upload_mask_layer);
        }
    }

    /**
     * canSelectOneMore returning false blocks a new selection; setSelectState receives the image
     * id and its new selected flag after each accepted change.
     */
    public interface OnItemClickListener{
        boolean canSelectOneMore();
        void setSelectState(String imageId, boolean flag);
    }

    public void setItemClickListener(OnItemClickListener listener){
        this.itemClickListener=listener;
    }
}
