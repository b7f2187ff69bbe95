/*
 * Base for the app's dialog fragments. On attach it copies the application's shared managers,
 * service and controller into protected fields for subclasses, and on create it sets a style
 * without a title. Subclasses are built through a factory that calls setContext. The caller then
 * runs open, which needs that activity to reach the fragment manager and replaces any dialog
 * already shown under the shared tag.
 */
package com.calrarix.gb.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.calrarix.gb.application.App;
import com.calrarix.gb.controller.MainController;
import com.calrarix.gb.interfaces.GBService;
import com.calrarix.gb.manager.EventManager;
import com.calrarix.gb.manager.GBManager;
import com.calrarix.gb.manager.ImageManager;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Activity that open uses to reach the fragment manager; it is set only by setContext, so
     * setContext must run before open.
     */
    protected Activity context;

    protected String tag;
    protected App app;
    protected ImageManager imm;
    protected EventManager evm;
    protected GBManager gbm;
    protected GBService gbs;
    protected MainController ctrl;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.tag = getClass().getSimpleName();
        this.app = App.getInstance();
        this.imm = app.getImageManager();
        this.evm = app.getEventManager();
        this.gbm = app.getGBManager();
        this.gbs = gbm.getService();
        this.ctrl = app.getCtrl();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }


    protected void setContext(Activity context) {
        this.context = context;
    }


    public void open() {
        FragmentManager fm = this.context.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        String dialogTag = "dialog";
        Fragment prev = fm.findFragmentByTag(dialogTag);
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        show(ft, dialogTag);
    }


}
