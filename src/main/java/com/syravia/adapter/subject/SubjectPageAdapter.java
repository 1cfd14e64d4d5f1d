/*
 * Renders the pages of one item. Each page shows a label, a tip, an editable description and a
 * three-column photo grid driven by SubjectPhotoAdapter. Description edits are written straight
 * back into the SubjectPage list with emojis removed. The parent sets isItemShowAddMore and
 * pagePhotoLimitMax right after constructing this adapter, and onBindViewHolder uses them to
 * decide whether each page offers an add-more cell. Photo taps and add-more taps are forwarded to
 * SubjectPageListener together with the page position.
 */
package com.syravia.adapter.subject;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syravia.entity.subject.SubjectPage;
import com.syravia.printing.R;
import com.vdurmont.emoji.EmojiParser;

import java.util.ArrayList;

public class SubjectPageAdapter extends RecyclerView.Adapter {

    private ArrayList<SubjectPage> mDataList;
    private Context mContext;

    /**
     * Set to false by the parent when the whole item has reached its photo cap, which hides
     * add-more on every page.
     */
    public Boolean isItemShowAddMore = true;
    public int pagePhotoLimitMax = 5;  //注意page数据为每几张图一个页面，此处指每页上传图片上限

    public SubjectPageAdapter(Context context, ArrayList<SubjectPage> dataList) {
        mContext = context;
        mDataList = dataList;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_subject_page, null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(layoutParams);

        return new SubjectPageHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final SubjectPageHolder subjectPageHolder = (SubjectPageHolder) holder;
        SubjectPage subjectPage = mDataList.get(position);

        // 介绍
        String pageDesc = subjectPage.getDesc();
        // 先更新位置，避免复用时旧的监听把内容写到之前的位置
        subjectPageHolder.pageDescEdit.setTag(position);
        // Removing the previous watcher before setText keeps the new text from firing it, and
        // stops watchers from piling up on a reused EditText.
        subjectPageHolder.pageDescEdit.removeTextChangedListener(subjectPageHolder.descWatcher);
        subjectPageHolder.pageDescEdit.setText(pageDesc);

        // The watcher is stored in the holder so the next bind of this holder can remove it.
        subjectPageHolder.pageDescEdit.addTextChangedListener(subjectPageHolder.descWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the position from the tag at edit time, so edits go to the page this
                // holder currently shows.
                int p = (int)subjectPageHolder.pageDescEdit.getTag();
                String txt = editable.toString();

                // Emojis are stripped only from the stored description; the EditText still shows
                // what was typed.
                txt = EmojiParser.removeAllEmojis(txt);

                mDataList.get(p).setDesc(txt);
            }
        });

        subjectPageHolder.pageLabel.setText(subjectPage.getPageLabel());
        subjectPageHolder.tipLabel.setText(subjectPage.getTipLabel());

        // 照片
        GridLayoutManager pageLayoutManager = new GridLayoutManager(mContext, 3);
        subjectPageHolder.uploadPhotoView.setLayoutManager(pageLayoutManager);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // Cell width is the screen width minus 32dp, split three ways. For example, a 1080px
        // screen at density 3 gives (1080 - 96) / 3 = 328px.
        int w_size = ((int) (w_screen - 32 * dm.density)) / 3;

        SubjectPhotoAdapter subjectPhotoAdapter = new SubjectPhotoAdapter(mContext, subjectPage.getImgs(), w_size);

        subjectPageHolder.uploadPhotoView.setAdapter(subjectPhotoAdapter);


        // 检查页面设定上限
        if(!isItemShowAddMore || (position < (getItemCount() - 1) && subjectPage.getImgs().size() >= pagePhotoLimitMax)) {
            subjectPhotoAdapter.isPageShowAddMore = false;
        }

        // Read by the photo listener at tap time to report which page the tap came from.
        subjectPageHolder.uploadPhotoView.setTag(position);

        subjectPhotoAdapter.setSubjectPhotoListener(new SubjectPhotoAdapter.SubjectPhotoListener() {
            public void clickImage(int photoPosition) {
                if(subjectPageListener != null) {
                    int pagePosition = (int)subjectPageHolder.uploadPhotoView.getTag();
                    subjectPageListener.clickImage(pagePosition, photoPosition);
                }
            }
            public void addMore() {
                if(subjectPageListener != null) {
                    int pagePosition = (int)subjectPageHolder.uploadPhotoView.getTag();
                    subjectPageListener.addMore(pagePosition);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }



    class SubjectPageHolder extends RecyclerView.ViewHolder {

        TextView pageLabel;
        TextView tipLabel;
        EditText pageDescEdit;
        TextWatcher descWatcher;
        RecyclerView uploadPhotoView;

        public SubjectPageHolder(@NonNull View itemView) {
            super(itemView);
            pageLabel = itemView.findViewById(R.id.label_page);
            tipLabel = itemView.findViewById(R.id.label_tip);
            pageDescEdit = itemView.findViewById(R.id.page_desc);
            uploadPhotoView = itemView.findViewById(R.id.subject_upload_photo);
        }
    }


    // 回调点击接口
    private SubjectPageListener subjectPageListener;
    public interface SubjectPageListener {
        public void clickImage(int pagePosition, int photoPosition);
        public void addMore(int pagePosition) ;

    }
    public void setSubjectPageListener(SubjectPageListener subjectPageListener) {
        this.subjectPageListener = subjectPageListener;
    }
}
