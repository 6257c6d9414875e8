package com.garnovo.idso1070.models;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries the measurement map in a Bundle.
 */
public class MyHashMap implements Serializable {
    private Map map;

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }
}
