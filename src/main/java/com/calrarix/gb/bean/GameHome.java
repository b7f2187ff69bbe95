package com.calrarix.gb.bean;

import java.util.List;

/**
 * The game home: banner slides, the top game list and the user's own games. Each part may be
 * missing (null); callers skip or hide what is missing.
 */
public class GameHome extends Bean {

    private List<Slide> slides;
    private List<Game> games;
    private GameHomeMy my;

    public List<Slide> getSlides() {
        return slides;
    }

    public List<Game> getGames() {
        return games;
    }

    public GameHomeMy getMy() {
        return my;
    }
}
