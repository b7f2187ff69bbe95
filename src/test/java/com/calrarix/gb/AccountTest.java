/*
 * Robolectric tests of the account flows, run against the GameBoxServer test server: a stored
 * token, the login and register forms, the captcha dialog, forced logout on a rejected token,
 * logout and real-name verification. Each test drives screens by typing into views and clicking,
 * then calls idle or waitUntil so posted and network work can finish. Results are read from the
 * broadcasts recorded by listen, the alerts and toasts shown, the token saved in the "gb.calrarix"
 * preferences and the server's own records. The captcha helpers read the dialog's private id field
 * so they can ask the server for the matching code.
 */
package com.calrarix.gb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;

import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.activity.MainActivity;
import com.calrarix.gb.activity.RegisterActivity;
import com.calrarix.gb.activity.SettingActivity;
import com.calrarix.gb.activity.VerifyActivity;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.controller.MainController;
import com.calrarix.gb.dialog.CaptchaDialogFragment;
import com.calrarix.gb.interfaces.GBService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import gamebox.server.GameBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTestBase {

    /**
     * Actions of received broadcasts in arrival order; loginSavesUserAndTabsFollow compares the
     * whole list, so the order matters.
     */
    private final List<String> events = new ArrayList<>();

    private void listen(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String n : names) filter.addAction(n);
        // The receiver is registered on the application and stays for the rest of the test,
        // catching every later broadcast of these actions.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                events.add(i.getAction());
            }
        }, filter);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails here if navigation started a different activity, rather than building the wrong
        // screen; setup runs it through create, start and resume.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // Runs the work the click posted before the caller asserts.
        a.findViewById(id).performClick();
        idle();
    }

    /** The showing alert with this message (waits for it). */
    private static AlertDialog alert(String msg) {
        // A one-element array, because the lambda may only capture effectively final locals; when
        // several showing alerts match, the last one found wins.
        AlertDialog[] found = {null};
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof AlertDialog && msg.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage())))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    private static void ok(String msg) {
        alert(msg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String captchaId(Activity a) throws Exception {
        // Reads the private id of the CaptchaDialogFragment shown under the tag "dialog".
        Field f = CaptchaDialogFragment.class.getDeclaredField("id");
        f.setAccessible(true);
        String id = (String) f.get(a.getFragmentManager().findFragmentByTag("dialog"));
        // Waits until the server holds a code for this id, which only happens once the captcha
        // image has been requested.
        waitUntil(() -> GameBoxServer.captchaCode(id) != null);
        return id;
    }

    /** Types the code into the open captcha dialog (the right one unless given) and taps OK. */
    private static void captcha(Activity a, String code) throws Exception {
        View v = a.getFragmentManager().findFragmentByTag("dialog").getView();
        String id = captchaId(a);
        ((TextView) v.findViewById(R.id.txtCaptcha)).setText(code != null ? code : GameBoxServer.captchaCode(id));
        v.findViewById(R.id.btnOK).performClick();
        idle();
    }

    private MainActivity mainWith(String token) {
        // With null, no token is stored, so the app starts logged out.
        if (token != null) storeToken(token);
        MainActivity main = launchMain(new Intent()).get();
        awaitProfile();
        return main;
    }

    private static View tab(MainActivity main, int item, String tag) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
        // The tabs' fragments are found by tag: "2" for home and "3" for my.
        return main.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private String token() {
        // The token key the app saves on login; it reads null after logout or a forced logout.
        return app.getSharedPreferences("gb.calrarix", Context.MODE_PRIVATE).getString("token", null);
    }

    private static String newPhone() {
        // "139" plus a number from 10000000 to 99999999, for example nextInt 1234 gives
        // "13910001234", so each run registers a phone the server has not seen yet.
        return "139" + (10000000 + new Random().nextInt(90000000));
    }

    @Test
    public void storedTokenLoadsProfileAndEmitsLogin() {
        listen("login");
        mainWith(SEED_TOKEN);
        assertEquals(SEED_PHONE, app.getGBManager().user.getPhone());
        // The login broadcast is awaited separately, since it may arrive after the profile has
        // loaded.
        waitUntil(() -> events.contains("login"));
    }

    @Test
    public void loginSavesUserAndTabsFollow() {
        listen("loginSuccess", "login");
        MainActivity main = mainWith(null);
        View my = tab(main, R.id.navigation_my, "3");
        assertTrue(texts(my).contains("注册 / 登录 〉"));
        LoginActivity login = open(LoginActivity.class, nextStarted(main));
        type(login, R.id.txtPhone, SEED_PHONE);
        type(login, R.id.txtPassword, "123456");
        click(login, R.id.checkAgree);
        click(login, R.id.btnLogin);
        // The My tab shows the masked phone once the profile is in.
        waitUntil(() -> events.contains("login") && texts(my).contains("138****0000"));
        // loginSuccess must be broadcast before login.
        assertEquals("[loginSuccess, login]", events.toString());
        assertEquals(SEED_TOKEN, token());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginChecksAndLinks() {
        LoginActivity login = open(LoginActivity.class, nextStarted(mainWith(null)));
        // The form checks run in order: phone, then password, then the agreement box; each alert
        // is dismissed before the next field is filled.
        click(login, R.id.btnLogin);
        alert("请输入正确的手机号").dismiss();
        type(login, R.id.txtPhone, SEED_PHONE);
        click(login, R.id.btnLogin);
        alert("请输入密码").dismiss();
        type(login, R.id.txtPassword, "123456");
        click(login, R.id.btnLogin);
        alert("您必须详细阅读《用户协议》后同意并勾选确认才可以继续。").dismiss();
        click(login, R.id.checkAgree);
        type(login, R.id.txtPassword, "wrong1");
        click(login, R.id.btnLogin);
        // The server rejects the wrong password with a toast; no user is set and the screen stays
        // open.
        waitUntil(() -> ShadowToast.showedToast("密码错误"));
        assertNull(app.getGBManager().user);
        assertFalse(login.isFinishing());

        click(login, R.id.txtAgreement);
        Intent page = nextStarted(login);
        assertEquals(GamePlayActivity.class.getName(), page.getComponent().getClassName());
        // The agreement page opens in GamePlayActivity with an "r=" query added to the URL.
        assertTrue(page.getStringExtra("url").startsWith("https://game.gamebox.example/gb/agreement.html?r="));
        click(login, R.id.btnGotoReg);
        assertEquals(RegisterActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerWithCaptchaAndSmsCodeLogsIn() throws Exception {
        listen("login");
        MainActivity main = mainWith(null);
        RegisterActivity reg = open(RegisterActivity.class, new Intent(main, RegisterActivity.class));
        String phone = newPhone();
        type(reg, R.id.txtPhone, phone);
        click(reg, R.id.btnSendVcode);
        captcha(reg, null);
        TextView send = reg.findViewById(R.id.btnSendVcode);
        // The 60 s countdown starts once the captcha is accepted; 59 is also allowed because a
        // tick may pass before the check.
        waitUntil(() -> send.getText().toString().startsWith("重新发送("));
        assertTrue(send.getText().toString().matches("重新发送\\((60|59)s\\)"));
        assertFalse(send.isEnabled());
        type(reg, R.id.txtCode, "gb8888");
        // The SMS code is taken from the test server's record for this phone.
        type(reg, R.id.txtVCode, GameBoxServer.lastSmsCode(phone));
        type(reg, R.id.txtPassword, "secret7");
        click(reg, R.id.btnRegister);
        waitUntil(() -> events.contains("login") && phone.equals(app.getGBManager().user.getPhone()));
        assertEquals(GameBoxServer.user(phone).get("token"), token());
        assertTrue(reg.isFinishing());
    }

    @Test
    public void registerChecksAndWrongCaptcha() throws Exception {
        RegisterActivity reg = open(RegisterActivity.class, new Intent(mainWith(null), RegisterActivity.class));
        // Sending a code checks only the phone; registering checks the invite code, phone, SMS
        // code and then the password length, so "12345" with five characters fails.
        click(reg, R.id.btnSendVcode);
        alert("请输入有效的手机号").dismiss();
        click(reg, R.id.btnRegister);
        alert("请输入邀请码").dismiss();
        type(reg, R.id.txtCode, "GB8888");
        click(reg, R.id.btnRegister);
        alert("请输入有效的手机号").dismiss();
        type(reg, R.id.txtPhone, newPhone());
        click(reg, R.id.btnRegister);
        alert("请输入短信验证码").dismiss();
        type(reg, R.id.txtVCode, "123456");
        type(reg, R.id.txtPassword, "12345");
        click(reg, R.id.btnRegister);
        alert("请设置不少于6位数密码").dismiss();

        click(reg, R.id.btnSendVcode);
        // With the wrong captcha "0000" the button stays disabled while the error alert shows;
        // after OK a short countdown of 2 or 3 s runs before it is enabled again with a plain
        // label.
        captcha(reg, "0000");
        TextView send = reg.findViewById(R.id.btnSendVcode);
        assertFalse(send.isEnabled());
        ok("验证码错误");
        assertTrue(send.getText().toString().matches("重新发送\\([23]s\\)"));
        waitUntil(() -> send.isEnabled());
        assertEquals("重新发送", send.getText().toString());

        // Makes the next send-code request fail, which the test expects to end in a "请求失败" toast
        // and an enabled button.
        GameBoxServer.delayNext("/gb/sendvcode", 0, true);
        click(reg, R.id.btnSendVcode);
        captcha(reg, null);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("请求失败"));
        assertTrue(send.isEnabled());
    }

    @Test
    public void captchaCheckModeAnswersReadyOrRetries() throws Exception {
        LoginActivity login = open(LoginActivity.class, nextStarted(mainWith(null)));
        boolean[] ready = {false};
        // In check mode the dialog calls the listener after a correct code.
        CaptchaDialogFragment.newInstance(login).setOnCheckListener(() -> ready[0] = true).open();
        idle();
        String first = captchaId(login);
        View v = login.getFragmentManager().findFragmentByTag("dialog").getView();
        // Tapping the image loads a new captcha under a new id.
        v.findViewById(R.id.imgCaptcha).performClick();
        String id = captchaId(login);
        assertFalse(first.equals(id));
        String code = GameBoxServer.captchaCode(id);
        captcha(login, "0000");
        ok("验证码错误，请重新输入");
        // After a wrong code the server's code for the same id changes and the input is cleared
        // before the retry.
        waitUntil(() -> !code.equals(GameBoxServer.captchaCode(id)));
        assertEquals("", ((TextView) v.findViewById(R.id.txtCaptcha)).getText().toString());
        captcha(login, null);
        waitUntil(() -> ready[0]);
        idle();
        // A correct code closes the dialog.
        assertNull(login.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void invalidTokenForcesOfflineOnce() throws Exception {
        // lastForceOffline is static and outlives earlier tests, so it is set to 0 first.
        Field last = MainController.class.getDeclaredField("lastForceOffline");
        last.setAccessible(true);
        last.set(null, 0);
        MainActivity main = mainWith(SEED_TOKEN);
        // A token the server rejects, so the home tab's first request forces the user offline.
        app.getGBManager().user = new User("expiredtoken");
        View home = tab(main, R.id.navigation_home, "2");
        waitUntil(() -> main.isFinishing());
        assertNull(app.getGBManager().user);
        assertNull(token());
        assertTrue(ShadowToast.showedToast("您尚未登录或登录信息已失效，请重新登录。"));
        // A second rejection still clears the user, but the count below expects MainActivity to
        // have been restarted only once.
        app.getGBManager().user = new User("expiredtoken");
        home.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> app.getGBManager().user == null);
        int mains = 0;
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(MainActivity.class.getName())) mains++;
        assertEquals(1, mains);
    }

    @Test
    public void logoutConfirmsAndTabsShowLoggedOut() {
        listen("logout");
        MainActivity main = mainWith(SEED_TOKEN);
        View home = tab(main, R.id.navigation_home, "2");
        View my = tab(main, R.id.navigation_my, "3");
        waitUntil(() -> texts(my).contains("138****0000"));
        my.findViewById(R.id.itemSetting).performClick();
        SettingActivity set = open(SettingActivity.class, nextStarted(main));
        click(set, R.id.itemLogout);
        ok("确定要退出吗？要使用完整功能您将需要重新登录");
        assertNull(app.getGBManager().user);
        assertNull(token());
        waitUntil(() -> events.contains("logout") && texts(my).contains("注册 / 登录 〉"));
        assertTrue(set.isFinishing());
        tab(main, R.id.navigation_home, "2");
        // Logged out, the home tab shows its login button and an empty coin text.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnLogin).getVisibility());
        assertEquals("", ((TextView) home.findViewById(R.id.txtCoin)).getText().toString());

        // A fresh settings screen with no user answers logout with an alert.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(again, R.id.itemLogout);
        alert("当前尚未登录").dismiss();
    }

    @Test
    public void verifyRealName() throws Exception {
        // The test uses "reg" + phone as the captcha id for its direct requests.
        String phone = newPhone(), id = "reg" + phone;
        GBService gbs = app.getGBManager().getService();
        // Fetching the image makes the server create a code for the id, which sendVcode then
        // sends.
        new URL(app.getGBManager().getCaptchaCodeUrl(id)).openStream().readAllBytes();
        gbs.sendVcode(phone, "register", id, GameBoxServer.captchaCode(id)).execute();
        // Registers through the service directly, so only the verify screen is driven by the UI.
        User u = gbs.register(phone, "123456", "GB8888", GameBoxServer.lastSmsCode(phone)).execute().body();
        listen("verifySuccess");
        MainActivity main = mainWith(u.getToken());
        View my = tab(main, R.id.navigation_my, "3");
        waitUntil(() -> texts(my).contains("未认证"));
        my.findViewById(R.id.itemVerify).performClick();
        VerifyActivity v = open(VerifyActivity.class, nextStarted(main));
        assertEquals("手机号：" + phone, ((TextView) v.findViewById(R.id.txtPhone)).getText().toString());
        click(v, R.id.btnVerify);
        // The name is checked first, then the ID number; the 14-digit number fails.
        alert("请填写正确的姓名！").dismiss();
        type(v, R.id.txtName, "王五");
        type(v, R.id.txtIdcard, "11010119900101");
        click(v, R.id.btnVerify);
        alert("请填写正确的身份证号！").dismiss();
        // The server already holds this number as verified, as the alert shows.
        type(v, R.id.txtIdcard, "110101199001011234");
        click(v, R.id.btnVerify);
        captcha(v, null);
        alert("该身份证号已被认证").dismiss();

        // "2", the phone's last 8 digits and "19900101" give 17 characters; with "X" the number
        // has 18 and is new on each run, for example phone 13912345678 gives "21234567819900101X".
        String idcard = "2" + phone.substring(3) + "19900101";
        type(v, R.id.txtIdcard, idcard + "X");
        click(v, R.id.btnVerify);
        captcha(v, null);
        waitUntil(() -> events.contains("verifySuccess"));
        alert("实名认证成功！").dismiss();
        TextView txtId = v.findViewById(R.id.txtIdcard);
        // The masked number keeps the first 3 characters, hides 11 and shows the last 4, for
        // example "212***********101X".
        assertEquals(idcard.substring(0, 3) + "***********" + idcard.substring(14) + "X", txtId.getText().toString());
        assertFalse(txtId.isEnabled() || v.findViewById(R.id.txtName).isEnabled());
        assertEquals(View.GONE, v.findViewById(R.id.btnVerify).getVisibility());
        // The success text quotes the rank the server recorded as verify_rank.
        int rank = ((Number) GameBoxServer.user(phone).get("verify_rank")).intValue();
        assertEquals("已实名认证！您是第 " + rank + " 名完成认证用户", ((TextView) v.findViewById(R.id.txtSuccess)).getText().toString());
        waitUntil(() -> texts(my).contains("已认证"));
    }
}
