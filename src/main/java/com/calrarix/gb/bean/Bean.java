package com.calrarix.gb.bean;

/**
 * Base of the API response types. The server may answer any of them with an error instead of the
 * data: a nonzero errcode with its errmsg, or an error text. GBCallback checks these before
 * handing the object to response(). All three stay at their defaults (0, null, null) on success.
 */
public class Bean {

    private int errcode;
    private String errmsg;
    private String error;

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public String getError() {
        return error;
    }
}
