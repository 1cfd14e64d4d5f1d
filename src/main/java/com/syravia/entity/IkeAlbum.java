package com.syravia.entity;

import java.io.Serializable;

/**
 * One album of the user on the server; it travels to PhotoActivity and ChooseActivity as the
 * "albumData" extra.
 */
public class IkeAlbum implements Serializable {
    private static final long serialVersionUID = 1L;

    private String albumId; //相册ID
    private String albumName; //名称
    private String albumDesc; //描述
    private String coverImg = ""; //封面路径，空时显示默认封面
    private int photoCount; //照片数量

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumDesc() {
        return albumDesc;
    }

    public void setAlbumDesc(String albumDesc) {
        this.albumDesc = albumDesc;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }
}
