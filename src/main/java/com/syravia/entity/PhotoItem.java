/*
 * Carries a gallery photo from LoadLocalPhotoTask through selection and upload. It is Serializable
 * because SubjectPhoto, which holds one, is serialized too.
 */
package com.syravia.entity;

import java.io.Serializable;

/**
 * A local photo of the gallery. uploadState: 0 waiting, 2 uploading, 1 uploaded (urlPath holds the
 * server path), -1 failed.
 */
public class PhotoItem implements Serializable {
    /**
     * A fixed id keeps serialized copies readable after fields change.
     */
    private static final long serialVersionUID = 1L;

    private String imageId; //图库ID
    private String imagePath; //本地文件路径
    /**
     * Width and height come from the gallery or, when it has none, from the file header; an
     * unreadable file leaves -1 when no size limit is applied.
     */
    private int imageWidth; //宽度 px
    private int imageHeight; //高度 px
    private boolean selected = false; //是否选中
    private boolean canChangeSel = true; //是否允许改变选中状态
    private int uploadState = 0; //上传状态
    /**
     * Stays null until an upload sets it.
     */
    private String urlPath; //上传后服务器返回的路径

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isCanChangeSel() {
        return canChangeSel;
    }

    public void setCanChangeSel(boolean canChangeSel) {
        this.canChangeSel = canChangeSel;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }
}
