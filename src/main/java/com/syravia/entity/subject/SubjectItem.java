/*
 * Serializable model of one assignment unit: a name and sub-name, a per-page image limit, a list
 * of tips, a sample image, and an ordered list of SubjectPage entries that each hold photos. The
 * tips and pages lists are created up front, so a new instance returns empty lists rather than
 * null. The itemOpen flag is plain view state that starts expanded. getItemPhotoTotal sums photos
 * across all pages.
 */
package com.syravia.entity.subject;

import java.io.Serializable;
import java.util.ArrayList;

public class SubjectItem implements Serializable {
    private String name; //作业页名称
    private String subName; //二级作业名称
    /**
     * -1 is the value until setImgLimit is called; nothing in this class checks or enforces the
     * limit.
     */
    private int imgLimit = -1; //单页限制最大图片数量
    private ArrayList<String> tips; //作业须知
    private String sample; //示例图

    private ArrayList<SubjectPage> pages = new ArrayList<SubjectPage>(); //作业页数

    private boolean itemOpen = true;  //作业单元展开状态，默认为展开

    public SubjectItem() {
        tips = new ArrayList<String>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String sub_name) {
        this.subName = sub_name;
    }

    public int getImgLimit() {
        return imgLimit;
    }

    public void setImgLimit(int imgLimit) {
        this.imgLimit = imgLimit;
    }

    public ArrayList<String> getTips() {
        return tips;
    }

    public void setTips(ArrayList<String> tips) {
        this.tips = tips;
    }

    public String getSample() {
        return sample;
    }

    public void setSample(String sample) {
        this.sample = sample;
    }

    public ArrayList<SubjectPage> getPages() {
        return pages;
    }

    public void setPages(ArrayList<SubjectPage> pages) {
        this.pages = pages;
    }

    public boolean isItemOpen() {
        return itemOpen;
    }

    public void setItemOpen(boolean itemOpen) {
        this.itemOpen = itemOpen;
    }

    /**
     * Counts photos by adding each page's imgs size. For example, pages holding 2, 0 and 3 photos
     * give 5, and no pages gives 0. It assumes no page in the list is null.
     */
    public int getItemPhotoTotal() {
        int count = 0;
        for (int j = 0; j < getPages().size(); j++) {
            SubjectPage subjectPage = getPages().get(j);
            count += subjectPage.getImgs().size();
        }
        return count;
    }
}
