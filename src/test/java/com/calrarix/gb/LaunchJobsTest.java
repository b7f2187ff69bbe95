/*
 * Robolectric tests for the work MainActivity and its neighbouring screens do at launch: the
 * update check and APK install, the detour through the install-permission setting, server popups
 * and their show-again modes, launch extras, back-button handling, splash result codes, and push
 * client id reporting. Each test sets GameBoxServer statics before launching the screen. restore()
 * then puts the update version, APK chunk delay and popup list back after every test, so the next
 * test again sees popup id 1 in mode 2. dialogShown and started wait for a dialog or a started
 * intent that arrives asynchronously, instead of checking only once.
 */
package com.calrarix.gb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.View;

import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.activity.MainActivity;
import com.calrarix.gb.activity.StartupActivity;
import com.calrarix.gb.loader.cache.FileCache;
import com.calrarix.gb.service.GetuiIntentService;
import com.calrarix.gb.util.Fn;
import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import gamebox.server.GameBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchJobsTest extends AppTestBase {
    /**
     * URL of the downloaded APK. The install test uses it as the FileCache key to confirm the
     * download was stored.
     */
    private static final String APK = "https://res.gamebox.example/apk/gamebox.apk";
    private static final String LINK = "https://game.gamebox.example/gb/activity.html";
    /**
     * Format string with two placeholders: the first %d is the popup id and the second is its
     * present mode. %% keeps the literal "80%" width, which the popup test checks as 0.8 of the
     * control width.
     */
    private static final String POPUP = "[{\"id\":%d,\"spid\":\"gb\",\"type\":1,\"present\":%d,"
            + "\"imgurl\":\"https://res.gamebox.example/gb/popup/1.png\",\"link\":\"" + LINK + "\",\"width\":\"80%%\"}]";

    /**
     * Resets server statics that several tests change, because GameBoxServer state is static and
     * would otherwise leak into later tests.
     */
    @After
    public void restore() {
        GameBoxServer.setUpdateVersionCode(1);
        GameBoxServer.setApkChunkDelay(60);
        GameBoxServer.setPopups(String.format(POPUP, 1, 2));
    }

    /**
     * Requiring isShowing as well as non-null avoids returning an earlier dialog that was already
     * dismissed.
     */
    private static AlertDialog dialogShown() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The one-element array lets the lambda keep the last intent it fetched. An intent without a
     * component (an implicit install or settings intent) is matched by its action instead.
     * String.valueOf turns a null action into "null" rather than throwing.
     */
    private static Intent started(Activity activity, String cls) {
        Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = nextStarted(activity)) != null && cls.equals(String.valueOf(found[0].getComponent() == null
                ? found[0].getAction() : found[0].getComponent().getClassName())));
        return found[0];
    }

    @Test
    public void newerVersionAsksThenDownloadsAndInstalls() {
        // Version code 2 is above the restored default of 1, which triggers the update dialog. A
        // chunk delay of 0 lets the download finish quickly, and granting install permission skips
        // the permission dialog.
        GameBoxServer.setUpdateVersionCode(2);
        GameBoxServer.setApkChunkDelay(0);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = launchMain(new Intent()).get();
        AlertDialog dialog = dialogShown();
        assertEquals("检查更新", shadowOf(dialog).getTitle());
        assertEquals("发现新版本：1.0\n当前版本", shadowOf(dialog).getMessage());
        // Accepting starts the download. The install intent is only expected once the APK is
        // complete, so started waits for it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = started(main, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer through a content URI, not a file path.
        assertEquals("content", install.getData().getScheme());
        assertNotNull(FileCache.get(APK));
    }

    @Test
    public void upgradeRules() {
        MainActivity main = launchMain(new Intent()).get();
        // With the server's version code reset to 1, a manual check shows the up-to-date message
        // rather than the update dialog.
        app.getCtrl().checkUpgrade(true);
        assertEquals("当前已是最新版本。", shadowOf(dialogShown()).getMessage());

        // Install permission has not been granted in this test, so installApk asks for it first.
        app.getCtrl().installApk(app.getGBManager().getDownloadPath() + "/x.apk");
        AlertDialog ask = dialogShown();
        assertEquals("安装权限", shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent setting = started(main, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals("package:com.calrarix.gb", setting.getDataString());
        // Back from the setting with the permission granted, the install goes on.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The settings screen reports RESULT_CANCELED, yet the install still proceeds. That shows
        // the app acts on the permission state, not on the result code.
        shadowOf(main).receiveResult(setting, Activity.RESULT_CANCELED, null);
        assertEquals("application/vnd.android.package-archive", started(main, Intent.ACTION_VIEW).getType());
    }

    @Test
    public void mainClosedBeforeItsAnswersArrive() {
        // A stored token makes the screen load the profile, so the profile-dependent requests
        // below are actually sent.
        storeToken(SEED_TOKEN);
        ActivityController<MainActivity> screen = launchMain(new Intent());
        awaitProfile();
        for (String path : new String[]{"/app/gethome", "/gb/app.json", "/gb/getmy", "/gb/getcoinout"}) {
            // Holds back the next answer on each path for 300 ms. Passing false leaves the answer
            // successful but late, so it lands after the screen is gone.
            GameBoxServer.delayNext(path, 300, false);
        }
        BottomNavigationView nav = screen.get().findViewById(R.id.navigation);
        for (int item : new int[]{R.id.navigation_app, R.id.navigation_my, R.id.navigation_home}) {
            nav.setSelectedItemId(item);
            // Running pending transactions attaches each tab's fragment at once, so its request
            // starts before the next tab is chosen.
            screen.get().getFragmentManager().executePendingTransactions();
        }
        screen.get().findViewById(R.id.btnRefresh).performClick();
        app.getEventManager().emit("logout");
        // The activity is destroyed while every delayed answer is still outstanding.
        screen.pause().stop().destroy();
        // At least two gethome requests (the first load plus the refresh button) must have been
        // sent. settle then lets the delayed replies arrive after destroy; the test passes if
        // nothing fails on them.
        waitUntil(() -> GameBoxServer.requests().stream().filter(r -> r.startsWith("/app/gethome?")).count() >= 2);
        settle(600);
    }

    @Test
    public void popupShowsSizedOpensLinkAndLogs() {
        // Id 9 in mode 1.
        GameBoxServer.setPopups(String.format(POPUP, 9, 1));
        MainActivity main = launchMain(new Intent()).get();
        View popup = main.findViewById(R.id.layoutPopup);
        View img = main.findViewById(R.id.imgPopup);
        waitUntil(() -> popup.getVisibility() == View.VISIBLE);
        // The 80% width from POPUP becomes 0.8 times the control width, truncated to int by the
        // cast.
        assertEquals((int) (0.8 * app.getCtrl().getWidth()), img.getLayoutParams().width);
        img.performClick();
        assertEquals(LINK, started(main, GamePlayActivity.class.getName()).getStringExtra("url"));
        assertEquals(View.GONE, popup.getVisibility());
        // Tapping leads to two log entries for pid 9. Sorting the types before comparing makes the
        // order in which they reach the server irrelevant.
        waitUntil(() -> GameBoxServer.popupLog().stream().filter(l -> l.get("pid").equals(9)).count() == 2);
        assertEquals(List.of(1, 2), GameBoxServer.popupLog().stream().filter(l -> l.get("pid").equals(9))
                .map(l -> l.get("type")).sorted().collect(java.util.stream.Collectors.toList()));
    }

    /** Whether the popup of this id and mode shows at a first start, a restart of the screen, and a new screen. */
    private void assertPopup(int id, int present, boolean restart, boolean again) {
        GameBoxServer.setPopups(String.format(POPUP, id, present));
        ActivityController<MainActivity> ctl = launchMain(new Intent());
        View popup = ctl.get().findViewById(R.id.layoutPopup);
        waitUntil(() -> popup.getVisibility() == View.VISIBLE);
        ctl.get().findViewById(R.id.imgPopupClose).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        // Restarts the same activity instance without recreating it.
        ctl.pause().stop().restart().resume();
        settle(500);
        assertEquals(restart, popup.getVisibility() == View.VISIBLE);
        ctl.pause().stop();
        // A fresh MainActivity stands for a new screen, separate from a restart of the old one.
        MainActivity next = launchMain(new Intent()).get();
        settle(500);
        assertEquals(again, next.findViewById(R.id.layoutPopup).getVisibility() == View.VISIBLE);
    }

    @Test
    public void popupPresentModes() {
        // Expected show-again outcomes: mode 1 shows on restart and on a new screen, modes 2 and 3
        // on neither, and mode 4 only on a new screen. Each call uses its own id so that stored
        // state from one case cannot affect another.
        assertPopup(31, 1, true, true);
        assertPopup(32, 2, false, false);
        assertPopup(33, 2, false, false);
        assertPopup(34, 3, false, false);
        assertPopup(35, 4, false, true);
        GameBoxServer.setPopups(String.format(POPUP, 34, 3));
        // Moving the stored popup_daily_34 value back by 86400 from Fn.today() makes the mode-3
        // popup with id 34, hidden in the earlier run, show again.
        app.getCtrl().getSP().edit().putInt("popup_daily_34", Fn.today() - 86400).commit();
        MainActivity main = launchMain(new Intent()).get();
        waitUntil(() -> main.findViewById(R.id.layoutPopup).getVisibility() == View.VISIBLE);
    }

    @Test
    public void launchExtrasOpenGamesLoginAndTab() throws InterruptedException {
        // The first intent goes through launch. The later ones use newIntent, which delivers them
        // to the same running activity.
        ActivityController<MainActivity> ctl = launchMain(new Intent().putExtra("action", "launch").putExtra("gameid", "xiaoxiao"));
        MainActivity main = ctl.get();
        assertEquals("xiaoxiao", started(main, GamePlayActivity.class.getName()).getStringExtra("gameid"));
        ctl.newIntent(new Intent().putExtra("action", "launch").putExtra("url", LINK));
        assertEquals(LINK, started(main, GamePlayActivity.class.getName()).getStringExtra("url"));
        ctl.newIntent(new Intent().putExtra("action", "playGame").putExtra("gameid", "tank"));
        assertEquals("tank", started(main, GamePlayActivity.class.getName()).getStringExtra("gameid"));
        Thread.sleep(250);
        ctl.newIntent(new Intent().putExtra("action", "login"));
        started(main, LoginActivity.class.getName());
        // menuType 3 selects the My tab and also changes the activity title.
        ctl.newIntent(new Intent().putExtra("menuType", 3));
        assertEquals(R.id.navigation_my, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        assertEquals("我", main.getTitle());
    }

    @Test
    public void backHidesPopupThenTipsThenExits() throws InterruptedException {
        MainActivity main = launchMain(new Intent()).get();
        View popup = main.findViewById(R.id.layoutPopup);
        waitUntil(() -> popup.getVisibility() == View.VISIBLE);
        ShadowToast.reset();
        // The first back only hides a visible popup and shows no toast.
        main.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // Waiting past 2100 ms lets the exit window lapse. The third press therefore shows the
        // toast again instead of exiting, which brings the count to 2, and only the fourth press,
        // inside the new window, finishes.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void splashTapGivesOkAndTimeoutCanceled() {
        // Two splash screens share one intent. The tapped one must finish with RESULT_OK before
        // 2900 ms. The untouched one is still open at 2900 ms and has finished with
        // RESULT_CANCELED by 3100 ms, so its timeout falls between the two.
        Intent intent = new Intent(app, StartupActivity.class).putExtra("image", "https://res.gamebox.example/gb/img/launch.png");
        StartupActivity tapped = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        StartupActivity waited = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        tapped.findViewById(R.id.imgLaunch).performClick();
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(tapped.isFinishing());
        assertFalse(waited.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(tapped).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(waited).getResultCode());
        assertTrue(waited.isFinishing());
    }

    @Test
    public void pushClientIdKeptTaggedAndReported() throws Exception {
        Intent start = null;
        // Drains every started service and keeps the last GetuiIntentService intent, which is used
        // to start the service by hand.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (GetuiIntentService.class.getName().equals(i.getComponent().getClassName())) start = i;
        }
        Robolectric.buildService(GetuiIntentService.class, start).create().startCommand(0, 1);
        String id = app.getGBManager().getClientId();
        assertEquals(32, id.length());
        // The private tags field of PushManager is read through reflection to check that the
        // channel and version name were set.
        Field tags = PushManager.class.getDeclaredField("tags");
        tags.setAccessible(true);
        assertEquals(List.of("official", "1.0.0"), tags.get(PushManager.getInstance()));

        storeToken(SEED_TOKEN);
        launchMain(new Intent());
        // Logging in with the seed token makes the main screen report client info for uid 10001.
        // The wait ends once the reported client_id matches the id obtained above.
        waitUntil(() -> GameBoxServer.clientInfo(10001) != null && id.equals(GameBoxServer.clientInfo(10001).get("client_id")));
        Map<String, String> info = GameBoxServer.clientInfo(10001);
        assertEquals("official", info.get("channel_id"));
        assertEquals("1", info.get("version_code"));
        assertEquals(32, info.get("uuid").length());

        // A second start command must lead to a new report whose random_uuid differs from the
        // first one.
        Robolectric.buildService(GetuiIntentService.class, start).create().startCommand(0, 2);
        waitUntil(() -> !info.get("random_uuid").equals(GameBoxServer.clientInfo(10001).get("random_uuid")));
    }
}
