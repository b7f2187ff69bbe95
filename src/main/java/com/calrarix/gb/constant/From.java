/*
 * Tags that record where a login request came from. AuthController checks for GAME after login.
 */
package com.calrarix.gb.constant;

public class From {
    public static final String GAME = "game";
}
