/*
 * Base for all controllers. The constructor keeps the context and then fetches the class tag, the
 * App singleton, its three managers and the GBManager service. Subclasses can use these from their
 * own constructors onward.
 */
package com.calrarix.gb.controller;

import android.content.Context;

import com.calrarix.gb.application.App;
import com.calrarix.gb.interfaces.GBService;
import com.calrarix.gb.manager.EventManager;
import com.calrarix.gb.manager.GBManager;
import com.calrarix.gb.manager.ImageManager;

public abstract class BaseController {
    protected String tag;
    protected Context context;

    protected App app;
    protected ImageManager imm;
    protected GBManager gbm;
    protected EventManager evm;
    protected GBService gbs;

    public BaseController(Context context) {
        this.context = context;
        // App.getInstance must already be set, or init throws when it calls getters on a null app.
        init();
    }

    private void init() {
        tag = getClass().getSimpleName();
        app = App.getInstance();
        imm = app.getImageManager();
        evm = app.getEventManager();
        gbm = app.getGBManager();
        gbs = gbm.getService();
    }
}
