/*
 * Tests the home page's coin pool: a ball per uncollected coin, collecting by tap, refresh, auto
 * collect and the logged-in and logged-out states. register() creates a user through the service
 * and stores its token, then open() launches MainActivity, waits for the profile, selects the home
 * tab and finds the fragment by tag "2". pool is the layout whose children are the coin balls, so
 * its child count is the number of coins waiting.
 */
package com.calrarix.gb;

import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.activity.MainActivity;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.constant.Event;
import com.calrarix.gb.fragment.HomeFragment;
import com.calrarix.gb.interfaces.GBService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Random;

import gamebox.server.GameBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends AppTestBase {
    /**
     * A random number for each test instance, so every test registers a new phone.
     */
    String phone = String.format("137%08d", new Random().nextInt(100000000));
    HomeFragment home;
    ViewGroup pool;

    /** Registers a fresh user with coins 2 and 3 in the pool and stores its token. */
    User register() throws Exception {
        GBService gbs = app.getGBManager().getService();
        // Opening the captcha URL has the server issue a captcha for this phone, which sendVcode
        // then passes.
        new URL(app.getGBManager().getCaptchaCodeUrl(phone)).openStream().close();
        gbs.sendVcode(phone, "register", phone, GameBoxServer.captchaCode(phone)).execute();
        User u = gbs.register(phone, "123456", "GB8888", GameBoxServer.lastSmsCode(phone)).execute().body();
        // Coins of 2 and 3 give the two balls the tests wait for.
        GameBoxServer.addCoin(phone, 2);
        GameBoxServer.addCoin(phone, 3);
        storeToken(u.getToken());
        return u;
    }

    MainActivity open() {
        MainActivity main = launchMain(new Intent()).get();
        awaitProfile();
        main.findViewById(R.id.navigation_home).performClick();
        idle();
        home = (HomeFragment) main.getFragmentManager().findFragmentByTag("2");
        pool = home.getView().findViewById(R.id.layoutMain);
        return main;
    }

    String text(int id) {
        return ((TextView) home.getView().findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return home.getView().findViewById(id).getVisibility();
    }

    void click(int id) {
        home.getView().findViewById(id).performClick();
    }

    @Test
    public void tapCollectsCoinBall() throws Exception {
        register();
        open();
        waitUntil(() -> pool.getChildCount() == 2);
        // The balance starts at 0 and power at 5; tapping the first ball adds its 2.
        assertEquals("0 5", text(R.id.txtCoin) + " " + text(R.id.txtPower));
        assertEquals(View.VISIBLE, shown(R.id.btnAuto));
        pool.getChildAt(0).performClick();
        waitUntil(() -> text(R.id.txtCoin).equals("2"));
        assertEquals(1, pool.getChildCount());
        assertEquals("2", app.getGBManager().user.getCoinText());
        // The private soundPool field is read to check that the coin sound played.
        Field sound = HomeFragment.class.getDeclaredField("soundPool");
        sound.setAccessible(true);
        assertTrue(shadowOf((SoundPool) sound.get(home)).wasResourcePlayed(R.raw.coin));
    }

    @Test
    public void loggedOutAsksLoginAndLoginLoads() {
        MainActivity main = open();
        // Takes the login screen started at launch off the queue, so the later nextStarted sees
        // the button's intent.
        nextStarted(main);
        assertEquals(View.GONE, shown(R.id.btnRefresh));
        assertEquals("", text(R.id.txtCoin));
        allowLoginScreen();
        click(R.id.btnLogin);
        idle();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Saving a user and emitting LOGIN_SUCCESS loads the profile without going through the
        // login screen.
        app.getGBManager().saveUser(new User(SEED_TOKEN));
        app.getEventManager().emit(Event.LOGIN_SUCCESS);
        waitUntil(() -> !text(R.id.txtPower).isEmpty());
        assertEquals(View.GONE, shown(R.id.btnLogin));
        assertEquals(View.VISIBLE, shown(R.id.btnRefresh));
    }

    @Test
    public void failedCollectNewBatchLogoutRefreshAndAuto() throws Exception {
        User u = register();
        open();
        waitUntil(() -> pool.getChildCount() == 2);
        GBService gbs = app.getGBManager().getService();
        // The first coin is collected through the service, so tapping its ball fails with the
        // toast and the balance stays 0.
        gbs.getCoinIn(gbs.getCoinOut().execute().body().getList().get(0).getId()).execute();
        pool.getChildAt(0).performClick();
        waitUntil(() -> pool.getChildCount() == 1);
        assertEquals("G币不存在或已收取", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(R.id.txtCoin));
        // Tapping the remaining ball gives 5 (2 collected directly plus 3), and the new 4 coin
        // keeps one ball in the pool.
        GameBoxServer.addCoin(phone, 4);
        pool.getChildAt(0).performClick();
        waitUntil(() -> text(R.id.txtCoin).equals("5") && pool.getChildCount() == 1);

        app.getGBManager().clearUser();
        app.getEventManager().emit(Event.LOGOUT);
        // Logging out empties the pool and both texts.
        waitUntil(() -> pool.getChildCount() == 0 && text(R.id.txtCoin).isEmpty() && text(R.id.txtPower).isEmpty());

        app.getGBManager().saveUser(u);
        GameBoxServer.addCoin(phone, 1);
        // The refresh shows the 4 and 1 coins as two balls, a balance of 5 and a toast.
        click(R.id.btnRefresh);
        waitUntil(() -> pool.getChildCount() == 2 && text(R.id.txtCoin).equals("5"));
        assertEquals("已刷新矿池", ShadowToast.getTextOfLatestToast());
        // A coin is mined meanwhile, and comes only after auto collect has emptied the pool.
        GameBoxServer.addCoin(phone, 2);
        GameBoxServer.delayNext("/gb/getcoinout", 2000, false);
        click(R.id.btnAuto);
        assertEquals(View.GONE, shown(R.id.btnAuto));
        // Auto collect takes 4 and 1 for 10 and empties the pool; the delayed fetch then brings
        // the 2 coin, and the auto button shows again.
        waitUntil(() -> text(R.id.txtCoin).equals("10") && pool.getChildCount() == 0);
        waitUntil(() -> pool.getChildCount() == 1);
        assertEquals(View.VISIBLE, shown(R.id.btnAuto));
    }
}
