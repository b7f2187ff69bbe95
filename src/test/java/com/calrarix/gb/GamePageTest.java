/*
 * Tests GamePlayActivity, which loads game pages in a WebView built from its intent extras.
 * Robolectric's WebView shadow records loads, reloads and evaluated scripts, so the tests read
 * those records instead of rendering anything. Helpers call the page's JavaScript bridge by
 * reflection and fire onPageStarted as a navigation would. They also swap the WeChat API in
 * GBManager for a recording proxy. The tests cover which URL a gameid, url or intro extra loads,
 * the title-bar and game menus, the bridge methods, and which paths hide the title-bar action.
 */
package com.calrarix.gb;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.application.App;
import com.calrarix.gb.manager.GBManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GamePageTest extends AppTestBase {
    /**
     * Base address that page paths and game ids are resolved against in the expected URLs.
     */
    static final String GAME = "https://game.gamebox.example";

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static GamePlayActivity play(String key, String value) {
        return open(GamePlayActivity.class, new Intent().putExtra(key, value));
    }

    /**
     * The WebView is the first child of the xWalkView container rather than a view with its own
     * id.
     */
    static WebView view(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(R.id.xWalkView)).getChildAt(0);
    }

    static ShadowWebView web(Activity a) {
        return shadowOf(view(a));
    }

    /**
     * Loading may be posted, so this waits until the shadow records a URL.
     */
    static String loaded(Activity a) {
        waitUntil(() -> web(a).getLastLoadedUrl() != null);
        return web(a).getLastLoadedUrl();
    }

    /** The WebView starts loading url, as when the page navigates. */
    static void pageStarts(Activity a, String url) {
        // Only the WebViewClient callback runs, so the activity's per-page rules can be checked
        // without loading anything.
        web(a).getWebViewClient().onPageStarted(view(a), url, null);
    }

    /** Calls the page's game9gapp.method(args...) as a page script does. */
    static String js(Activity a, String method, String... args) throws Exception {
        // The bridge object is looked up under the name the activity registers with
        // addJavascriptInterface.
        Object bridge = web(a).getJavascriptInterface("__xwalk_bridge_game9gapp");
        Method invoke = bridge.getClass().getMethod("invoke", String.class, String.class);
        // Lets the reflective call go through even if the bridge's class is not public.
        invoke.setAccessible(true);
        // Arguments travel as one JSON array string; for example, js(a, "showTip", "hi") passes
        // ["hi"].
        return (String) invoke.invoke(bridge, method, new JSONArray(Arrays.asList(args)).toString());
    }

    static void tapGameMenu(Activity a, int id) {
        a.findViewById(R.id.gameButton).performClick();
        // The game menu is a PopupWindow, so its button is found in the latest popup's content
        // view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Requests the app hands to the real WeChat API, which still gives its own answer. */
    static List<Object> wxRequests(App app) throws Exception {
        List<Object> sent = new ArrayList<>();
        // The private field is replaced by reflection, so this must run before the code under test
        // sends anything.
        Field field = GBManager.class.getDeclaredField("wxApi");
        field.setAccessible(true);
        IWXAPI real = (IWXAPI) field.get(app.getGBManager());
        // Every call, not only sendReq, is forwarded to the real API and returns its answer;
        // sendReq's first argument is also recorded in the returned list.
        field.set(app.getGBManager(), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, args) -> {
            if (m.getName().equals("sendReq")) sent.add(args[0]);
            return m.invoke(real, args);
        }));
        return sent;
    }

    @Test
    public void gameidOpensGameCenterFullScreen() {
        GamePlayActivity a = play("gameid", "xiaoxiao");
        assertEquals(GAME + "/gamecenter.html?gameid=xiaoxiao", loaded(a));
        // A game opened by gameid runs full screen: the title bar is hidden and the floating game
        // button is shown.
        assertEquals(View.GONE, shown(a, R.id.titleBar));
        assertEquals(View.VISIBLE, shown(a, R.id.gameButton));
    }

    @Test
    public void titleBarMenu() {
        GamePlayActivity a = play("url", GAME + "/x.html");
        a.findViewById(R.id.layoutAction).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener click = shadowOf(menu).getOnMenuItemClickListener();
        // The test depends on the menu's order: 0 shows the "dialog" fragment, 1 reloads, 2 copies
        // the URL, 3 opens it in a browser, 4 clears the cache.
        click.onMenuItemClick(menu.getMenu().getItem(0));
        idle();
        assertNotNull(a.getFragmentManager().findFragmentByTag("dialog"));
        click.onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals(1, web(a).getReloadInvocations());
        click.onMenuItemClick(menu.getMenu().getItem(2));
        assertEquals(GAME + "/x.html", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("已复制网页地址：\n" + GAME + "/x.html", ShadowToast.getTextOfLatestToast());
        click.onMenuItemClick(menu.getMenu().getItem(3));
        Intent view = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(GAME + "/x.html", view.getDataString());
        click.onMenuItemClick(menu.getMenu().getItem(4));
        assertEquals("已清除缓存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameMenuSharesAddsShortcutAndExits() throws Exception {
        List<Object> sent = wxRequests(app);
        GamePlayActivity a = play("gameid", "xiaoxiao");
        String url = loaded(a);
        // Before the page starts no share data is set: shares take the default.
        tapGameMenu(a, R.id.btnFriend);
        waitUntil(() -> sent.size() == 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) sent.get(0)).scene);
        // shareImage called from a second game's activity also sends a request through the same
        // shared API.
        js(play("gameid", "tank"), "shareImage", "");
        waitUntil(() -> sent.size() == 2);
        // A page start on the original activity comes before the timeline share, so that share
        // follows a started page.
        pageStarts(a, url);
        tapGameMenu(a, R.id.btnWechat);
        waitUntil(() -> sent.size() == 3);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) sent.get(2)).scene);

        tapGameMenu(a, R.id.btnAdd);
        // Adding a shortcut is a launcher broadcast whose intent reopens this game by gameid
        // through the playGame action.
        waitUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent add = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
        assertEquals("开心消消乐", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("playGame", launch.getStringExtra("action"));
        assertEquals("xiaoxiao", launch.getStringExtra("gameid"));

        tapGameMenu(a, R.id.btnBack);
        assertTrue(a.isFinishing());
    }

    @Test
    public void bridgeReachesTheActivity() throws Exception {
        GamePlayActivity a = play("url", GAME + "/x.html");
        // Bridge results come back as JSON strings with the answer under "value".
        assertEquals("{\"value\":\"1.0.0\"}", js(a, "getVersionName"));
        js(a, "showTip", "hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        js(a, "setFullScreen", "1");
        assertEquals(View.GONE, shown(a, R.id.titleBar));
        assertEquals(View.VISIBLE, shown(a, R.id.gameButton));
        js(a, "pushView", "{\"gameid\":\"tank\"}");
        assertEquals("tank", nextStarted(a).getStringExtra("gameid"));
        js(a, "openBrowser", "{\"url\":\"https://x.example/\"}");
        assertEquals("https://x.example/", nextStarted(a).getDataString());
        js(a, "onShowPay");
        // onShowPay answers by evaluating a script in the page with the argument 1.
        assertEquals("calrarixCheckAlipay(1)", web(a).getLastEvaluatedJavascript());
        js(a, "exitGame");
        assertTrue(a.isFinishing());
    }

    @Test
    public void pagePathRules() throws Exception {
        GamePlayActivity intro = open(GamePlayActivity.class, new Intent().putExtra("gameid", "tank").putExtra("intro", true));
        // With intro set, the game's intro page under /app/ loads with the title bar and without
        // the game button.
        assertEquals(GAME + "/app/game.html?gameid=tank", loaded(intro));
        assertEquals(View.VISIBLE, shown(intro, R.id.titleBar));
        assertEquals(View.GONE, shown(intro, R.id.gameButton));

        GamePlayActivity a = play("url", "/gb/data.html");
        // A url starting with "/" is resolved against the game host.
        assertEquals(GAME + "/gb/data.html", loaded(a));
        pageStarts(a, GAME + "/gb/data.html");
        // On /gb/data.html the title-bar action is a reload button, and one click reloads once.
        assertEquals(View.VISIBLE, shown(a, R.id.layoutAction));
        a.findViewById(R.id.layoutAction).performClick();
        assertEquals(1, web(a).getReloadInvocations());
        for (String path : new String[]{"/gb/a.html", "/shop/a.html", "/game/pay_open.html"}) {
            // The page first starts at /x.html, so each listed path is checked on arrival from
            // another page.
            pageStarts(a, GAME + "/x.html");
            pageStarts(a, GAME + path);
            assertEquals(path, View.GONE, shown(a, R.id.layoutAction));
        }
        js(a, "setFullScreen", "1");
        // A page under /app/ shows the title bar again even after setFullScreen was asked for.
        pageStarts(a, GAME + "/app/b.html");
        assertEquals(View.VISIBLE, shown(a, R.id.titleBar));
        assertEquals(View.GONE, shown(a, R.id.gameButton));
    }
}
