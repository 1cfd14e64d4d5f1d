package com.syravia.entity;

/**
 * One photo of an album on the server; sel is the mark of the photo screen's delete mode.
 */
public class IkePhoto {
    private String photoId; //照片ID
    private String photoPath; //服务器上的路径
    private boolean sel = false; //删除管理中是否选中

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public boolean isSel() {
        return sel;
    }

    public void setSel(boolean sel) {
        this.sel = sel;
    }
}
