/*
 * Handles an external login request URI whose host is "login". It checks for an appid, fetches
 * that app's name, icon and package from the server, and asks the auth controller to check login.
 * Pressing the login button checks login again. Only when the calling package equals the package
 * the server gave for the appid does it return the user's uid and token as an OK result. Bad input
 * or a package mismatch shows an alert that closes the screen, and "loginCancel" closes it too.
 */
package com.calrarix.gb.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.controller.OpenAuthController;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;

public class OpenLoginActivity extends BaseActivity implements View.OnClickListener {

    private ImageView imgIcon;
    private TextView txtName;
    private Button btnLogin;
    private String appid;
    /** The package of the app that owns appid, from getsp; only that app is handed the login. */
    private String spPkg;
    private OpenAuthController authCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_login);

        imgIcon = findViewById(R.id.imgIcon);
        txtName = findViewById(R.id.txtName);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(this);

        init();
    }

    private void init() {
        Intent intent = getIntent();
        Uri data = intent.getData();

        // No URI at all, or a URI whose host is not exactly "login", leads to the parameter alert.
        if (data != null && "login".equals(data.getHost())) {
            appid = data.getQueryParameter("appid");
            if (Fn.isEmpty(appid)) {
                ctrl.alert("无效的 appid", args -> finish());
                return;
            }
            getAppInfo();
            authCtrl = new OpenAuthController(this);
            // The result is not used here; login() checks again before anything is returned.
            authCtrl.checkLogin();
        } else {
            ctrl.alert("调起授权登录失败，请检查参数！", args -> finish());
        }
    }

    /**
     * 获取应用信息
     */
    private void getAppInfo() {
        gbs.getSp(appid).enqueue(new GBCallback<Data>() {
            @Override
            public void response(Data data) {
                // An "error" key means the appid was refused, so the alert closes the screen.
                if (data.containsKey("error")) {
                    ctrl.alert("appid 错误", args -> finish());
                    return;
                }
                // When the response has no gameid, the fixed id "9g" is used to build the icon
                // URL.
                final String gameid = data.containsKey("gameid") ? data.getString("gameid") : "9g";
                imm.showIcon(imgIcon, gbm.getGameUrl() + "/" + gameid + "/icon.png");
                txtName.setText(Fn.ifNull(data.getString("spname")));
                // Stays null if the response lacks "pkg" or has not arrived yet, and login() then
                // refuses the caller.
                if (data.containsKey("pkg")) spPkg = data.getString("pkg");
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnLogin) {
            login();
        }
    }

    private void login() {
        if (!authCtrl.checkLogin()) {
            return;
        }
        // getCallingPackage() is null unless this activity was started for a result, so such a
        // launch also gets the mismatch alert.
        if (spPkg == null || !spPkg.equals(getCallingPackage())) {
            ctrl.alert("调用方与 appid 不符", args -> finish());
            return;
        }

        // 返回 uid 和 token
        Intent intent = new Intent();
        intent.putExtra("uid", gbm.user.getUid());
        intent.putExtra("token", gbm.user.getToken());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 登录取消
     */
    @EventHandler("loginCancel")
    public void onLoginCancel() {
        finish();
    }
}
