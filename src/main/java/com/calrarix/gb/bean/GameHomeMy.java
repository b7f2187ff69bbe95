package com.calrarix.gb.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The "my games" part of the game home.
 */
public class GameHomeMy {

    private List<Game> games;

    /**
     * Never null, since the caller checks size() straight away.
     */
    public List<Game> getGames() {
        if (games == null) {
            games = new ArrayList<>();
        }
        return games;
    }
}
