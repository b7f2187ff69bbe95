/*
 * Logs a user in by phone number and password and reports the outcome to other screens through
 * events. Input is checked locally in a fixed order before any request is sent; a successful reply
 * is saved through gbm, then "loginSuccess" is emitted and the screen closes. Back, either the
 * button or the system key, emits "loginCancel" instead, while moving to registration closes the
 * screen without emitting either event.
 */
package com.calrarix.gb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;

/**
 * 游戏登录Activity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private View btnBack;
    private EditText txtPhone;
    private EditText txtPassword;
    private CheckBox checkAgree;
    private TextView txtAgreement;
    private Button btnLogin;
    private Button btnGotoReg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarVisible(false);
        setContentView(R.layout.activity_login);

        btnBack = findViewById(R.id.btnBack);
        txtPhone = findViewById(R.id.txtPhone);
        txtPassword = findViewById(R.id.txtPassword);

        checkAgree = findViewById(R.id.checkAgree);
        txtAgreement = findViewById(R.id.txtAgreement);

        btnLogin = findViewById(R.id.btnLogin);
        btnGotoReg = findViewById(R.id.btnGotoReg);

        btnBack.setOnClickListener(this);
        txtAgreement.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnGotoReg.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                loginCancel();
                break;

            case R.id.txtAgreement:
                gotoAgreement();
                break;

            case R.id.btnLogin:
                login();
                break;

            case R.id.btnGotoReg:
                gotoRegister();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Emits the same "loginCancel" event as the back button, so listeners hear of a system
        // back press too.
        loginCancel();
    }

    private void login() {
        String phone = txtPhone.getText().toString();
        String password = txtPassword.getText().toString();
        boolean isAgree = checkAgree.isChecked();

        // Checks run in order phone, password, agreement; the first failure shows its alert and
        // returns, so no request is sent.
        if (!Fn.isPhoneNo(phone)) {
            ctrl.alert("请输入正确的手机号");
            return;
        }
        if (Fn.isEmpty(password)) {
            ctrl.alert("请输入密码");
            return;
        }
        if (!isAgree) {
            ctrl.alert("用户协议", "您必须详细阅读《用户协议》后同意并勾选确认才可以继续。");
            return;
        }

        gbs.login(phone, password).enqueue(new GBCallback<User>() {
            @Override
            public void response(User data) {
                // The user is saved before "loginSuccess" is emitted, so listeners of that event
                // can already read the stored user.
                gbm.saveUser(data);
                loginSuccess();
            }
        });
    }

    private void loginCancel() {
        evm.emit("loginCancel");
        finish();
    }

    private void loginSuccess() {
        evm.emit("loginSuccess");
        finish();
    }

    private void gotoRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
        // This screen closes when registration opens, without emitting "loginCancel" or
        // "loginSuccess".
        finish();
    }

    private void gotoAgreement() {
        Intent intent = new Intent(this, GamePlayActivity.class);
        // Math.random() adds a query value such as "r=0.42", which gives each open of the
        // agreement page a distinct URL.
        intent.putExtra("url", gbm.getGameUrl() + "/gb/agreement.html?r=" + Math.random());
        startActivity(intent);
    }
}
