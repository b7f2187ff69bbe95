package com.calrarix.gb.bean;

/**
 * What a share sends: title, content and link of a web page with the picture at imgurl, or just
 * the picture for an image share. Pages pass it as JSON read by a plain Gson, so the keys are the
 * field names as they are. scene "timeline" sends an image share to the timeline; any other value
 * sends it to a chat.
 */
public class ShareData {

    private String title;
    private String content;
    private String link;
    private String imgurl;
    private String scene;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }
}
