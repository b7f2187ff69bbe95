/*
 * Integer codes for game categories. Codes 0 to 3 are ALL, PK, MMO and MINI, and codes 4 and 5 are
 * NEW and HOT.
 */
package com.calrarix.gb.constant;

public class GameType {
    public static final int ALL = 0;
    public static final int PK = 1;
    public static final int MMO = 2;
    public static final int MINI = 3;

    public static final int NEW = 4;
    public static final int HOT = 5;
}
