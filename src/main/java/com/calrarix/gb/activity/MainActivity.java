/*
 * Hosts the main screen. onCreate builds the menu, auth, popup and boot controllers, selects the
 * game menu and hands the launch intent to the boot controller. Later intents can switch the menu
 * through a "menuType" extra and then also go to the boot controller. Login events are passed to
 * the auth controller. A back press closes an open popup first; otherwise it needs a second press
 * within two seconds to leave.
 */
package com.calrarix.gb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calrarix.gb.R;
import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.constant.MenuType;
import com.calrarix.gb.controller.AuthController;
import com.calrarix.gb.controller.BootController;
import com.calrarix.gb.controller.MenuController;
import com.calrarix.gb.controller.PopupController;

public class MainActivity extends BaseActivity {

    private long lastPressBack = 0;
    private MenuController menuCtrl;
    private BootController bootCtrl;
    private AuthController authCtrl;
    private PopupController popupCtrl;
    /**
     * True from onCreate until the first onStart, so checkPopup receives true once after each
     * creation and false on later restarts.
     */
    private boolean createFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        createFlag = true;
        // 菜单
        menuCtrl = new MenuController(this);
        menuCtrl.selectMenu(MenuType.GAME);

        authCtrl = new AuthController(this);
        authCtrl.init();

        popupCtrl = new PopupController(this);

        // 启动
        bootCtrl = new BootController(this);
        bootCtrl.init(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 0 is the default when the extra is absent, so only a nonzero menu type changes the
        // selected menu.
        int menuType = intent.getIntExtra("menuType", 0);
        if (menuType != 0) {
            menuCtrl.selectMenu(menuType);
        }

        bootCtrl.handleAction(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        popupCtrl.checkPopup(createFlag);
        createFlag = false;
    }

    @EventHandler("loginRequest")
    public void onLoginRequest(String from) {
        authCtrl.loginRequest(from);
    }

    @EventHandler("loginSuccess")
    public void onLoginSuccess() {
        authCtrl.loginSuccess();
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();

        if (popupCtrl.checkBackPressed()) {
            Log.i(tag, "close popup");
        } else if (currentTime - lastPressBack < 2000) {
            super.onBackPressed();
        } else {
            ctrl.tip("再按一次退出");
            lastPressBack = currentTime;
        }
    }
}
