package com.calrarix.gb.bean;

import java.util.List;

/**
 * A game of the game center. rate is the star rating shown by StarRate.
 */
public class Game extends Bean {

    private String gameid;
    private String gamename;
    private String gameicon;
    private String gameComment;
    private double rate;
    private List<Tag> tags;

    public String getGameid() {
        return gameid;
    }

    public String getGamename() {
        return gamename;
    }

    public String getGameicon() {
        return gameicon;
    }

    public String getGameComment() {
        return gameComment;
    }

    public double getRate() {
        return rate;
    }

    public List<Tag> getTags() {
        return tags;
    }
}
