/*
 * Settings screen with three rows: clear the image cache, open the About page, and log out. Logout
 * asks for confirmation only when a user is logged in. It then clears the stored user, emits
 * "logout" and closes the screen; otherwise it just alerts that nobody is logged in.
 */
package com.calrarix.gb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calrarix.gb.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.itemClearCache).setOnClickListener(this);
        findViewById(R.id.itemAbout).setOnClickListener(this);
        findViewById(R.id.itemLogout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itemClearCache:
                clearCache();
                break;

            case R.id.itemAbout:
                gotoAbout();
                break;

            case R.id.itemLogout:
                logout();
                break;
        }
    }

    private void clearCache() {
        // Clears the cache held by imm, then shows a short tip confirming it.
        imm.clearCache();
        ctrl.tip("已清除缓存");
    }

    private void gotoAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }


    private void logout() {
        if (gbm.isLogin()) {
            ctrl.confirm("确定要退出吗？要使用完整功能您将需要重新登录", result -> {
                // The user is cleared before "logout" is emitted so listeners already see the
                // logged-out state; finish comes last.
                gbm.clearUser();
                evm.emit("logout");
                finish();
            });
        } else {
            ctrl.alert("当前尚未登录");
        }

    }
}
