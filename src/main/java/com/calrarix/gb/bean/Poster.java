package com.calrarix.gb.bean;

/**
 * The user's invite poster image.
 */
public class Poster extends Bean {

    private String imgurl;

    public String getImgurl() {
        return imgurl;
    }
}
