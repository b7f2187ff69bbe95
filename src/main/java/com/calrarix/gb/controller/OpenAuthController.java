/*
 * Decides whether a login is needed. A logged-in user passes. A saved token is checked against the
 * server, and with no token LoginActivity opens. checkToken saves a user built only from the
 * token, then calls getMy. On success it merges the returned profile and emits loginSuccess. On an
 * error or failure it opens the login screen.
 */
package com.calrarix.gb.controller;

import android.content.Context;
import android.content.Intent;

import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;

public class OpenAuthController extends BaseController {

    public OpenAuthController(Context context) {
        super(context);
    }

    public boolean checkLogin() {
        if (gbm.isLogin()) {
            return true;
        }
        String token = gbm.loadToken();
        if (Fn.isEmpty(token)) {
            gotoLogin();
        } else {
            checkToken(token);
        }
        // Returns false even when a token check has started. The outcome comes later, through the
        // loginSuccess event or the login screen.
        return false;
    }

    public void gotoLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    public void checkToken(String token) {
        // The user holding only the token is saved before the request is queued, and it stays
        // saved even if the check then fails.
        gbm.saveUser(new User(token));

        gbs.getMy().enqueue(new GBCallback<User>() {
            @Override
            public void response(User response) {
                gbm.user.extend(response);
                evm.emit("loginSuccess");
            }

            @Override
            public void error(int errno, String msg) {
                gotoLogin();
            }

            @Override
            public void fail(String message) {
                gotoLogin();
            }
        });
    }

}
