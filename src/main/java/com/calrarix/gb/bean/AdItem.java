package com.calrarix.gb.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad position. Its slides come in the "ad_json" key.
 */
public class AdItem {

    private List<Slide> adJson;

    /**
     * Never null, since callers check size() straight away.
     */
    public List<Slide> getAdJson() {
        if (adJson == null) {
            adJson = new ArrayList<>();
        }
        return adJson;
    }
}
