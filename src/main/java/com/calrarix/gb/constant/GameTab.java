/*
 * Integer ids for three game tabs, numbered 0 to 2.
 */
package com.calrarix.gb.constant;

public class GameTab {
    public static final int HOME = 0;
    public static final int NEW = 1;
    public static final int INFO = 2;
}
