/*
 * Serializable model of one assignment page: a description, its list of SubjectPhoto images, and
 * two display labels. The labels are built from numbers by their setters, and only the formatted
 * strings are stored.
 */
package com.syravia.entity.subject;

import java.io.Serializable;
import java.util.ArrayList;

public class SubjectPage implements Serializable {
    private String desc; //描述
    private String pageLabel = ""; //页数标签
    private String tipLabel = ""; //提示标签
    private ArrayList<SubjectPhoto> imgs = new ArrayList<SubjectPhoto>(); //图片

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ArrayList<SubjectPhoto> getImgs() {
        return imgs;
    }

    public String getPageLabel() {
        return pageLabel;
    }

    /**
     * Negative pages get an empty label and page 0 gets the cover label. Any page n covers printed
     * pages 2n-1 and 2n, so setPageLabel(3) yields "第5-6页".
     */
    public void setPageLabel(int page) {
        if (page < 0) {
            pageLabel = "";
        } else if (page == 0) {
            pageLabel = "封面";
        } else {
            pageLabel = "第" + (page * 2 - 1) + "-" + (page * 2) + "页";
        }
    }

    public String getTipLabel() {
        return tipLabel;
    }

    /**
     * Zero or negative counts clear the tip. For example, 2 yields a note saying at least 2 more
     * photos must be uploaded.
     */
    public void setTipLabel(int needImgCount) {
        if (needImgCount <= 0) {
            tipLabel = "";
        } else {
            tipLabel = "（至少还需上传" + needImgCount + "张照片）";
        }
    }

}
