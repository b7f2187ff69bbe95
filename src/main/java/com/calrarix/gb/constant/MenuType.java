/*
 * Menu ids with parallel arrays, so names[i] labels menus[i]. Each id also equals its own index,
 * so both arrays must keep this order.
 */
package com.calrarix.gb.constant;

public class MenuType {
    public static final int GAME = 0;
    public static final int APP = 1;
    public static final int HOME = 2;
    public static final int MY = 3;

    public static final int[] menus = {
            GAME, APP, HOME, MY
    };

    public static final String[] names = {
            "游戏", "手游", "挖矿", "我"
    };
}
