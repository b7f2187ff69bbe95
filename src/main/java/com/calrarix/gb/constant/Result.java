/*
 * Integer result codes: 10 and 11 for connection states, 1 for success, and negative values for
 * failures.
 */
package com.calrarix.gb.constant;

public class Result {
    public static final int CONNECT = 10;
    public static final int DISCONNECT = 11;

    public static final int SUCCESS = 1;
    public static final int FAIL = -1;
    public static final int ERROR_CAPTCHA = -201;
}
