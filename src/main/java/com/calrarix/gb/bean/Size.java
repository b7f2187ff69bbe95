package com.calrarix.gb.bean;

/**
 * A width and height in px. The fields are public because callers read and adjust them directly.
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
