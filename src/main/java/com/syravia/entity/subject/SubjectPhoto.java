package com.syravia.entity.subject;

import com.syravia.entity.PhotoItem;

import java.io.Serializable;

/**
 * A photo on a subject page: type 0 is already on the server (photoPath), type 1 is a local photo
 * (photoItem) until it is uploaded. oWidth and oHeight are the original size as the server names it.
 */
public class SubjectPhoto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String photoPath; //服务器上的路径
    private String oWidth; //原图宽度
    private String oHeight; //原图高度
    private int photoType = 0; //0 服务器照片，1 本地照片
    private PhotoItem photoItem; //本地照片

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getoWidth() {
        return oWidth;
    }

    public void setoWidth(String oWidth) {
        this.oWidth = oWidth;
    }

    public String getoHeight() {
        return oHeight;
    }

    public void setoHeight(String oHeight) {
        this.oHeight = oHeight;
    }

    public int getPhotoType() {
        return photoType;
    }

    public void setPhotoType(int photoType) {
        this.photoType = photoType;
    }

    public PhotoItem getPhotoItem() {
        return photoItem;
    }

    public void setPhotoItem(PhotoItem photoItem) {
        this.photoItem = photoItem;
    }
}
