package com.calrarix.gb.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the game list.
 */
public class GameList extends Bean {

    private List<Game> games;

    /**
     * Never null: a page without games reads as empty, which ends paging.
     */
    public List<Game> getGames() {
        if (games == null) {
            games = new ArrayList<>();
        }
        return games;
    }
}
