/*
 * Base for the managers: it keeps the Context and, before the subclass constructor body runs,
 * stores the simple class name as a log tag and the App singleton.
 */
package com.calrarix.gb.manager;

import android.content.Context;

import com.calrarix.gb.application.App;

public abstract class BaseManager {
    protected Context context;
    protected String tag;
    protected App app;
    public BaseManager(Context context){
        this.context = context;
        init();
    }

    private void init(){
        tag = this.getClass().getSimpleName();
        app = App.getInstance();
    }
}
