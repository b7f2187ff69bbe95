package com.calrarix.gb;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calrarix.gb.activity.LoginActivity;
import com.calrarix.gb.activity.MainActivity;
import com.calrarix.gb.adapter.AppAdapter;
import com.calrarix.gb.bean.Ap;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.ui.SlideList;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import gamebox.server.GameBoxServer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppFragmentTest extends AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity main;
    ListView list;

    /**
     * Stores the token when one is given; null leaves none, so the app has no user. Storage and
     * package-install permissions are granted before launch, then the tab behind navigation_app is
     * opened and its list is awaited.
     */
    void open(String token) {
        if (token != null) storeToken(token);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller = launchMain(new Intent());
        main = controller.get();
        main.findViewById(R.id.navigation_app).performClick();
        idle();
        // The tab's fragment is found by the tag "1", and its ListView uses the platform list id.
        list = main.getFragmentManager().findFragmentByTag("1").getView().findViewById(android.R.id.list);
        // The server's seed data gives the adapter six entries; until they arrive, row() finds
        // nothing.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
    }

    /** The row of the named app, laid out again. */
    View row(String name) {
        // Lays the children out again from the adapter's current data, so a label read right after
        // a state change is current. Returns null when no laid-out row shows that name.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txtName);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    String button(String name) {
        return ((Button) row(name).findViewById(R.id.btnOpen)).getText().toString();
    }

    /**
     * Searches adapter items rather than laid-out rows and skips items that are not Ap, so it
     * works whether or not the app's row is on screen.
     */
    Ap ap(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Ap && ((Ap) list.getAdapter().getItem(i)).getName().equals(name))
                return (Ap) list.getAdapter().getItem(i);
        return null;
    }

    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        // The launcher activity pkg.Main answers a MAIN/LAUNCHER intent limited to this package,
        // so the app can start the package after finding it installed.
        ri.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    @Test
    public void downloadThenInstall() {
        open(SEED_TOKEN);
        // The row's visible texts end with the 下载 label; the list's second child is a SlideList,
        // not an app row.
        assertEquals(Arrays.asList("盒子阅读", "阅读", "海量小说免费读", "下载"), texts(row("盒子阅读")));
        assertEquals(View.VISIBLE, row("盒子阅读").findViewById(R.id.starRate).getVisibility());
        assertTrue(list.getChildAt(1) instanceof SlideList);
        row("盒子阅读").findViewById(R.id.btnOpen).performClick();
        // The download runs against the server off the main thread, and the button turns to 安装
        // once it completes.
        waitUntil(() -> "安装".equals(button("盒子阅读")));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        File apk = new File(ap("盒子阅读").getLocalPath());
        // The file holds exactly the 512 KiB the server sends, and no temp_gbreader.apk is left
        // beside it.
        assertEquals(512 * 1024, apk.length());
        assertFalse(new File(apk.getParent(), "temp_gbreader.apk").exists());
        // Completing the download also starts the installer with an apk-typed intent whose content
        // URI goes through the app's FileProvider.
        Intent install = nextStarted(main);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.calrarix.gb.fileprovider/download/9g.gb/download/gbreader/gbreader.apk",
                install.getData().toString());
    }

    @Test
    public void buttonAndProgressByState() {
        Ap a = new Ap();
        AppAdapter adapter = new AppAdapter(app, R.layout.list_item_app, Arrays.asList(a));
        a.setDownloading(true);
        a.setSize(3 * 1024 * 1024);
        a.setProgress(1024 * 1024);
        a.setTimeSpan(2);
        // Worked example: 1 MiB of 3 MiB is 33%. 1.00M over a time span of 2 gives 0.50M/s, and
        // the 2.00M left at that speed gives 00:04 remaining.
        assertEquals(Arrays.asList("停止", "33% (1.00M/3.00M, 0.50M/s, 剩余 00:04)"), texts(adapter.getView(0, null, null)));
        a.setProgress(0);
        // With no progress the speed reads 0.00M/s and the remaining-time part is left out.
        assertEquals("0% (0.00M/3.00M, 0.00M/s)", texts(adapter.getView(0, null, null)).get(1));
        // Downloaded shows only 安装, installed overrides it with 打开, and clearing all three flags
        // returns to 下载.
        a.setDownloaded(true);
        assertEquals(Arrays.asList("安装"), texts(adapter.getView(0, null, null)));
        a.setInstalled(true);
        assertEquals(Arrays.asList("打开"), texts(adapter.getView(0, null, null)));
        a.setInstalled(false);
        a.setDownloaded(false);
        a.setDownloading(false);
        assertEquals(Arrays.asList("下载"), texts(adapter.getView(0, null, null)));

        AppAdapter two = new AppAdapter(app, R.layout.list_item_app, Arrays.asList(new Gson().fromJson("{rate:8}", Ap.class), a));
        View rated = two.getView(0, null, null);
        assertEquals(View.VISIBLE, rated.findViewById(R.id.starRate).getVisibility());
        // The rated item's view is passed back as convertView for the unrated item, so the adapter
        // must hide the star rating on reuse, not only show it.
        assertEquals(View.GONE, two.getView(1, rated, null).findViewById(R.id.starRate).getVisibility());
    }

    @Test
    public void downloadEndingAfterTheScreenCloses() {
        open(SEED_TOKEN);
        row("盒子阅读").findViewById(R.id.btnOpen).performClick();
        // The completion toast still appears after the activity is destroyed, so the download does
        // not depend on the screen.
        controller.pause().stop().destroy();
        waitUntil(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void askDeleteOnceLoginOpenSlideAndPause() throws Exception {
        install("com.gamebox.music");
        File music = new File(app.getGBManager().getDownloadPath() + "/gbmusic/gbmusic.apk");
        music.getParentFile().mkdirs();
        music.createNewFile();
        open(null);
        // With no token the launch opens the login screen; taking that intent here leaves later
        // nextStarted calls for this test's own clicks.
        nextStarted(main);
        assertEquals("打开", button("盒子音乐"));
        ShadowAlertDialog ask = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("【盒子音乐】已安装，是否删除下载的 apk 文件？", ask.getMessage().toString());
        // Declining keeps the file, and a pause and resume must not ask again, so only one dialog
        // was ever shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        controller.pause().resume();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(music.exists());

        // Clears the 200 ms throttle so the login screen that the item click opens is not dropped.
        allowLoginScreen();
        list.performItemClick(row("盒子音乐"), list.getPositionForView(row("盒子音乐")), 0);
        idle();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        app.getGBManager().saveUser(new User(SEED_TOKEN));
        list.performItemClick(row("盒子音乐"), list.getPositionForView(row("盒子音乐")), 0);
        assertEquals("盒子音乐", ShadowToast.getTextOfLatestToast());
        row("盒子音乐").findViewById(R.id.btnOpen).performClick();
        assertEquals("com.gamebox.music.Main", nextStarted(main).getComponent().getClassName());

        // At a chunk delay of 1000 the download is still running when 停止 is pressed. The finally
        // block sets 60 again even if a wait fails, because the setting sits on the server class
        // and later tests would see it.
        GameBoxServer.setApkChunkDelay(1000);
        try {
            ((ViewPager) list.getChildAt(1).findViewById(R.id.viewPager)).getChildAt(0).performClick();
            waitUntil(() -> "停止".equals(button("盒子阅读")));
            row("盒子阅读").findViewById(R.id.btnOpen).performClick();
            // Confirming the dialog cancels the download, and afterwards neither the apk nor its
            // temporary file is left.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> "下载".equals(button("盒子阅读")));
        } finally {
            GameBoxServer.setApkChunkDelay(60);
        }
        assertEquals("已取消下载", ShadowToast.getTextOfLatestToast());
        File apk = new File(ap("盒子阅读").getLocalPath());
        assertFalse(apk.exists() || new File(apk.getParent(), "temp_gbreader.apk").exists());
    }
}
