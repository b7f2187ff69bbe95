package com.calrarix.gb.bean;

/**
 * A news article. category is the numeric kind that InfoTag colours, categoryName its label, and
 * dt the publish time in seconds.
 */
public class Article {

    private int id;
    private String title;
    private int category;
    private String categoryName;
    private int dt;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCategory() {
        return category;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getDt() {
        return dt;
    }
}
