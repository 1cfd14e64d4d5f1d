/*
 * Builds the outer level of a three-level RecyclerView list. Each SubjectItem row shows a numbered
 * step title, an expand/collapse button, an optional subtitle and sample link, and a nested page
 * list driven by SubjectPageAdapter, which in turn nests SubjectPhotoAdapter. Taps on photos and
 * add-more cells climb upward through anonymous listeners, each level adding its own position,
 * until they reach the single SubjectItemListener set here. The open state is only read from each
 * SubjectItem: changeOpenState just reports the tap, so the caller must change the data and
 * refresh the list for the row to expand or collapse.
 */
package com.syravia.adapter.subject;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syravia.decoration.SpacesItemDecoration;
import com.syravia.entity.subject.SubjectItem;
import com.syravia.printing.R;

import java.util.ArrayList;

public class SubjectItemAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private ArrayList<SubjectItem> mDataList;
    private Context mContext;

    /**
     * Per-page photo cap copied into each SubjectPageAdapter during bind, so a new value only
     * reaches rows bound afterwards.
     */
    public int pagePhotoLimitMax = 5;

    public SubjectItemAdapter(Context context, ArrayList<SubjectItem> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_subject_item, null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(layoutParams);

        SubjectItemHolder holder = new SubjectItemHolder(rootView);

        // 添加分隔线
        SpacesItemDecoration itemDecoration = new SpacesItemDecoration(32, false);
        // Added once per holder at creation rather than on bind, because addItemDecoration adds to
        // a list and rebinding would stack another 32-unit spacing on every reuse.
        holder.uploadPageView.addItemDecoration(itemDecoration);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final SubjectItemHolder subjectItemHolder = (SubjectItemHolder) holder;
        SubjectItem subjectItem = mDataList.get(position);

        // The step number is 1-based, so position 0 shows "第1步 " followed by the item name.
        subjectItemHolder.itemTitle.setText("第" + (position + 1) + "步 " + subjectItem.getName());

        // This flag drives the button text and icon, the subtitle visibility and the nested page
        // list visibility below.
        boolean isOpen = subjectItem.isItemOpen();
        if(isOpen) {
            subjectItemHolder.itemBtn.setText("收起");
            subjectItemHolder.itemBtn.setCompoundDrawablesWithIntrinsicBounds(null,null, mContext.getResources().getDrawable(R.mipmap.item_open),null);
        }else {
            subjectItemHolder.itemBtn.setText("展开");
            subjectItemHolder.itemBtn.setCompoundDrawablesWithIntrinsicBounds(null,null, mContext.getResources().getDrawable(R.mipmap.item_close),null);
        }

        // 子标题
        String subName =  subjectItem.getSubName();
        // A null subtitle would throw here, since equals is called on it. The subtitle appears
        // only when it is non-empty and the row is open.
        if(!subName.equals("") && isOpen) {
            subjectItemHolder.itemDesc.setVisibility(View.VISIBLE);
            subjectItemHolder.itemDesc.setText(subName);
        }else {
            subjectItemHolder.itemDesc.setVisibility(View.GONE);
        }

        // 查看示例
        String sample = subjectItem.getSample();
        // Unlike the subtitle, the sample link ignores the open state and shows whenever the
        // sample string is non-empty; a null sample would throw.
        if(!sample.equals("")) {
            subjectItemHolder.itemSample.setVisibility(View.VISIBLE);
        }else {
            subjectItemHolder.itemSample.setVisibility(View.GONE);
        }

        // 上传图片页面
        LinearLayoutManager uploadLayoutManager = new LinearLayoutManager(mContext);
        // A fresh layout manager and page adapter are created on every bind, so the nested list is
        // rebuilt from subjectItem.getPages() each time.
        subjectItemHolder.uploadPageView.setLayoutManager(uploadLayoutManager);
        SubjectPageAdapter subjectPageAdapter = new SubjectPageAdapter(mContext, subjectItem.getPages());
        subjectItemHolder.uploadPageView.setAdapter(subjectPageAdapter);

        // 是否显示
        if(isOpen) {
            subjectItemHolder.uploadPageView.setVisibility(View.VISIBLE);
        }else {
            subjectItemHolder.uploadPageView.setVisibility(View.GONE);
        }

        // Tags are reset on every bind so that a recycled holder reports the row it currently
        // shows when onClick reads them back.
        subjectItemHolder.itemBtn.setTag(position);
        subjectItemHolder.itemBtn.setOnClickListener(this);

        subjectItemHolder.itemSample.setTag(position);
        subjectItemHolder.itemSample.setOnClickListener(this);


        // The page listener below reads this tag at click time rather than capturing position, so
        // it follows the holder's current binding.
        subjectItemHolder.uploadPageView.setTag(position);

        // 检查页面设定上限
        int itemPhotoLimit = subjectItem.getImgLimit();
        // An imgLimit of -1 means no item-wide cap. With imgLimit 6 and 6 photos in total,
        // add-more is hidden on every page of this item.
        if(itemPhotoLimit != -1 && subjectItem.getItemPhotoTotal() >= itemPhotoLimit) {
            subjectPageAdapter.isItemShowAddMore = false;
        }
        // 更新允许每页最多添加照片数
        subjectPageAdapter.pagePhotoLimitMax = pagePhotoLimitMax;

        // Forwards page-level events to the outer listener with the item position prepended; the
        // events are dropped when no listener is set.
        subjectPageAdapter.setSubjectPageListener(new SubjectPageAdapter.SubjectPageListener() {
            public void clickImage(int pagePosition, int photoPosition) {
                if(subjectItemListener != null) {
                    int itemPosition = (int)subjectItemHolder.uploadPageView.getTag();
                    subjectItemListener.clickImage(itemPosition, pagePosition, photoPosition);
                }
            }
            public void addMore(int pagePosition) {
                if(subjectItemListener != null) {
                    int itemPosition = (int)subjectItemHolder.uploadPageView.getTag();
                    subjectItemListener.addMore(itemPosition, pagePosition);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }



    /**
     * Caches the row's views once so that binding does not repeat the findViewById lookups.
     */
    class SubjectItemHolder extends RecyclerView.ViewHolder {
        TextView itemTitle;
        TextView itemBtn;
        TextView itemDesc;
        TextView itemSample;
        RecyclerView uploadPageView;

        public SubjectItemHolder(@NonNull View itemView) {
            super(itemView);
            itemTitle = itemView.findViewById(R.id.item_title);
            itemBtn = itemView.findViewById(R.id.item_btn);
            itemDesc = itemView.findViewById(R.id.item_desc);
            itemSample = itemView.findViewById(R.id.item_sample);
            uploadPageView = itemView.findViewById(R.id.subject_upload_page);
        }
    }

    // 回调点击接口
    private SubjectItemListener subjectItemListener;

    /**
     * Receives every user action from all three list levels, with positions ordered from the
     * outermost level inward.
     */
    public interface SubjectItemListener {
        public void clickImage(int itemPosition, int pagePosition, int photoPosition);
        public void changeOpenState(int itemPosition);
        public void showSample(int itemPosition);
        public void addMore(int itemPosition, int pagePosition);
    }

    public void setSubjectItemListener(SubjectItemListener subjectItemListener) {
        this.subjectItemListener = subjectItemListener;
    }

    /**
     * Both the button and the sample link carry their row position in the tag; clicks from any
     * other view id fall through and are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_btn:
                int p1 = (int)view.getTag();
                if(subjectItemListener != null) {
                    subjectItemListener.changeOpenState(p1);
                }
                break;
            case R.id.item_sample:
                int p2 = (int)view.getTag();
                if(subjectItemListener != null) {
                    subjectItemListener.showSample(p2);
                }
                break;
        }
    }
}
