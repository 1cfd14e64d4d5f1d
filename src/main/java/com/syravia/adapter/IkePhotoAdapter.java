/*
 * Displays remote photos as square grid cells, followed by one footer row that shows the load-more
 * status. Each photo's URL comes from AppConfig, and Universal Image Loader draws it with rounded
 * corners. When the selection flag is on, tapping a photo flips its isSel value in onClick, which
 * reads the position stored on the image view as its tag and then redraws that cell. The footer
 * text follows load_more_status, which callers set through changeMoreStatus.
 */
package com.syravia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syravia.app.AppConfig;
import com.syravia.entity.IkePhoto;
import com.syravia.printing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

/**
 * RecyclerView适配器
 * RecyclerView Adapter
 */
public class IkePhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context mContext;
    /**
     * The constructor swaps this empty list for the caller's list reference, so edits the caller
     * makes to that list show up after a notify call.
     */
    private ArrayList<IkePhoto> mDataList = new ArrayList<IkePhoto>();
    /**
     * Width and height in pixels of each square photo cell; the value 200 holds only until the
     * constructor replaces it.
     */
    private int itemWidth = 200;
    /**
     * Read only when a cell is bound, and setShowFlag does not notify, so cells already on screen
     * change only after a refresh.
     */
    private boolean isShowFlag = false;  //true时显示选中标记,false时不显示

    //foot view type footView类型
    public static final int TYPE_ITEM = 0;
    /**
     * TYPE_FOOTER is returned only for the last adapter position, and every earlier position uses
     * TYPE_ITEM.
     */
    public static final int TYPE_FOOTER = 1;

    //current load more status 上拉加载更多状态-0
    public static final int PULLUP_LOAD_MORE=0;
    //loading more    正在加载更多数据-1
    public static final int LOADING_MORE=1;
    //no more data load 加载完全部数据-2
    public static final int NO_MORE=2;
    //default load more    默认上拉加载更多-0
    private int load_more_status = PULLUP_LOAD_MORE;

    /**
     * The raw ArrayList is assigned to the IkePhoto list field, so every element must be an
     * IkePhoto or the cast in onBindViewHolder fails.
     */
    public IkePhotoAdapter(Context mContext, ArrayList dataList, int width) {
        super();
        this.mContext = mContext;
        this.mDataList = dataList;
        this.itemWidth = width;
    }

    public void setShowFlag(boolean flag){
        isShowFlag = flag;
    }

    public boolean isShowFlag(){
        return isShowFlag;
    }

    /**
     * 创建ViewHolder（指定布局）
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_photo, null);

            // Using the same value for width and height makes each cell a square of itemWidth
            // pixels.
            v.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemWidth));  //正方形项

            return new PhotoViewHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            View foot_view = LayoutInflater.from(mContext).inflate(R.layout.recycler_load_more_layout, null);
            // Gives the footer a height of at least 128 pixels even when its text is empty.
            foot_view.setMinimumHeight(128);
            return new FootViewHolder(foot_view);
        }
        return null;
    }

    /**
     * 设置值
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder photoViewHolder=(PhotoViewHolder)holder;

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.buffer) //设置图片下载期间显示的图片
                    .cacheInMemory(true)  //设置下载的图片是否缓存在内存中
                    .cacheOnDisk(true)    //设置下载的图片是否缓存在SD卡中
                    .displayer(new RoundedBitmapDisplayer(10))  //设置圆角
                    .build(); //构建完成

            // The position here is always below mDataList.size(), because the last position
            // belongs to the footer.
            IkePhoto photo=mDataList.get(position);

            ImageLoader.getInstance().displayImage(AppConfig.getImageUrl(photo.getPhotoPath(),"sq"), photoViewHolder.showImg,options);

            if(isShowFlag){
                photoViewHolder.selFlagImg.setSelected(photo.isSel());
                photoViewHolder.selFlagImg.setVisibility(View.VISIBLE);
                // The position is saved as the tag on every bind so that onClick reads the
                // position this recycled view currently shows.
                photoViewHolder.showImg.setTag(position);
                photoViewHolder.showImg.setOnClickListener(this);
            }else{
                photoViewHolder.selFlagImg.setVisibility(View.GONE);
                // Holders are recycled, so the listener has to be cleared here; otherwise a view
                // last bound with the flag on would still toggle selection.
                photoViewHolder.showImg.setOnClickListener(null);
            }
        } else if (holder instanceof FootViewHolder) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            switch (load_more_status) {
                case PULLUP_LOAD_MORE:  //上拉加载更多
                    // In the idle pull-up state the footer shows no text.
                    footViewHolder.foot_view_item_tv.setText("");
                    break;
                case LOADING_MORE:  //正在加载更多
                    footViewHolder.foot_view_item_tv.setText("正在加载更多数据...");
                    break;
                case NO_MORE:  //加载完全部数据
                    footViewHolder.foot_view_item_tv.setText("全部加载完毕。");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取Item总数
     */
    @Override
    public int getItemCount() {
        // For example, 5 photos give 6 items: positions 0 to 4 are photos and position 5 is the
        // footer, and an empty list still shows the footer alone.
        return mDataList.size() + 1;  //增加一行footer
    }

    /**
     * 处理itemType类型
     */
    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {  //最后一项为加载更多footer
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    /**
     * 更新加载更多状态
     *
     * @param status
     */
    public void changeMoreStatus(int status) {
        load_more_status = status;
        // A full refresh rebinds the footer so that its text matches the new status.
        notifyDataSetChanged();
    }

    //点击响应
    @Override
    public void onClick(View v) {
        if(v.getId()== R.id.show_img){
            // The tag exists only on views bound while the flag was on, because only those views
            // get this listener.
            int p=(int)v.getTag();

            IkePhoto item=mDataList.get(p);
            item.setSel(!item.isSel());
            // Rebinding the changed cell updates the selected state of selFlagImg.
            notifyItemChanged(p);
        }
    }

    /**
     * RecyclerView列表项
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView showImg;  //显示照片
        ImageView selFlagImg;   //照片选中标记

        public PhotoViewHolder(View itemView) {
            super(itemView);
            showImg = (ImageView) itemView.findViewById(R.id.show_img);
            selFlagImg=(ImageView)itemView.findViewById(R.id.photo_sel_flag);
        }
    }

    /**
     * RecyclerView分页项
     */
    class FootViewHolder extends RecyclerView.ViewHolder {
        private TextView foot_view_item_tv;

        public FootViewHolder(View view) {
            super(view);
            foot_view_item_tv = (TextView) view.findViewById(R.id.foot_view_item_tv);
        }
    }
}
