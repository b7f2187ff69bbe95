/*
 * Drives the login state. On init it restores a saved token, or else opens LoginActivity. After
 * login it fetches the user's profile and merges it into the shared user. It then emits
 * Event.LOGIN and consumes the recorded login origin. Any error or failure in that fetch sends the
 * user back to login, and gotoLogin always clears the stored user first.
 */
package com.calrarix.gb.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.constant.Event;
import com.calrarix.gb.constant.From;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;

public class AuthController extends BaseController {
    /**
     * This field is static, so the 200 ms debounce applies across every AuthController instance.
     */
    private static long lastGotoLogin;

    public AuthController(Context context) {
        super(context);
    }

    public void init() {
        String token = gbm.loadToken();
        if (!Fn.isEmpty(token)) {
            gbm.saveUser(new User(token));
            loginSuccess();
        } else {
            gotoLogin();
        }
    }

    public void loginRequest(String from) {
        // handleLoginFrom reads and clears this stored origin after the next successful profile
        // fetch.
        gbm.setLoginFrom(from);
        gotoLogin();
    }

    private void gotoLogin() {
        // The user is cleared even when the debounce below skips opening the screen.
        gbm.clearUser();

        long now = System.currentTimeMillis();
        // A call within 200 ms of the last opened login screen returns early. For example, calls
        // at 1000 ms and 1150 ms open only one screen.
        if (now - lastGotoLogin < 200) {
            return;
        }
        lastGotoLogin = now;

        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    public void loginSuccess() {
        gbs.getMy().enqueue(new GBCallback<User>() {
            @Override
            public void response(User user) {
                gbm.user.extend(user);

                evm.emit(Event.LOGIN);
                handleLoginFrom();
            }

            @Override
            public void error(int code, String message) {
                gotoLogin();
            }

            @Override
            public void fail(String text) {
                gotoLogin();
            }
        });

        // The client update runs alongside the asynchronous profile fetch, not after it. It runs
        // only when a client id is stored.
        if (!Fn.isEmpty(gbm.getClientId())) {
            gbm.updateClient(client -> Log.i(tag, "updateClient onLoginSuccess"));
        }
    }

    private void handleLoginFrom() {
        String from = gbm.getLoginFrom();
        // The origin is cleared before it is checked, so it applies to a single login only.
        gbm.setLoginFrom(null);

        if (Fn.isEmpty(from)) {
            return;
        }

        if (from.equals(From.GAME)) {

        }
    }
}
