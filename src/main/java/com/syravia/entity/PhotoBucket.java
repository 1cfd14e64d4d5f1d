/*
 * Plain holder that LoadLocalPhotoTask fills, one per gallery folder, keyed there by bucketId.
 */
package com.syravia.entity;

import java.util.ArrayList;

/**
 * A folder of the phone's gallery with its photos, newest first.
 */
public class PhotoBucket {
    private String bucketId; //目录ID
    private String bucketName; //目录名称
    /**
     * LoadLocalPhotoTask sets this to imageList's size after each add; setImageList does not
     * update it.
     */
    private int count; //照片数量
    /**
     * Starts as an empty list, so photos can be appended without a null check.
     */
    private ArrayList<PhotoItem> imageList = new ArrayList<PhotoItem>(); //照片

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<PhotoItem> getImageList() {
        return imageList;
    }

    public void setImageList(ArrayList<PhotoItem> imageList) {
        this.imageList = imageList;
    }
}
