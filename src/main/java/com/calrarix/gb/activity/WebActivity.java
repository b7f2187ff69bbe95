/*
 * Hosts an XWalkView that loads the "url" extra, prefixing paths that are not full URLs with the
 * game base URL. The title bar's action button opens a popup menu to share, reload, copy the link,
 * open it in a browser or clear the cache. Two inner clients feed page events back. A page start
 * resets the share data and calls the onPageLoad hook, and a received title updates the bar and
 * the default share title. A fullscreen toggle swaps the title bar for a draggable game button,
 * and load progress sets the width of a loading bar. Lifecycle and activity results are forwarded
 * to the view.
 */
package com.calrarix.gb.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.ShareData;
import com.calrarix.gb.controller.ShareController;
import com.calrarix.gb.dialog.ShareDialogFragment;
import com.calrarix.gb.ui.DragableGameButton;
import com.calrarix.gb.ui.TitleBar;
import com.calrarix.gb.util.Fn;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebActivity extends BaseActivity implements TitleBar.OnActionClickListener, ShareDialogFragment.OnShareListener {

    /**
     * Null when the intent carries no "url"; in that case onCreate loads nothing.
     */
    protected String url;
    protected XWalkView xWalkView = null;

    protected TitleBar titleBar;
    protected DragableGameButton gameButton;
    protected ShareController shareCtrl;
    private View loadingBar;

    private boolean isAdmin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        url = getIntent().getStringExtra("url");
        titleBar = findViewById(R.id.titleBar);
        titleBar.setOnActionClickListener(this);
        gameButton = findViewById(R.id.gameButton);
        xWalkView = findViewById(R.id.xWalkView);
        loadingBar = findViewById(R.id.loadingBar);
        shareCtrl = new ShareController(this);

        // The admin flag from shared preferences turns on remote debugging just as a debug build
        // does.
        isAdmin = ctrl.getSP().getBoolean("is_admin", false);

        // The view is set up before anything loads, so the first request already carries the
        // extended user agent and its events reach the two clients.
        initXWalkView();
        clearTask();

        if (url != null) loadUrl(url);
    }


    protected void loadUrl(String url) {
        // For example "game/1" is not a URL, so it is loaded as gbm.getGameUrl() + "game/1", plain
        // concatenation with no separator added.
        if (!Fn.isURL(url)) {
            url = gbm.getGameUrl() + url;
        }

        xWalkView.load(url, null);
    }

    protected void setTitle(String title) {
        titleBar.setTitle(title);
    }

    protected void reload() {
        // Reloads the current page and ignores cached copies.
        xWalkView.reload(XWalkView.RELOAD_IGNORE_CACHE);
    }

    protected void goBack() {
        // Back moves one step through the web history and closes the activity only when no earlier
        // page remains.
        XWalkNavigationHistory navigationHistory = xWalkView.getNavigationHistory();
        if (navigationHistory.canGoBack()) {
            navigationHistory.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
        } else {
            finish();
        }
    }

    /**
     * 设置全屏模式
     *
     * @param fullScreen true or false
     */
    protected void setFullScreen(boolean fullScreen) {
        // Entering fullscreen hides the title bar and status bar and shows the floating game
        // button at its default position; leaving reverses all three.
        titleBar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);

        if (fullScreen) {
            setStatusBarVisible(false);
        } else {
            setStatusBarVisible(true);
        }

        gameButton.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
        if (fullScreen) gameButton.setDefaultPos();
    }

    private void initXWalkView() {

        if (gbm.isDebug() || isAdmin) {
            // This is a global preference that is only ever set to true here, never reset.
            XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
        }

        xWalkView.setResourceClient(new MyResourceClient(xWalkView));

        // 设置 UIClient
        xWalkView.setUIClient(new MyUIClient(xWalkView));

        XWalkSettings settings = xWalkView.getSettings();

        // 设置UA
        String ua = settings.getUserAgentString() + " gb.calrarix/" + ctrl.getVersionName();
        settings.setUserAgentString(ua);
    }


    private void clearTask() {
        // 清除缓存业务
        final SharedPreferences sp = ctrl.getSP();
        // Stores the day stamp from Fn.today(); the default of 0 makes the first run clear the
        // cache, and after that it is cleared at most once per stamp value. commit writes the
        // stamp synchronously.
        int lastClearTime = sp.getInt("webview_clear_time", 0);
        int today = Fn.today();

        if (lastClearTime != today) {
            Log.i(tag, "清除 XWalkView 缓存");
            xWalkView.clearCache(true);

            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("webview_clear_time", today);
            editor.commit();
        }
    }


    // 系统调用回调事件转发
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each lifecycle override calls super first and then forwards the event to the view when
        // it exists.
        if (xWalkView != null) xWalkView.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (xWalkView != null) xWalkView.onHide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (xWalkView != null) xWalkView.onShow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (xWalkView != null) xWalkView.onDestroy();
    }


    @Override
    public void onActionClick(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        Menu menu = popupMenu.getMenu();

        // Each item's id equals its order, and the switch below maps ids 0 to 4 to their actions.
        menu.add(Menu.NONE, 0, 0, "分享");
        menu.add(Menu.NONE, 1, 1, "刷新");
        menu.add(Menu.NONE, 2, 2, "复制链接");
        menu.add(Menu.NONE, 3, 3, "在浏览器中打开");
        menu.add(Menu.NONE, 4, 4, "清除缓存");

        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0:
                    share();
                    break;
                case 1:
                    reload();
                    break;
                case 2:
                    // Copies the page currently shown, which can differ from the url field after
                    // in-page navigation.
                    ctrl.copy(xWalkView.getUrl());
                    ctrl.tip("已复制网页地址：\n" + xWalkView.getUrl());
                    break;
                case 3:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(xWalkView.getUrl()));
                    startActivity(intent);
                    break;
                case 4:
                    xWalkView.clearCache(true);
                    ctrl.tip("已清除缓存");
                    break;
            }
            return true;
        });

        popupMenu.show();
    }


    protected void setShareData(ShareData shareData) {
        // A null argument keeps whatever shareCtrl already holds, which is how share() with no
        // argument reuses the current page's data.
        if (shareData != null) shareCtrl.setShareData(shareData);
    }

    protected ShareData getShareData() {
        return shareCtrl.getShareData();
    }

    protected void share() {
        share(null);
    }

    protected void share(ShareData shareData) {
        setShareData(shareData);
        ShareDialogFragment.newInstance(this)
                .setOnShareListener(this)
                .open();
    }

    protected void shareImage(ShareData shareData) {
        setShareData(shareData);
        shareCtrl.shareImage();
    }

    @Override
    public void onShareWxTimeline() {
        shareCtrl.shareWxTimeline();
    }

    @Override
    public void onShareWxFriend() {
        shareCtrl.shareWxFriend();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (xWalkView != null) xWalkView.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Empty hook for subclasses; it runs on every page start, after the share data has been reset.
     */
    protected void onPageLoad(String url) {

    }

    class MyUIClient extends XWalkUIClient {

        MyUIClient(XWalkView xwalkView) {
            super(xwalkView);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
            // The reset runs before onPageLoad, so share data a subclass sets in its hook is not
            // wiped by it.
            shareCtrl.resetShareData(url);
            onPageLoad(url);
        }

        @Override
        public void onReceivedTitle(XWalkView view, String title) {
            super.onReceivedTitle(view, title);
            setTitle(title);
            // The page title also becomes the default share title.
            shareCtrl.setDefaultTitle(title);
        }

        @Override
        public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
            super.onFullscreenToggled(view, enterFullscreen);
            Log.i(tag, "onFullscreenToggled: enterFullscreen = " + enterFullscreen);
            setFullScreen(enterFullscreen);
        }

    }

    class MyResourceClient extends XWalkResourceClient {

        MyResourceClient(XWalkView xwalkView) {
            super(xwalkView);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }


        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            super.onProgressChanged(view, progressInPercent);
            // At 100 the bar hides; otherwise its width is ctrl.getWidth() scaled by the percent.
            // For example, 1080 at 40% gives 432 px. Multiplying before dividing keeps integer
            // division from rounding small percents down to 0.
            if (progressInPercent == 100) {
                loadingBar.setVisibility(View.GONE);
            } else {
                loadingBar.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = loadingBar.getLayoutParams();
                params.width = (ctrl.getWidth() * progressInPercent) / 100;
                loadingBar.setLayoutParams(params);
            }
        }

    }

}
