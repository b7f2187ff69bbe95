/*
 * Hosts a Crosswalk web view that shows either the game center or a single game, and exposes the
 * inner Game9GJS object to page scripts under the name game9gapp. Page scripts call the bridge,
 * which parses JSON arguments with Gson and forwards them to the activity; the activity answers by
 * running global script functions through evalJs. The game id comes from the launching intent or
 * later from the page through onInitGame, and either way loadGameInfo fetches the game record and
 * rebuilds the inherited url field. onPageLoad adjusts full-screen mode and the title-bar action
 * for each path, and a popup menu built on first use offers navigation, sharing, a home-screen
 * shortcut and exit.
 */
package com.calrarix.gb.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.PopupWindow;

import com.calrarix.gb.R;
import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.bean.Game;
import com.calrarix.gb.bean.ShareData;
import com.calrarix.gb.constant.Result;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Alipay;
import com.calrarix.gb.util.Fn;
import com.google.gson.Gson;

import java.util.Map;

import org.xwalk.core.JavascriptInterface;

/**
 * GamePlayActivity是游戏播放页Activity。
 * GamePlayActivity具有一个Webview查看器，能装载游戏中心的网页，也能根据传入的gameid参数装载游戏。
 */
public class GamePlayActivity extends WebActivity {
    /**
     * 当前游戏ID
     */
    private String gameid;

    /**
     * 是否显示游戏的简介页
     */
    private boolean intro;

    /**
     * 当前游戏的信息
     */
    private Game game;

    /**
     * 游戏有没有发生改变
     */
    private boolean isGameChange = false;

    /**
     * 游戏菜单的视图
     */
    private View gameMenu = null;

    /**
     * 游戏菜单的弹出窗口
     */
    private PopupWindow gameMenuWin = null;

    /**
     * One Gson instance is shared by every bridge method that turns a JSON string from the page
     * into a ShareData or a Map.
     */
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 接收游戏ID参数
        Intent intent = getIntent();
        // Stays null when the intent carries no "gameid" extra, for example one built by pushView
        // with only a url; then nothing is loaded here, and the page can still report a game later
        // through onInitGame.
        gameid = intent.getStringExtra("gameid");
        intro = intent.getBooleanExtra("intro", false);

        setTitle("游戏中心");

        // Registered before any loadUrl call, so the first page this activity loads can already
        // reach the bridge.
        xWalkView.addJavascriptInterface(new Game9GJS(this), "game9gapp");

        // 点击游戏菜单按钮时，显示菜单
        gameButton.setOnClickListener(view -> showMenu());

        // 如果指定了gameid参数
        if (gameid != null) {
            // 加载游戏信息
            loadGameInfo((args) -> {
                // 加载游戏网页
                loadUrl(url);
            });
        }
    }

    /**
     * 加载游戏信息
     *
     * @param callback 完成事件回调函数
     */
    private void loadGameInfo(Callback callback) {
        // The response handler stores the game, rebuilds url from gbm.getGameUrl() plus the id,
        // and only then runs the callback; onCreate relies on that order, since its callback loads
        // whatever url holds at that moment.
        gbs.getGameInfo(gameid).enqueue(new GBCallback<Game>() {
            @Override
            public void response(Game data) {
                game = data;

                // 游戏URL
                url = gbm.getGameUrl() + "/gamecenter.html?gameid=" + gameid;

                // intro is consumed on first use: with intro true and id "12", url becomes the
                // base plus "/app/game.html?gameid=12" and full screen is left off, while any
                // later call builds "/gamecenter.html?gameid=12" and turns full screen on.
                if (intro) {
                    intro = false;
                    url = gbm.getGameUrl() + "/app/game.html?gameid=" + gameid;
                } else {
                    // 游戏播放页默认使用全屏模式
                    setFullScreen(true);
                }

                // onInitGame passes null, so in that case only game, url and full-screen mode
                // change; the page already shown is not reloaded.
                if (callback != null) {
                    callback.call();
                }
            }
        });
    }

    @Override
    protected void onPageLoad(String url) {
        super.onPageLoad(url);

        // The checks below compare only this path, so the host and any query string of the loaded
        // URL do not affect them.
        String path = Fn.getPath(url);

        // 如果是/app/下的网页，取消全屏显示模式
        if (path.matches("/app/.+\\.html")) {
            // String.matches must match the whole path, and ".+" also spans slashes, so both
            // "/app/game.html" and "/app/a/b.html" leave full screen.
            setFullScreen(false);
        }

        // 如果是数据钱包页面
        if (path.equals("/gb/data.html")) {
            // On this page the action becomes a refresh button; its visibility is left as it was
            // set by the previous page.
            titleBar.setActionIcon(R.drawable.icon_refresh);
            titleBar.setOnActionClickListener(view -> reload());
        }

        // 其它网页，/gb/和/shop/下的网页不显示右边小菜单
        else {
            // Example: "/gb/agreement.html" or "/shop/list.html" hide the action, while
            // "/gamecenter.html" shows it.
            titleBar.setActionVisible(!path.matches("/gb/.+\\.html") && !path.matches("/shop/.+\\.html"));
        }

        // 如果是支付页
        if (path.matches("/game/pay.+\\.html")) {
            // Runs after the branches above, so a path such as "/game/pay_x.html" always ends with
            // the action hidden, whatever they set.
            titleBar.setActionVisible(false);
        }
    }

    /**
     * 显示菜单
     */
    private void showMenu() {
        // The button is switched on here and switched off again by the popup's dismiss listener,
        // so its state follows the menu.
        gameButton.toggle(true);

        // The view and its listeners are built on first use only; later calls reuse them.
        if (gameMenu == null) {
            gameMenu = View.inflate(this, R.layout.ui_game_menu, null);

            // One listener serves all six buttons; whichever action runs, the popup is dismissed
            // afterwards.
            View.OnClickListener listener = (view) -> {
                switch (view.getId()) {
                    case R.id.btnBack:
                        // 网页回退
                        goBack();
                        break;

                    case R.id.btnRefresh:
                        // 网页刷新
                        reload();
                        break;

                    case R.id.btnWechat:
                        // 分享到微信朋友圈
                        shareCtrl.shareWxTimeline();
                        break;

                    case R.id.btnFriend:
                        // 分享到微信好友
                        shareCtrl.shareWxFriend();
                        break;

                    case R.id.btnAdd:
                        // 添加游戏图标到桌面
                        addGameShortcut();
                        break;

                    case R.id.btnExit:
                        // 退出游戏
                        finish();
                        break;
                }

                // 关闭菜单窗口
                gameMenuWin.dismiss();
            };

            gameMenu.findViewById(R.id.btnBack).setOnClickListener(listener);
            gameMenu.findViewById(R.id.btnExit).setOnClickListener(listener);
            gameMenu.findViewById(R.id.btnRefresh).setOnClickListener(listener);
            gameMenu.findViewById(R.id.btnWechat).setOnClickListener(listener);
            gameMenu.findViewById(R.id.btnFriend).setOnClickListener(listener);
            gameMenu.findViewById(R.id.btnAdd).setOnClickListener(listener);
        }

        if (gameMenuWin == null) {
            gameMenuWin = new PopupWindow(gameMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable is set together with outside touch so that a tap outside the
            // popup dismisses it on older platform versions as well.
            gameMenuWin.setBackgroundDrawable(new BitmapDrawable());
            gameMenuWin.setOutsideTouchable(true);
            gameMenuWin.setOnDismissListener(() -> gameButton.toggle(false));
        }

        // Drops the menu 10 dp below the game button, converted to pixels for the current screen
        // density.
        gameMenuWin.showAsDropDown(gameButton, 0, ctrl.dp2px(10.0F));
    }

    /**
     * 添加桌面快捷方式
     */
    protected void addGameShortcut() {
        // Returns silently until loadGameInfo has stored a game record, since the shortcut needs
        // its name and icon.
        if (gameid == null || game == null) {
            return;
        }

        // The icon is fetched scaled to 150 by 150 pixels; the shortcut is added and the alert
        // shown only once the bitmap has arrived.
        imm.getBitmap(game.getGameicon(), 150, 150, (res) -> {
            addShortcut((Bitmap) res[0]);
            ctrl.alert(game.getGamename(), "游戏已添加到桌面");
        });
    }

    /**
     * 添加桌面快捷方式
     *
     * @param icon 快捷方式的图标
     */
    private void addShortcut(Bitmap icon) {
        // Asks the launcher through a broadcast to install a shortcut; "duplicate" set to false
        // asks it not to add a second one with the same name.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        //不允许重复创建
        intent.putExtra("duplicate", false);
        //这里设置快捷图标的标题
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, game.getGamename());
        //快捷图标
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

        //要启动的类名称
        Intent startIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        //指定启动后要执行的动作标识
        startIntent.putExtra("action", "playGame");
        //传递游戏ID
        startIntent.putExtra("gameid", gameid);
        // CLEAR_TOP makes the shortcut reuse the app's launch activity and drop any activities
        // above it in the task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        //将内附的Intent设置到安装的Intent
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent);
        //发送广播通知系统添加快捷方式
        sendBroadcast(intent);
    }

    /***************************  Game9GJS 触发事件  ***************************/

    /**
     * 游戏初始化完毕
     *
     * @param gameid 游戏ID
     */
    public void onInitGame(String gameid) {
        // Called from the bridge. An empty id is ignored; an id adopted while none was set loads
        // info; a different id, say "7" while "5" is current, sets isGameChange, replaces the id
        // and reloads; the same id only switches to full screen.
        if (Fn.isEmpty(gameid)) {
            return;
        }

        if (this.gameid == null) {
            this.gameid = gameid;
            loadGameInfo(null);
        } else if (!this.gameid.equals(gameid)) {
            isGameChange = true;
            this.gameid = gameid;
            loadGameInfo(null);
        }

        // 游戏初始化完毕，开始全屏显示
        runOnUiThread(() -> setFullScreen(true));
    }

    /**
     * 游戏监听到支付弹出事件
     */
    public void onShowPay() {
        // Bridge calls arrive off the UI thread, so the script calls are posted to it; the WeChat
        // flag is passed as 1 or 0, while the Alipay flag is always 1.
        runOnUiThread(() -> {
            // 在js环境中注入当前环境是否支持微信支付
            evalJs("calrarixCheckWxpay(" + (gbm.isWxpayAvailable() ? 1 : 0) + ")", null);
            // 在js环境中注入当前环境是否支持支付宝支付
            evalJs("calrarixCheckAlipay(1)", null);
        });
    }

    /**
     * 分享完成后的回调事件
     */
    @EventHandler("shareOK")
    public void onShareOK() {
        // 把分享事件通知js
        evalJs("calrarixWxShareOK()", null);
    }

    /**
     * 打开微信
     */
    public void openWeixin() {
        // Launches the WeChat app directly by its launcher component in a new task; if that app is
        // absent, ActivityNotFoundException is caught and the user is told to install it.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName component = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(component);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ctrl.alert("检查到您手机没有安装微信，请安装后使用该功能");
        }
    }

    /**
     * 申请微信支付
     *
     * @param data 提供给微信支付的参数
     */
    public void postWxpay(Map<String, String> data) {
        gbm.postWxpay(data);
    }

    /**
     * 申请支付宝支付
     *
     * @param orderString 提供给支付宝支付的订单数据
     */
    public void postAlipay(final String orderString) {
        // 发申请给支付宝支付
        gbm.postAlipay(this, orderString, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Ignores every message except the Alipay pay result.
                if (msg.what != Alipay.FLAG_PAY) {
                    return;
                }

                // msg.obj is cast unchecked to a string map and wrapped to read the status code.
                @SuppressWarnings("unchecked")
                Alipay.PayResult payResult = new Alipay.PayResult((Map<String, String>) msg.obj);

                // 支付宝的状态码
                String resultStatus = payResult.getResultStatus();

                // Maps the status to a script call on the UI thread: "9000" or "8000" send
                // SUCCESS, "6001" sends a cancel, and any other value, null included, sends FAIL.
                runOnUiThread(() -> {
                    // 代表支付成功
                    if ("9000".equals(resultStatus) || "8000".equals(resultStatus)) {
                        // 在js环境中执行简单支付成功回调
                        evalJs("calrarixPayCallback(" + Result.SUCCESS + ")", null);
                    } else if ("6001".equals(resultStatus)) {
                        // 代表支付取消 在js环境中执行支付取消回调
                        evalJs("calrarixPayCancel()", null);
                    } else {
                        // 代表支付失败 在js环境中执行简单支付失败回调
                        evalJs("calrarixPayCallback(" + Result.FAIL + ")", null);
                    }
                });
            }
        });
    }

    /**
     * 支付成功的回调事件
     *
     * @param ret 支付成功的返回码
     */
    @EventHandler("payCallback")
    public void onPayCallback(int ret) {
        // ret is written into the script as a literal, so ret 1 runs "calrarixPayCallback(1)".
        evalJs("calrarixPayCallback(" + ret + ")", null);
    }

    /**
     * 取消支付的回调事件
     */
    @EventHandler("payCancel")
    public void onPayCancel() {
        evalJs("calrarixPayCancel()", null);
    }

    /**
     * 游戏退出
     */
    public void exitGame() {
        finish();
    }

    /**
     * 设置游戏是否全屏显示
     *
     * @param val 是否全屏，1为全屏，其它值为非全屏
     */
    public void setFullScreenX(final int val) {
        // Only 1 turns full screen on; 0, 2 or any other value turns it off.
        runOnUiThread(() -> setFullScreen(val == 1));
    }

    /**
     * 推入新页面
     *
     * @param data 包含gameid或url的参数
     */
    public void pushView(Map<String, String> data) {
        Intent intent = new Intent(this, GamePlayActivity.class);

        // "gameid" wins when both keys are present; with neither, the new screen starts with no
        // extras.
        if (data.containsKey("gameid")) {
            intent.putExtra("gameid", data.get("gameid"));
        } else if (data.containsKey("url")) {
            intent.putExtra("url", data.get("url"));
        }

        startActivity(intent);
    }

    /**
     * 用浏览器打开指定网页
     *
     * @param data 包含url的参数
     */
    public void openBrowser(Map<String, String> data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The "url" value is parsed as given and opened by whatever app handles that URI.
        intent.setData(Uri.parse(data.get("url")));
        startActivity(intent);
    }

    /**
     * 通知网页，支付已处理完成
     *
     * @param ret 支付的返回结果
     */
    public void onOpenPayCallback(int ret) {

    }

    /**
     * 通知网页，开放平台支付已经取消
     */
    public void onOpenPayCancel() {

    }

    /**
     * 在js环境中执行脚本
     *
     * @param script   脚本
     * @param callback 执行结果的回调
     */
    protected void evalJs(final String script, ValueCallback<String> callback) {
        // From KitKat on, the script runs through evaluateJavascript with the callback; below that
        // it is loaded as a "javascript:" URL and the callback is never invoked.
        if (ctrl.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            xWalkView.evaluateJavascript(script, callback);
        } else {
            xWalkView.load("javascript:" + script, null);
        }
    }

    /**
     * 网页java接口类，用于本js注入用
     */
    class Game9GJS {
        /**
         * The activity that bridge calls are forwarded to.
         */
        private GamePlayActivity context;

        public Game9GJS(GamePlayActivity activity) {
            context = activity;
        }

        /**
         * 获取内部包号
         *
         * @return 包号
         */
        @JavascriptInterface
        public int getVersionCode() {
            return ctrl.getVersionCode();
        }

        /**
         * 获取版本名称号
         *
         * @return 版本号
         */
        @JavascriptInterface
        public String getVersionName() {
            return ctrl.getVersionName();
        }

        /**
         * 获取令牌
         *
         * @return 令牌
         */
        @JavascriptInterface
        public String getToken() {
            // Returns null to the page when no user is logged in.
            return gbm.isLogin() ? gbm.user.getToken() : null;
        }

        /**
         * 登录成功后的回调事件
         *
         * @param json 用户数据
         */
        @JavascriptInterface
        public void onLoginSuccess(String json) {
            Log.i(tag, "onLoginSuccess: json = "+json);
        }

        /**
         * 登录失败后的回调事件
         */
        @JavascriptInterface
        public void onLoginFail() {
            // A login failure reported by the page takes the user offline in the app as well.
            ctrl.forceOffline();
        }

        /**
         * 显示提示
         *
         * @param message 提示信息
         */
        @JavascriptInterface
        public void showTip(String message) {
            ctrl.tip(message);
        }

        /**
         * 网页通知游戏初始化完毕
         *
         * @param gameId 游戏的id
         */
        @JavascriptInterface
        public void onInitGame(String gameId) {
            context.onInitGame(gameId);
        }

        /**
         * 设置分享数据
         *
         * @param data 分享数据的json
         */
        @JavascriptInterface
        public void setShareData(String data) {
            // The JSON is parsed on the bridge thread before being handed to the activity.
            ShareData shareData = gson.fromJson(data, ShareData.class);

            context.setShareData(shareData);
        }

        /**
         * 显示分享
         *
         * @param data 分享数据的json
         */
        @JavascriptInterface
        public void share(String data) {
            ShareData shareData = gson.fromJson(data, ShareData.class);
            context.share(shareData);
        }

        /**
         * 分享图片
         *
         * @param data 分享数据的json
         */
        @JavascriptInterface
        public void shareImage(String data) {
            ShareData shareData = gson.fromJson(data, ShareData.class);
            context.shareImage(shareData);
        }

        /**
         * 游戏监听到支付弹出事件
         */
        @JavascriptInterface
        public void onShowPay() {
            context.onShowPay();
        }

        /**
         * 申请微信支付
         *
         * @param data 提供给微信支付的参数
         */
        @JavascriptInterface
        public void postWxpay(final String data) {
            // Parsed as a raw Map, so the values hold whatever types Gson builds for the JSON.
            Map<String, String> map = gson.fromJson(data, Map.class);
            context.postWxpay(map);
        }

        /**
         * 申请支付宝支付
         *
         * @param data 提供给支付宝支付的订单数据
         */
        @JavascriptInterface
        public void postAlipay(final String data) {
            // The order string is passed through unparsed.
            context.postAlipay(data);
        }

        /**
         * 开放平台支付完成之后调用此方法处理接下来的操作
         *
         * @param ret 支付的返回结果
         */
        @JavascriptInterface
        public void onOpenPayCallback(int ret) {
            context.onOpenPayCallback(ret);
        }

        /**
         * 通知网页，开放平台支付已经取消
         */
        @JavascriptInterface
        public void onOpenPayCancel() {
            context.onOpenPayCancel();
        }

        /**
         * 设置是否全屏显示
         *
         * @param fullscreen 是否全屏显示
         */
        @JavascriptInterface
        public void setFullScreen(int fullscreen) {
            // Forwarded to setFullScreenX, which hops to the UI thread itself.
            context.setFullScreenX(fullscreen);
        }

        /**
         * 推进新页面
         *
         * @param data 页面参数的json
         */
        @JavascriptInterface
        public void pushView(String data) {
            Map<String, String> map = gson.fromJson(data, Map.class);
            context.pushView(map);
        }

        /**
         * 用浏览器打开网页
         *
         * @param data 网页参数的json
         */
        @JavascriptInterface
        public void openBrowser(String data) {
            Map<String, String> map = gson.fromJson(data, Map.class);
            context.openBrowser(map);
        }

        /**
         * 打开微信
         */
        @JavascriptInterface
        public void openWeixin() {
            context.openWeixin();
        }

        /**
         * 游戏退出
         */
        @JavascriptInterface
        public void exitGame() {
            context.exitGame();
        }

        @JavascriptInterface
        public void chat(int val) {

        }

        @JavascriptInterface
        public void onAutoSubmit(String val) {

        }

        @JavascriptInterface
        public void onCreditPayOK(String val) {

        }
    }
}
