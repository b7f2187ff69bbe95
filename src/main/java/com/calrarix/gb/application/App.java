/*
 * Sets up the app-wide managers and the main controller once, in onCreate, and shares them through
 * a static instance. The order in initialize matters. The static app is set first, and the three
 * managers exist before MainController is built. So anything built there that reads them through
 * getInstance, as BaseController does, finds them already set.
 */
package com.calrarix.gb.application;

import android.app.Application;
import android.util.Log;

import com.calrarix.gb.controller.MainController;
import com.calrarix.gb.manager.EventManager;
import com.calrarix.gb.manager.GBManager;
import com.calrarix.gb.manager.ImageManager;

public class App extends Application {
    private static final String tag = App.class.getSimpleName();
    private static App app;

    private GBManager gbm;
    private ImageManager imm;
    private EventManager evm;

    private MainController ctrl;

    /**
     * Returns null until onCreate has run.
     */
    public static App getInstance() {
        return app;
    }

    public GBManager getGBManager() {
        return gbm;
    }

    public ImageManager getImageManager() {
        return imm;
    }

    public EventManager getEventManager() {
        return evm;
    }

    public MainController getCtrl() {
        return ctrl;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        initialize();
    }

    private void initialize() {
        app = this;

        gbm = new GBManager(this);
        imm = new ImageManager(this);
        evm = new EventManager(this);
        ctrl = new MainController(this);

        Log.i(tag, gbm.getAppName() + ": App initialize() done.");
    }
}
