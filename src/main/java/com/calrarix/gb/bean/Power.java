package com.calrarix.gb.bean;

/**
 * A grant of computing power. status -1 means expired; statusName and typeName are the server's
 * labels for status and type. Types 6 and 7 come from a game, named by gamename. ctime is when it
 * was granted and etime when it expires, both in seconds.
 */
public class Power extends Bean {

    private int id;
    private int power;
    private int status;
    private String statusName;
    private int type;
    private String typeName;
    private String gamename;
    private int ctime;
    private int etime;

    public int getId() {
        return id;
    }

    public int getPower() {
        return power;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusName() {
        return statusName;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getGamename() {
        return gamename;
    }

    public int getCtime() {
        return ctime;
    }

    public int getEtime() {
        return etime;
    }
}
