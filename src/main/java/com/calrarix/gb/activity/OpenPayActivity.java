/*
 * Runs an external payment request inside the game-play web screen. The URI must have host "pay".
 * Once the user is logged in, either now or on "loginSuccess", its query fields and the user's uid
 * and token are put into a pay page URL and loaded. "payCallback" returns the page's status.
 * Cancelling the login, or confirming exit from the title-bar back button or the system back key,
 * returns status 0. Every outcome uses RESULT_OK, so the caller tells them apart by the "status"
 * extra.
 */
package com.calrarix.gb.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calrarix.gb.R;
import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.controller.OpenAuthController;
import com.calrarix.gb.ui.TitleBar;
import com.calrarix.gb.util.Fn;

public class OpenPayActivity extends GamePlayActivity implements TitleBar.OnBackClickListener {

    private Uri uri;
    private OpenAuthController authCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 点击返回结束支付
        ((TitleBar) findViewById(R.id.titleBar)).setOnBackClickListener(this);

        init();
    }

    private void init() {
        uri = getIntent().getData();

        if (uri == null || !"pay".equals(uri.getHost())) {
            ctrl.alert("调起付款失败，请检查参数！", args -> finish());
            return;
        }

        // 检测登录
        authCtrl = new OpenAuthController(this);
        if (authCtrl.checkLogin()) {
            showPay();
        }
    }

    /**
     * 载入页面
     */
    @EventHandler("loginSuccess")
    public void showPay() {
        // The URI is read here rather than in init, so the same fields are used whether this runs
        // directly or from the login event.
        String appid = uri.getQueryParameter("appid");
        String orderid = uri.getQueryParameter("orderid");
        int money = Fn.toInt(uri.getQueryParameter("money")) ;
        String product = uri.getQueryParameter("product");
        String sign = uri.getQueryParameter("sign");
        String attach = uri.getQueryParameter("attach");

        // 加载对接页面
        String url = gbm.getGameUrl() + "/game/pay_open.html?" +
                "appid=" + appid +
                "&orderid=" + Fn.urlEncode(orderid) +
                "&money=" + money +
                "&product=" + Fn.urlEncode(product) +
                "&sign=" + sign +
                "&attach=" + Fn.urlEncode(attach) +
                "&uid=" + gbm.user.getUid() +
                "&token=" + gbm.user.getToken();

        loadUrl(url);
    }

    /**
     * 支付完成
     * @param status 支付状态
     */
    @Override
    @EventHandler("payCallback")
    public void onOpenPayCallback(int status) {
        Intent intent = new Intent();
        // The status from the page's payCallback event is passed back to the caller as it is.
        intent.putExtra("status", status);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 取消支付
     */
    @Override
    @EventHandler("payCancel")
    public void onOpenPayCancel() {
        Intent intent = new Intent();
        intent.putExtra("status", 0);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 登录取消
     */
    @EventHandler("loginCancel")
    public void onLoginCancel() {
        // A cancelled login ends the whole payment with the same status-0 result as a user cancel.
        onOpenPayCancel();
    }

    /**
     * 顶部返回按钮，取消支付
     */
    @Override
    public void onBackClick() {
        ctrl.confirm("确定要取消支付？", args -> onOpenPayCancel());
    }

    /**
     * 系统返回键，取消支付
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so the back key never closes the screen on its own;
        // only confirming the dialog does.
        ctrl.confirm("确定要取消支付？", args -> onOpenPayCancel());
    }
}
