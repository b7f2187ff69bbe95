package com.calrarix.gb.bean;

/**
 * A labelled tag of a game or app. color is a colour string such as "#ff6600"; GameTag keeps its
 * default colour when it is empty or does not parse.
 */
public class Tag {

    private String name;
    private String color;

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
