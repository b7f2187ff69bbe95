package com.calrarix.gb.bean;

/**
 * One banner of a SlideList. img is the picture; gameid is the game it opens. In the app list the
 * same gameid is used as the app id, with name, pkg and apk describing the app to open, install or
 * download.
 */
public class Slide {

    private String img;
    private String gameid;
    private String name;
    private String pkg;
    private String apk;

    public String getImg() {
        return img;
    }

    public String getGameid() {
        return gameid;
    }

    public String getName() {
        return name;
    }

    public String getPkg() {
        return pkg;
    }

    public String getApk() {
        return apk;
    }
}
