/*
 * Lists subject template entries, each pairing a local photo with a caption, as full-width rows.
 * An empty caption shows a grey prompt, and any other caption is drawn in dark grey. Taps on the
 * caption or the delete button go to the listener with the holder's current adapter position.
 * Because that position is read at tap time, it is still correct after rows are inserted or
 * removed without a rebind.
 */
package com.syravia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syravia.entity.PhotoItem;
import com.syravia.entity.ShowImageItem;
import com.syravia.printing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 上传题材模版作品RecyclerView适配器
 * RecyclerView Adapter for upload subject photo template
 */
public class SubjectImageTextAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context mContext;
    private ArrayList<ShowImageItem> mDataList;

    private OnItemClickListener itemClickListener=null; //选择点击事件响应

    public SubjectImageTextAdapter(Context mContext, ArrayList<ShowImageItem> dataList){
        super();
        this.mContext=mContext;
        this.mDataList=dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_subject_upload, null);
        // RecyclerView.LayoutParams make the row match the parent's width, and its height wraps
        // the content.
        v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new SubjectUploadHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SubjectUploadHolder subjectUploadHolder=(SubjectUploadHolder)holder;

        ShowImageItem showItem= mDataList.get(position);

        PhotoItem photo= showItem.getPhoto();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.buffer) //设置图片下载期间显示的图片
                .cacheInMemory(true)  //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)    //设置下载的图片是否缓存在SD卡中
                .build(); //构建完成

        // Each entry's PhotoItem supplies the local file path for the thumbnail.
        String uri="file://"+photo.getImagePath();

        ImageLoader.getInstance().displayImage(uri,subjectUploadHolder.showImage,options);

        String text=showItem.getShowText();

        // getShowText must not return null here, because equals is called on its result.
        if(text.equals("")){
            subjectUploadHolder.showText.setText("点击文字添加文案");
            subjectUploadHolder.showText.setTextColor(Color.rgb(200,200,200));
        }else{
            subjectUploadHolder.showText.setText(text);
            subjectUploadHolder.showText.setTextColor(Color.rgb(66,66,66));
        }

        // The holder is stored as the tag instead of a position, so onClick asks it for its
        // adapter position at the moment of the tap.
        subjectUploadHolder.showText.setTag(subjectUploadHolder);
        subjectUploadHolder.showText.setOnClickListener(this);

        subjectUploadHolder.showDel.setTag(subjectUploadHolder);
        subjectUploadHolder.showDel.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    //点击事件响应
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.show_del) {   //删除按钮
            SubjectUploadHolder holder=(SubjectUploadHolder)v.getTag();

            int p=holder.getAdapterPosition();

            // getAdapterPosition returns NO_POSITION while the holder is being removed or before a
            // pending data change is laid out, so the tap is ignored then.
            if(p!=RecyclerView.NO_POSITION){
                if(itemClickListener!=null)
                    itemClickListener.delSubjectImage(p);
            }
        }else if(v.getId()==R.id.show_text) {   //文案
            SubjectUploadHolder holder=(SubjectUploadHolder)v.getTag();

            int p=holder.getAdapterPosition();

            if(p!=RecyclerView.NO_POSITION){
                if(itemClickListener!=null)
                    itemClickListener.editSubjectText(p);
            }
        }
    }

    /**
     * RecyclerView列表项
     */
    class SubjectUploadHolder extends RecyclerView.ViewHolder {
        ImageView showImage;
        TextView showText;
        ImageView showDel;

        public SubjectUploadHolder(View itemView) {
            super(itemView);
            showImage=(ImageView)itemView.findViewById(R.id.show_image);
            showText=(TextView)itemView.findViewById(R.id.show_text);
            showDel=(ImageView)itemView.findViewById(R.id.show_del);
        }
    }

    /**
     * Both callbacks receive the adapter position of the tapped row; the adapter itself neither
     * deletes entries nor edits captions.
     */
    public interface OnItemClickListener{
        void delSubjectImage(int position);
        void editSubjectText(int position);
    }

    public void setItemClickListener(OnItemClickListener listener){
        this.itemClickListener=listener;
    }
}
