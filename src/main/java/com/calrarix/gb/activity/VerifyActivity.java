/*
 * Real-name verification screen for the logged-in user. loadData draws from gbm.user. A verified
 * user sees a masked ID number, locked fields and a success message, and anyone else gets the
 * submit button. submitVerify checks the input lengths and opens a captcha dialog. On completion
 * postVerify sends the ID, name, phone and captcha to the server, and on success writes the result
 * into gbm.user and calls loadData again to redraw the screen.
 */
package com.calrarix.gb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.constant.Result;
import com.calrarix.gb.dialog.CaptchaDialogFragment;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;

public class VerifyActivity extends BaseActivity implements View.OnClickListener {

    private TextView txtPhone;
    private TextView txtSuccess;
    private EditText txtName;
    private EditText txtIdcard;
    private Button btnVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verity);

        txtPhone = findViewById(R.id.txtPhone);
        txtName = findViewById(R.id.txtName);
        txtIdcard = findViewById(R.id.txtIdcard);
        btnVerify = findViewById(R.id.btnVerify);
        txtSuccess = findViewById(R.id.txtSuccess);
        btnVerify.setOnClickListener(this);

        loadData();
    }

    private void loadData() {

        // Every branch here dereferences gbm.user, so it must be set before this screen loads.
        txtPhone.setText("手机号：" + gbm.user.getPhone());

        if (gbm.user.isVerify()) {
            txtIdcard.setText(Fn.getIdcardMosaic(gbm.user.getIdcard()));
            txtIdcard.setEnabled(false);
            txtName.setText(Fn.ifNull(gbm.user.getRealname()));
            txtName.setEnabled(false);
            btnVerify.setVisibility(View.GONE);
            txtSuccess.setVisibility(View.VISIBLE);

            String verifyInfo = "已实名认证！";

            // The rank is shown only up to 10000: rank 523 gives "您是第 523 名完成认证用户", while rank
            // 10001 keeps the plain message.
            if (gbm.user.getVerifyRank() <= 10000) {
                verifyInfo = "已实名认证！您是第 " + gbm.user.getVerifyRank() + " 名完成认证用户";
            }

            txtSuccess.setText(verifyInfo);
        } else {
            btnVerify.setVisibility(View.VISIBLE);
            txtSuccess.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnVerify:
                submitVerify();
                break;
        }
    }

    private void submitVerify() {

        final String name = txtName.getText().toString();
        final String idcard = txtIdcard.getText().toString();

        // Only lengths are checked: a name needs at least 2 characters and an ID at least 15, so a
        // 14-character ID is rejected here, but the format is not checked.
        if (Fn.isEmpty(name) || name.length() < 2) {
            ctrl.alert("请填写正确的姓名！");
            return;
        }

        if (Fn.isEmpty(idcard) || idcard.length() < 15) {
            ctrl.alert("请填写正确的身份证号！");
            return;
        }

        // Nothing is sent until the captcha dialog completes; its token and code are passed
        // straight to postVerify.
        CaptchaDialogFragment.newInstance(this)
                .setCheck(false)
                .setOnCompleteListener((captchaToken, captchaCode) -> postVerify(captchaToken, captchaCode))
                .open();
    }

    private void postVerify(String captchaToken, String captchaCode) {

        final String phone = gbm.user.getPhone();
        // Name and ID are read from the fields again when the captcha completes, not taken from
        // the values checked in submitVerify.
        final String name = txtName.getText().toString();
        final String idcard = txtIdcard.getText().toString();

        gbs.userVerify(idcard, name, phone, captchaToken, captchaCode).enqueue(new GBCallback<Data>() {
            @Override
            public void response(Data data) {
                int result = data.getInt("result");
                int rank = data.getInt("rank");

                // Result.SUCCESS means success. The local user is updated first so that loadData
                // redraws the locked, verified view. Any other result shows the server's errmsg.
                if (result == Result.SUCCESS) {
                    gbm.user.setVerify(1);
                    gbm.user.setVerifyRank(rank);
                    gbm.user.setIdcard(idcard);
                    gbm.user.setRealname(name);
                    loadData();
                    // Emitted only after gbm.user has been updated, so listeners read the verified
                    // state.
                    evm.emit("verifySuccess");
                    ctrl.alert("实名认证成功！");
                } else {
                    ctrl.alert(data.getString("errmsg"));
                }
            }
        });
    }
}
