/*
 * A string-keyed map of loosely typed values, with typed getters that convert the stored object
 * through Fn. getString needs the key to be present, because it calls toString on the stored
 * value.
 */
package com.calrarix.gb.bean;

import com.calrarix.gb.util.Fn;

import java.util.HashMap;

public class Data extends HashMap<String, Object> {
    public int getInt(String name) {
        return Fn.toInt(get(name));
    }

    public long getLong(String name) {
        return Fn.toLong(get(name));
    }

    public double getDouble(String name) {
        return Fn.toDouble(get(name));
    }

    public String getString(String name) {
        return get(name).toString();
    }
}
