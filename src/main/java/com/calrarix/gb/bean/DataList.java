package com.calrarix.gb.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged list. Callers ask for page 1, 2, ... and stop at the first page whose list
 * is empty.
 */
public class DataList<T> extends Bean {

    private List<T> list;

    /**
     * Never null: a response without a list reads as an empty page, which ends paging.
     */
    public List<T> getList() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }
}
