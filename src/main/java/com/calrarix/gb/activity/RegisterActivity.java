/*
 * Registers a new account from a phone number, invite code, SMS code and password. Sending the SMS
 * code first checks the phone number, then opens a captcha dialog whose key and value go with the
 * request. The send button stays disabled until a countdown ends or the request fails. A
 * successful registration saves the returned user, emits "loginSuccess" and closes. Back and the
 * back button emit "loginCancel" and close, and the login link replaces this screen with
 * LoginActivity.
 */
package com.calrarix.gb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.dialog.CaptchaDialogFragment;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private View btnBack;
    private EditText txtPhone;
    private EditText txtPassword;
    private EditText txtCode;
    private EditText txtVcode;
    private Button btnSendVcode;
    private Button btnRegister;
    private Button btnGotoLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarVisible(false);
        setContentView(R.layout.activity_register);

        btnBack = findViewById(R.id.btnBack);
        txtPhone = findViewById(R.id.txtPhone);
        txtPassword = findViewById(R.id.txtPassword);
        txtCode = findViewById(R.id.txtCode);
        txtVcode = findViewById(R.id.txtVCode);
        btnSendVcode = findViewById(R.id.btnSendVcode);
        btnRegister = findViewById(R.id.btnRegister);
        btnGotoLogin = findViewById(R.id.btnGotoLogin);

        btnBack.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnSendVcode.setOnClickListener(this);
        btnGotoLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                loginCancel();
                break;
            case R.id.btnGotoLogin:
                gotoLogin();
                break;
            case R.id.btnRegister:
                register();
                break;
            case R.id.btnSendVcode:
                sendVcode();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        loginCancel();
    }

    /**
     * 注册
     */
    private void register() {
        String phone = txtPhone.getText().toString();
        String password = txtPassword.getText().toString();
        String invite = txtCode.getText().toString();
        String vcode = txtVcode.getText().toString();

        // Checks run in order: invite code, phone, SMS code, then password. The first failure
        // shows its alert and stops, so only one message appears at a time.
        if (Fn.isEmpty(invite)) {
            ctrl.alert("请输入邀请码");
            return;
        }
        if (!Fn.isPhoneNo(phone)) {
            ctrl.alert("请输入有效的手机号");
            return;
        }
        if (Fn.isEmpty(vcode)) {
            ctrl.alert("请输入短信验证码");
            return;
        }
        // The password needs at least 6 characters; for example, "12345" is rejected and "123456"
        // passes.
        if (Fn.isEmpty(password) || password.length() < 6) {
            ctrl.alert("请设置不少于6位数密码");
            return;
        }

        gbs.register(phone, password, invite, vcode).enqueue(new GBCallback<User>() {
            @Override
            public void response(User result) {
                // The user is stored before "loginSuccess" is emitted and the screen closes.
                gbm.saveUser(result);
                loginSuccess();
            }
        });
    }

    /**
     * 发送验证码
     */
    private void sendVcode() {
        if (!Fn.isPhoneNo(txtPhone.getText().toString())) {
            ctrl.alert("请输入有效的手机号");
            return;
        }

        // 验证码
        CaptchaDialogFragment.newInstance(this).setCheck(false)
                .setOnCompleteListener((captchaKey, captchaValue) -> {
                    doSendVcode(captchaKey, captchaValue);
                })
                .open();
    }

    /**
     * 发送验证码
     * @param captchaKey 验证码key
     * @param captchaValue 验证码值
     */
    private void doSendVcode(String captchaKey, String captchaValue) {
        final String phone = txtPhone.getText().toString();
        // Disabled before the request so repeated taps do not send several requests. It is enabled
        // again by the timer's onFinish, or by error and fail below.
        btnSendVcode.setEnabled(false);

        gbs.sendVcode(phone, "register", captchaKey, captchaValue).enqueue(new GBCallback<Data>() {
            @Override
            public void response(Data result) {
                Log.i(tag, result.toString());
                int errcode = result.getInt("errcode");
                if (errcode == 0) {
                    // Success starts a 60 s countdown. A nonzero errcode shows errmsg and, from
                    // the alert's callback, starts a 3 s countdown before the button returns.
                    startCountDown(60);
                } else {
                    ctrl.alert(result.getString("errmsg"), args -> startCountDown(3));
                }
            }

            // A refused or failed request sends no code, so the button may be used again.
            @Override
            public void error(int errcode, String errmsg) {
                super.error(errcode, errmsg);
                btnSendVcode.setEnabled(true);
            }

            @Override
            public void fail(String message) {
                super.fail(message);
                btnSendVcode.setEnabled(true);
            }
        });
    }

    /**
     * 登录取消
     */
    private void loginCancel() {
        // Emitted before finishing, so handlers marked "loginCancel", such as those in
        // OpenLoginActivity and OpenPayActivity, can end their own flow.
        evm.emit("loginCancel");
        finish();
    }

    /**
     * 登录/注册成功
     */
    private void loginSuccess() {
        evm.emit("loginSuccess");
        finish();
    }

    /**
     * 打开登录界面
     */
    private void gotoLogin() {
        // Login replaces this screen instead of stacking on it, so back from login does not return
        // here.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * 开始倒计时
     * @param second 倒计时多少秒
     */
    private void startCountDown(long second) {
        // Seconds become milliseconds with one tick per second; for example, 60 gives 60000 ms.
        new MyCountDownTimer(second * 1000, 1000).start();
    }

    /**
     * An inner class, so it can update btnSendVcode directly; each instance runs one countdown on
     * the button label.
     */
    class MyCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            btnSendVcode.setText("重新发送");
            btnSendVcode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates; for example, 59400 ms left shows "59s".
            btnSendVcode.setText("重新发送(" + millisUntilFinished / 1000 + "s)");
        }
    }
}
