/*
 * Turns Retrofit's callback into three outcomes: response for a usable body, error for an empty
 * body or a Bean reporting failure, and fail for transport exceptions. Every path calls complete
 * first, so subclasses can clear loading state before the result is handled. The default error and
 * fail handlers log, then act through the controller taken from the App singleton at construction.
 * Subclasses implement response and may override error, fail or complete, but not the final
 * Retrofit entry points.
 */
package com.calrarix.gb.interfaces;

import android.util.Log;

import com.calrarix.gb.application.App;
import com.calrarix.gb.bean.Bean;
import com.calrarix.gb.controller.MainController;

import retrofit2.Call;
import retrofit2.Response;

public abstract class GBCallback<T> implements retrofit2.Callback<T> {

    private static String tag;
    private App app;
    private MainController ctrl;

    public GBCallback() {
        tag = this.getClass().getSimpleName();
        app = App.getInstance();
        ctrl = app.getCtrl();
    }

    public abstract void response(T object);

    public void error(int errcode, String errmsg) {
        Log.e(tag, "GBCallback ERROR: code = "+errcode+", message = "+errmsg);
        // Only the exact pair of code 46000 and message "invalid token" forces the session
        // offline; any other error shows its message as a tip.
        if(errcode==46000 && "invalid token".equals(errmsg)) {
            ctrl.forceOffline();
        } else {
            ctrl.tip(errmsg);
        }
    }

    public void fail(String message) {
        Log.e(tag, "GBCallback FAIL: " + message);
        ctrl.tip("请求失败：" + message);
    }

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        T object = response.body();
        if(object==null) {
            int errcode = response.raw().code();
            // For example, a 404 with no body gives the fixed prefix followed by ":404", while
            // codes below 400 get the bare prefix; the error code passed on is -1 either way.
            String errmsg = "请求失败" + (errcode >= 400 ? "：" + errcode : "");
            complete();
            error(-1, errmsg);
            return;
        } else if(object instanceof Bean) {
            Bean bean = (Bean)object;
            int errcode = bean.getErrcode();
            if(errcode!=0) {
                complete();
                error(errcode, bean.getErrmsg());
                return;
            }
            String error = bean.getError();
            if(error!=null) {
                complete();
                error(-1, error);
                return;
            }
        }
        complete();
        response(object);
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        complete();
        fail(t.getMessage());
    }

    /**
     * Empty hook that runs before every outcome, success or failure.
     */
    public void complete() {

    }
}
