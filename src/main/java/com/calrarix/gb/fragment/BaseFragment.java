/*
 * Base for the app's fragments. When attached it fills protected fields with the application's
 * shared managers, service and controller. It registers with the event manager once the activity
 * exists and unregisters on destroy. It also forwards loading-indicator calls to the hosting
 * activity and supplies the default pull-down test for pull-to-refresh layouts.
 */
package com.calrarix.gb.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrarix.gb.activity.BaseActivity;
import com.calrarix.gb.application.App;
import com.calrarix.gb.controller.MainController;
import com.calrarix.gb.interfaces.GBService;
import com.calrarix.gb.manager.EventManager;
import com.calrarix.gb.manager.GBManager;
import com.calrarix.gb.manager.ImageManager;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

public abstract class BaseFragment extends Fragment {


    protected String tag;

    protected App app;
    protected ImageManager imm;
    protected EventManager evm;

    protected GBManager gbm;
    protected GBService gbs;
    protected MainController ctrl;


    /**
     * API 23 及以上
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        init(context);
    }


    /**
     * API 23 以下
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework's onAttach(Context) also calls onAttach(Activity), so init
        // runs here only on older versions, where onAttach(Context) is not called; this keeps init
        // to one run per attach.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            init(activity);
        }
    }


    private void init(Context context) {

        this.tag = this.getClass().getSimpleName();

        this.app = App.getInstance();
        this.imm = this.app.getImageManager();
        this.evm = this.app.getEventManager();

        this.gbm = this.app.getGBManager();
        this.gbs = gbm.getService();

        this.ctrl = this.app.getCtrl();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration waits for the activity to be created, after init has set evm in onAttach;
        // onDestroy undoes it.
        evm.register(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        evm.unregister(this);
    }


    /**
     * 启用
     */
    public void onActive() {
    }


    public void showLoading() {
        // The cast fails if the host is not a BaseActivity or the fragment is detached; the
        // exception is printed and the call does nothing.
        try {
            ((BaseActivity) getActivity()).showLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void hideLoading() {
        try {
            ((BaseActivity) getActivity()).hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isLoading() {
        try {
            return ((BaseActivity) getActivity()).isLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the cast or the call threw, so a fragment without a BaseActivity host
        // reports that nothing is loading.
        return false;
    }


    public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
        // Returns the library's default answer to whether the content view can be pulled down.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }


}
