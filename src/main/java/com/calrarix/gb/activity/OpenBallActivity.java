/*
 * Loads an integration web page inside the game-play screen for the appid taken from the launching
 * URI. The page loads at once if the user is already logged in, and otherwise when "loginSuccess"
 * fires. "loginCancel" closes the screen.
 */
package com.calrarix.gb.activity;

import android.net.Uri;
import android.os.Bundle;

import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.controller.OpenAuthController;

public class OpenBallActivity extends GamePlayActivity {

    private Uri uri;
    private String appid;
    private OpenAuthController authCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        uri = getIntent().getData();
        // appid is read once here and reused by showPage, which may run later from the login
        // event.
        appid = uri.getQueryParameter("appid");

        // 检测登录
        authCtrl = new OpenAuthController(this);
        if (authCtrl.checkLogin()) {
            showPage();
        }
    }

    /**
     * 载入页面
     */
    @EventHandler("loginSuccess")
    public void showPage() {
        // 加载对接页面
        loadUrl(gbm.getGameUrl() + "/gb/open.html?appid=" + appid + "&r=" + Math.random());
    }

    /**
     * 登录取消
     */
    @EventHandler("loginCancel")
    public void onLoginCancel() {
        finish();
    }
}
