/*
 * Serializable holder that pairs one PhotoItem with the text shown alongside it; showText starts
 * as an empty string rather than null.
 */
package com.syravia.entity;

import java.io.Serializable;

public class ShowImageItem implements Serializable {
    private static final long serialVersionUID = -6834383124605530835L;

    private PhotoItem photo; //图片
    private String showText = ""; //文字

    public PhotoItem getPhoto() {
        return photo;
    }

    public void setPhoto(PhotoItem photo) {
        this.photo = photo;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }
}
