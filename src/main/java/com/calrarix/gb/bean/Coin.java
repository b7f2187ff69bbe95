package com.calrarix.gb.bean;

/**
 * An amount of G coin produced for the user. typeName is how it was earned, ctime when it was
 * produced and atime when it was collected, both in seconds. The collect request answers with the
 * user's new coin total in coin.
 */
public class Coin extends Bean {

    private int id;
    private double coin;
    private String typeName;
    private int ctime;
    private int atime;

    public int getId() {
        return id;
    }

    public double getCoin() {
        return coin;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getCtime() {
        return ctime;
    }

    public int getAtime() {
        return atime;
    }
}
