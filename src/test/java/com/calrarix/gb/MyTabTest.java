/*
 * Tests the My tab of MainActivity and the screens it opens: profile counters, coin and power
 * lists, invite and friend lists, settings, slots configured by my.json, shop and verify badges,
 * paging, empty lists, and login gating. myTab launches the screen, opens the tab and stores main
 * and my, which every other helper reads, so it must run first. The helpers tap, pull and refresh
 * drive the UI, while get and register call the test server directly. Tests that replace a server
 * resource JSON restore it in finally from stubs/data/seed.json, so later tests see the seed data.
 */
package com.calrarix.gb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrarix.gb.activity.AboutActivity;
import com.calrarix.gb.activity.CoinActivity;
import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.activity.InviteActivity;
import com.calrarix.gb.activity.LinkActivity;
import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.activity.MainActivity;
import com.calrarix.gb.activity.PowerActivity;
import com.calrarix.gb.activity.RuleActivity;
import com.calrarix.gb.activity.SettingActivity;
import com.calrarix.gb.activity.TestActivity;
import com.calrarix.gb.activity.VerifyActivity;
import com.calrarix.gb.bean.Coin;
import com.calrarix.gb.bean.Power;
import com.calrarix.gb.bean.User;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import gamebox.server.GameBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyTabTest extends AppTestBase {

    /**
     * Set by myTab. Helpers that use main or my will fail if it has not run.
     */
    private MainActivity main;
    private View my;

    /**
     * A null token means logged out, and the loaded wait is skipped because those texts never
     * appear then. The loop at the end drains started intents, so tap returns only the intent from
     * its own click.
     */
    private void myTab(String token) {
        if (token != null) storeToken(token);
        main = launchMain(new Intent()).get();
        awaitProfile();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_my);
        idle();
        my = main.findViewById(R.id.ptrScrollView);
        if (token != null) loaded();
        while (nextStarted(main) != null) ;
    }

    private void loaded() {
        // Waits for both the text and the content views of the link and shop items, because
        // content reads a child that appears only after loading.
        waitUntil(() -> texts(my).contains("领算力") && content(R.id.itemLink) != null && content(R.id.itemShop) != null);
    }

    private void refresh(BooleanSupplier until) {
        pull(my);
        waitUntil(until);
    }

    /**
     * Sends a single gesture, all stamped with one time, that drags from y=10 down to y=900 at
     * x=50. The tests rely on this drag starting the pull refresh of a scroll or list view.
     */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 50},
                {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}})
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
    }

    private TextView content(int item) {
        // Returns the first child of the item's layoutContent, or null while it has no children;
        // loaded checks for exactly that.
        return (TextView) ((ViewGroup) my.findViewById(item).findViewById(R.id.layoutContent)).getChildAt(0);
    }

    private boolean badge(int item) {
        return my.findViewById(item).findViewById(R.id.imgBadge).getVisibility() == View.VISIBLE;
    }

    private Intent tap(int id) {
        my.findViewById(id).performClick();
        idle();
        // Returns the next started intent after the click and idle, or whatever nextStarted gives
        // when nothing was started.
        return nextStarted(main);
    }

    private static <T extends Activity> T start(Intent intent, Class<T> cls) {
        // Checks that the intent names the expected activity before building that activity from
        // it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static ListView list(Activity a, int atLeast) {
        ListView list = a.findViewById(R.id.listView).findViewById(android.R.id.list);
        // The adapter count exceeds the number of data rows by two. The paging test shows this: 20
        // friends give 22, and 21 give 23.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast + 2);
        return list;
    }

    private static int pos(ListView list, Predicate<Object> which) {
        // Starts at 1 because position 0 is not a data row.
        for (int i = 1; ; i++) if (which.test(list.getAdapter().getItem(i))) return i;
    }

    private static View row(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    private static Map<?, ?> get(String path) throws Exception {
        // Calls the test server directly, without the app, and parses its JSON reply into a Map.
        URLConnection c = new URL("https://api.gamebox.example" + path).openConnection();
        try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Map.class);
        }
    }

    /**
     * Runs the sign-up steps in order: fetch a captcha for the phone, send the SMS code using the
     * captcha, then register with that SMS code and the invite code. It returns the register
     * reply, whose token and code the paging test uses.
     */
    private static Map<?, ?> register(String phone, String invite) throws Exception {
        new URL("https://api.gamebox.example/captcha/getcode?id=" + phone).openStream().readAllBytes();
        get("/gb/sendvcode?action=register&phone=" + phone + "&id=" + phone + "&content=" + GameBoxServer.captchaCode(phone));
        return get("/gb/register?password=123456&phone=" + phone + "&code=" + invite + "&vcode=" + GameBoxServer.lastSmsCode(phone));
    }

    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "title|message" for a showing dialog and "" otherwise, so the value works both in
        // wait conditions and as an assertion message.
        return d == null || !d.isShowing() ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String seedRes(String name) throws Exception {
        // Re-serialises res.<name> from the seed file, so the finally blocks can restore the
        // server's original JSON.
        return new JsonParser().parse(new FileReader("stubs/data/seed.json")).getAsJsonObject()
                .getAsJsonObject("res").get(name).toString();
    }

    @Test
    public void profileShowsUserCountersSlotsShopAndRedrawsOnRefreshCoin() {
        myTab(SEED_TOKEN);
        Map<String, Object> u = GameBoxServer.user(SEED_PHONE);
        // Expected order of the first 23 texts. Counters and member counts come from the server's
        // user record, and verify decides both the label and the badge.
        assertEquals(List.of("138****0000", "ID: 10001", "" + u.get("coin"), "G币", "" + u.get("power"), "算力", "" + u.get("point"), "积分",
                "GB8888", "邀请码", "商城", "新品上架", "充值", "转账", "实名认证", (int) u.get("verify") == 1 ? "已认证" : "未认证", "我的好友",
                u.get("member_count_1") + ", " + u.get("member_count_2") + ", " + u.get("member_count"),
                "每日签到", "领算力", "推荐游戏", "开心消消乐", "规则"), texts(my).subList(0, 23));
        assertEquals(0xffff6600, content(R.id.item0).getCurrentTextColor());
        assertTrue(badge(R.id.itemShop));
        assertEquals((int) u.get("verify") != 1, badge(R.id.itemVerify));
        assertEquals(View.GONE, my.findViewById(R.id.itemline2).getVisibility());

        // Changing the user's coin and emitting refreshCoin must redraw the tab with 7.5.
        app.getGBManager().user.setCoin(7.5);
        app.getEventManager().emit("refreshCoin");
        idle();
        assertTrue(texts(my).contains("7.5"));
    }

    @Test
    public void coinAndPowerListsShowDetails() {
        myTab(SEED_TOKEN);
        CoinActivity coins = start(tap(R.id.itemCoin), CoinActivity.class);
        ListView list = list(coins, 3);
        // Coin id 7 is worth 6.0. Its open button and a click on the row must both show the same
        // details dialog.
        int p = pos(list, o -> ((Coin) o).getId() == 7);
        View row = row(list, p);
        assertEquals("6.0G币", texts(row).get(0));
        row.findViewById(R.id.btnOpen).performClick();
        assertTrue(dialog(), dialog().startsWith("G币资料|G币值：6.0\n获得方式：游戏奖励\n产出时间："));
        ok();
        list.performItemClick(row, p, 0);
        assertTrue(dialog(), dialog().startsWith("G币资料|G币值：6.0\n"));

        PowerActivity powers = start(tap(R.id.itemPower), PowerActivity.class);
        list = list(powers, 4);
        // The power entry worth 12 is expired and came from a game top-up. Its dialog appears
        // asynchronously, so the test waits for it before asserting.
        int expired = pos(list, o -> ((Power) o).getPower() == 12);
        assertEquals(List.of("12算力（已过期）", "游戏充值"), List.of(texts(row(list, expired)).get(0), texts(row(list, expired)).get(2)));
        list.performItemClick(row(list, expired), expired, 0);
        waitUntil(() -> dialog().startsWith("算力资料"));
        assertTrue(dialog(), dialog().startsWith("算力资料|算力值：12\n状态：已过期\n来源：游戏充值\n游戏：坦克大战\n获得时间："));
        int invited = pos(list, o -> ((Power) o).getPower() == 5);
        list.performItemClick(row(list, invited), invited, 0);
        waitUntil(() -> dialog().contains("算力值：5"));
        assertTrue(dialog(), dialog().contains("来源：邀请好友\n获得时间："));
    }

    @Test
    public void invitePosterSharesImageAndFriendsOpenSecondLevel() {
        myTab(SEED_TOKEN);
        InviteActivity invite = start(tap(R.id.itemCode), InviteActivity.class);
        waitUntil(() -> invite.findViewById(R.id.layoutAction).getVisibility() == View.VISIBLE);
        invite.findViewById(R.id.btnShareTimeline).performClick();
        // Sharing to the timeline is attempted, and the wait ends on its "sendReq failed" log
        // line.
        waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("sendReq failed")));

        // A LinkActivity with no extras lists first-level friends. The open button on a friend row
        // starts a second-level LinkActivity for that friend.
        LinkActivity first = Robolectric.buildActivity(LinkActivity.class).setup().get();
        ListView list = list(first, 2);
        View row = row(list, pos(list, o -> ((User) o).getUid() == 10002));
        assertEquals(List.of("138****0001", "ID: 10002", "展开二级好友"), texts(row));
        assertTrue(texts(first.getWindow().getDecorView()).contains("一级好友"));
        row.findViewById(R.id.btnOpen).performClick();
        LinkActivity second = start(nextStarted(first), LinkActivity.class);
        ListView list2 = list(second, 2);
        assertEquals(List.of("138****0003", "ID: 10004"), texts(row(list2, pos(list2, o -> ((User) o).getUid() == 10004))));
        assertTrue(texts(second.getWindow().getDecorView()).contains("二级好友"));
    }

    @Test
    public void entriesOpenTheirPagesInGamePage() {
        myTab(SEED_TOKEN);
        // pages and ids are paired by index. Each item must open GamePlayActivity on its page,
        // with an r=0. parameter appended.
        String[] pages = {"shop", "pay", "transfer", "rule", "main", "friend"};
        int[] ids = {R.id.itemShop, R.id.itemPay, R.id.itemTrade, R.id.itemRule, R.id.itemFeedback, R.id.itemLink};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = tap(ids[i]);
            assertEquals(GamePlayActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue(intent.getStringExtra("url").startsWith("https://game.gamebox.example/gb/" + pages[i] + ".html?r=0."));
        }
        assertEquals(VerifyActivity.class.getName(), tap(R.id.itemVerify).getComponent().getClassName());
    }

    @Test
    public void settingsClearCacheAboutLogoutRuleAndTestScreens() throws Exception {
        myTab(SEED_TOKEN);
        SettingActivity settings = start(tap(R.id.itemSetting), SettingActivity.class);
        settings.findViewById(R.id.itemClearCache).performClick();
        assertEquals("已清除缓存", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.itemAbout).performClick();
        AboutActivity about = start(nextStarted(settings), AboutActivity.class);
        assertTrue(texts(about.getWindow().getDecorView()).contains("版本：1.0.0"));
        settings.findViewById(R.id.itemLogout).performClick();
        ok();
        // Confirming logout redraws the tab in its logged-out form and finishes the settings
        // screen.
        waitUntil(() -> texts(my).contains("注册 / 登录 〉"));
        assertTrue(settings.isFinishing());
        assertEquals(List.of("注册 / 登录 〉", "--", "G币", "--", "算力", "--", "积分", "--", "邀请码", "商城", "充值"),
                texts(my).subList(0, 11));
        assertFalse(badge(R.id.itemShop) || badge(R.id.itemVerify));
        assertEquals(LoginActivity.class.getName(), tap(R.id.layoutProfile).getComponent().getClassName());

        RuleActivity rule = Robolectric.buildActivity(RuleActivity.class).setup().get();
        TextView txtRule = rule.findViewById(R.id.txtRule);
        waitUntil(() -> txtRule.getText().toString().startsWith("1. 矿池每小时产出 G 币"));
        try {
            // Changing rule.json and pulling must replace the rule text. finally restores the seed
            // content even if the wait fails.
            GameBoxServer.setResJson("rule.json", "{\"content\":\"R2\"}");
            pull(rule.findViewById(R.id.ptrScrollView));
            waitUntil(() -> txtRule.getText().toString().equals("R2"));
        } finally {
            GameBoxServer.setResJson("rule.json", seedRes("rule.json"));
        }
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        test.findViewById(R.id.btnTest1).performClick();
        assertEquals("test1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slotConfigRules() throws Exception {
        myTab(SEED_TOKEN);
        // 46 is the length of the expected prefix, which stops just after "r=0.".
        assertEquals("https://game.gamebox.example/gb/sign.html?r=0.", tap(R.id.item0).getStringExtra("url").substring(0, 46));
        assertEquals("xiaoxiao", tap(R.id.item1).getStringExtra("gameid"));
        try {
            // Hides item0 and its line, sends item1 to the game "tank", and gives item2 text,
            // content with the colour "bad", and an absolute URL that already has a query. The URL
            // check then expects r appended with &.
            GameBoxServer.setResJson("my.json", "{\"item0\":{\"visible\":0},\"item1\":{\"visible\":1,\"text\":\"A\",\"url\":\"/a.html\",\"gameid\":\"tank\"},"
                    + "\"item2\":{\"visible\":1,\"text\":\"B\",\"content\":{\"text\":\"c\",\"color\":\"bad\"},\"url\":\"https://x.gamebox.example/b.html?x=1\"}}");
            refresh(() -> my.findViewById(R.id.item0).getVisibility() == View.GONE);
            assertEquals(View.GONE, my.findViewById(R.id.itemline0).getVisibility());
            assertEquals(View.VISIBLE, my.findViewById(R.id.itemline2).getVisibility());
            assertEquals(View.GONE, my.findViewById(R.id.item2).findViewById(R.id.imgEnter).getVisibility());
            assertEquals(List.of("B", "c"), texts(my.findViewById(R.id.item2)));
            assertEquals("tank", tap(R.id.item1).getStringExtra("gameid"));
            assertTrue(tap(R.id.item2).getStringExtra("url").startsWith("https://x.gamebox.example/b.html?x=1&r=0."));

            // Once logged out, tapping the configured item2 leads to LoginActivity instead of its
            // URL.
            app.getGBManager().clearUser();
            app.getEventManager().emit("logout");
            waitUntil(() -> texts(my).contains("注册 / 登录 〉"));
            Thread.sleep(250);
            assertEquals(LoginActivity.class.getName(), tap(R.id.item2).getComponent().getClassName());
        } finally {
            GameBoxServer.setResJson("my.json", seedRes("my.json"));
        }
    }

    @Test
    public void shopAndVerifyBadgeRules() throws Exception {
        myTab(SEED_TOKEN);
        tap(R.id.itemShop);
        assertFalse(badge(R.id.itemShop));
        try {
            // After the earlier tap, badge_id 3 keeps the badge hidden, while 4 shows it again. An
            // empty bulletin_text keeps the previous "X" text.
            GameBoxServer.setResJson("shop.json", "{\"bulletin_text\":\"X\",\"bulletin_color\":\"\",\"badge_id\":3}");
            refresh(() -> "X".equals(content(R.id.itemShop).getText().toString()));
            assertFalse(badge(R.id.itemShop));
            GameBoxServer.setResJson("shop.json", "{\"bulletin_text\":\"\",\"bulletin_color\":\"\",\"badge_id\":4}");
            refresh(() -> badge(R.id.itemShop));
            assertEquals("X", content(R.id.itemShop).getText().toString());
        } finally {
            GameBoxServer.setResJson("shop.json", seedRes("shop.json"));
        }

        // User 10003 is already verified, so the verify item shows that status and has no badge.
        app.getGBManager().saveUser(new User("seedtoken10003"));
        app.getEventManager().emit("login");
        waitUntil(() -> texts(my).contains("ID: 10003"));
        assertEquals("已认证", content(R.id.itemVerify).getText().toString());
        assertFalse(badge(R.id.itemVerify));
    }

    @Test
    public void pagingEmptyListsErrorsAndLoginChecks() throws Exception {
        Map<?, ?> inviter = register("19900080000", "GB2005");
        // One inviter and 21 invitees, phones 19900080011 to 19900080031, give a friend list
        // longer than one page of 20.
        for (int i = 1; i <= 21; i++) register("199000800" + (10 + i), (String) inviter.get("code"));
        myTab((String) inviter.get("token"));
        LinkActivity links = Robolectric.buildActivity(LinkActivity.class).setup().get();
        ListView list = list(links, 20);
        assertEquals(22, list.getAdapter().getCount());
        // Reaching the last item loads the next page, which holds 21 rows. The pull then starts
        // over with a new adapter on page one.
        links.onLastItemVisible();
        waitUntil(() -> list.getAdapter().getCount() == 23);
        Object page1 = list.getAdapter();
        pull(links.findViewById(R.id.listView));
        waitUntil(() -> list.getAdapter() != page1 && list.getAdapter().getCount() == 22);
        links.onLastItemVisible();
        waitUntil(() -> list.getAdapter().getCount() == 23);

        // User 10004 has no coins and no friends. Each such screen shows a dialog and finishes
        // once it is confirmed.
        app.getGBManager().saveUser(new User("seedtoken10004"));
        CoinActivity none = Robolectric.buildActivity(CoinActivity.class).setup().get();
        waitUntil(() -> dialog().endsWith("|最近暂无G币产出"));
        ok();
        assertTrue(none.isFinishing());
        LinkActivity noFriends = Robolectric.buildActivity(LinkActivity.class).setup().get();
        waitUntil(() -> dialog().endsWith("|暂无好友"));
        ok();
        assertTrue(noFriends.isFinishing());

        // An invalid token makes the invite screen show the server's message in a dialog and
        // finish.
        app.getGBManager().saveUser(new User("badtoken"));
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        waitUntil(() -> dialog().endsWith("|invalid token"));
        ok();
        assertTrue(invite.isFinishing());

        app.getGBManager().clearUser();
        // With no user, these items open LoginActivity, while pay and settings still open their
        // own screens.
        for (int id : new int[]{R.id.itemCoin, R.id.itemPower, R.id.itemCode, R.id.itemShop, R.id.itemVerify, R.id.itemLink}) {
            Thread.sleep(250);
            assertEquals(LoginActivity.class.getName(), tap(id).getComponent().getClassName());
        }
        assertEquals(GamePlayActivity.class.getName(), tap(R.id.itemPay).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), tap(R.id.itemSetting).getComponent().getClassName());
    }
}
