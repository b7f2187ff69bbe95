/*
 * Single-method callback taking any number of untyped arguments as an array.
 */
package com.calrarix.gb.interfaces;

public interface Callback {
    void call(Object ... args);
}
