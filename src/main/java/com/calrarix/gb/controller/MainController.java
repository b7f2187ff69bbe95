/*
 * Shared helper for the app's UI layer. It tracks live activities and the current one. Dialogs,
 * installs and permission requests use the current activity when it is set, and fall back to the
 * application context otherwise. It also derives a stable device id and wraps system services such
 * as display size, network, keyboard and clipboard. It runs the upgrade flow: checkUpgrade fetches
 * the latest version, confirm offers it, doUpgrade downloads the file and installApk installs it,
 * parking the install in pendingInstall until resumeInstall runs after the unknown-sources
 * setting. forceOffline clears the user, finishes the tracked activities and restarts
 * MainActivity.
 */
package com.calrarix.gb.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.calrarix.gb.activity.MainActivity;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.loader.Loader;
import com.calrarix.gb.util.Fn;
import com.calrarix.gb.util.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MainController extends BaseController {

    private static final String tag = "MainController";

    //activities
    private List<Activity> activities = new ArrayList<>();

    //current activity
    private Activity currentActivity = null;

    //添加一个activity
    public void addActivity(Activity activity) {
        // Duplicates are not checked, so adding the same activity twice keeps two entries, and
        // removeActivity drops only the first of them.
        activities.add(activity);
    }

    //移除一个activity
    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    //获取一个activity
    public Activity getActivity(Class<?> cls) {
        // Compares the exact runtime class, so an instance of a subclass of cls does not match.
        // Returns the first match in the order added, or null.
        for (Activity o : activities) {
            if (o.getClass() == cls) {
                return o;
            }
        }
        return null;
    }

    public List<Activity> getActivities() {
        // Hands out the live list itself, so a caller that changes it changes what finishAll and
        // isActive see.
        return activities;
    }

    //设置当前activity
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    //获取当前activity
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    //关闭所有activity
    public void finishAll() {
        // Activities already finishing are skipped. Entries stay in the list until removeActivity
        // is called for each.
        for (Activity o : activities) {
            if (!o.isFinishing()) {
                o.finish();
            }
        }
    }

    public MainController(Context context) {
        super(context);
    }

    public WindowManager getWindowManager() {
        return (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    }

    public WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public int getWidth() {
        // Default display size in pixels, read through the application context's window manager.
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    public int getHeight() {
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    public int dp2px(float dpValue) {
        final float scale = app.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 10dp gives
        // 27.5 + 0.5 = 28px.
        return (int) (dpValue * scale + 0.5f);
    }

    public int px2dp(float pxValue) {
        final float scale = app.getResources().getDisplayMetrics().density;
        // Same rounding the other way: 28px at density 2.75 gives 10.18 + 0.5, which truncates to
        // 10dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Cached result of getUUID, computed once per controller instance.
     */
    private String uuid = null;

    public String getUUID() {
        // Tries the telephony device id, then the Android id, then a random UUID kept in
        // preferences, and takes the first non-null one. That value is prefixed and hashed with
        // MD5, so callers get the hash rather than the raw id.
        if (uuid == null) {
            //DeviceId
            String deviceId = getDeviceId();
            if (deviceId == null) {
                //androidId
                deviceId = getAndroidId();
                if (deviceId == null) {
                    //RandomUUID, made once and kept, so the id stays the same from launch to launch
                    deviceId = getSP().getString("device_uuid", null);
                    if (deviceId == null) {
                        deviceId = getRandomUUID();
                        // commit writes synchronously, so the stored id is in place before the
                        // hash is made.
                        getSP().edit().putString("device_uuid", deviceId).commit();
                    }
                }
            }
            uuid = MD5.encode("com.calrarix.gb." + deviceId);
        }
        return uuid;
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE this returns null, which sends getUUID on to the next source.
        if (ActivityCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return telephonyManager.getDeviceId();
        }
        return null;
    }

    public String getAndroidId() {
        String id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // This one value is treated as no id, so getUUID falls through to the stored random UUID.
        if ("9774d56d682e549c".equals(id)) {
            return null;
        }
        return id;
    }

    public String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    public int getSdkVersion() {
        int sdkVersion = 0;

        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return sdkVersion;
    }

    public int getVersionCode() {
        PackageManager pm = app.getPackageManager();
        // Stays 0 if the package lookup fails. checkUpgrade reads 0 as unknown and then offers no
        // upgrade.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(app.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public String getVersionName() {
        PackageManager pm = app.getPackageManager();
        // Stays null if the package lookup fails.
        String versionName = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(app.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which is reported as not connected.
        if (info != null) {
            return info.isAvailable();
        }
        return false;
    }

    public boolean isActive() {
        // A locked screen counts as inactive even when the app is on top.
        if (isScreenLock()) {
            return false;
        }

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is read. The app counts as active when that task's package matches the
        // package of any tracked activity, so an empty activity list always gives false.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (!list.isEmpty()) {
            String packageName = list.get(0).topActivity.getPackageName();
            for (Activity o : activities) {
                if (packageName.equals(o.getPackageName())) { //app runs at top
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isScreenLock() {
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    public void focus(final View v) {
        // Focus is taken first so the soft keyboard attaches to this view.
        v.requestFocus();
        InputMethodManager im = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    public void blur(final View v) {
        v.clearFocus();
        InputMethodManager im = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the view's window token, and only while the input method
        // is active.
        if (im.isActive()) {
            im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onGlobalLayoutListener(final View view, final Callback callback, final boolean once) {
        // With once set, the listener removes itself before calling back, so callback runs on the
        // first layout only. Otherwise it runs on every layout pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (once) {
                    // The removal method was renamed at Jelly Bean, so older releases need the old
                    // name.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
                callback.call();
            }
        });
    }

    public boolean copy(CharSequence str) {
        // Empty or null input leaves the clipboard unchanged and returns false.
        if (Fn.isEmpty(str)) {
            return false;
        }

        ClipboardManager cmb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(str);
        return true;
    }

    public void tip(String message) {
        Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
    }

    public void alert(String message) {
        alert(null, message, null);
    }

    public void alert(String message, Callback cb) {
        alert(null, message, cb);
    }

    public void alert(String title, String message) {
        alert(title, message, null);
    }

    public void alert(String title, String message, Callback cb) {
        Activity activity = getCurrentActivity();
        // Dialogs are built on the current activity when there is one. If show throws with the
        // context used, the try around show catches it.
        Context ctx = activity == null ? app : activity;

        alert(ctx, title, message, "OK", cb);
    }

    public void alert(Context ctx, String title, String message, String positiveText, final Callback positiveButtonCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // With no callback the button just dismisses the dialog.
        if (positiveButtonCallback != null) {
            builder.setPositiveButton(positiveText, (dialog, which) -> positiveButtonCallback.call());
        } else {
            builder.setPositiveButton(positiveText, null);
        }

        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void confirm(String message, Callback positiveButtonCallback) {
        confirm(null, message, positiveButtonCallback);
    }

    public void confirm(String title, String message, Callback positiveButtonCallback) {
        // Uses the Chinese confirm and cancel labels, and the cancel button only closes the
        // dialog.
        confirm(title, message, "确定", positiveButtonCallback, "取消", null);
    }

    public void confirm(String title, String message, String positiveText, Callback positiveButtonCallback, String negativeText, Callback negativeButtonCallback) {
        Activity activity = getCurrentActivity();
        Context ctx = activity == null ? app : activity;

        confirm(ctx, title, message, positiveText, positiveButtonCallback, negativeText, negativeButtonCallback);
    }

    public void confirm(Context ctx, String title, String message, String positiveText, Callback positiveButtonCallback, String negativeText, Callback negativeButtonCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if (positiveButtonCallback != null) {
            builder.setPositiveButton(positiveText, (dialog, which) -> positiveButtonCallback.call());
        } else {
            builder.setPositiveButton(positiveText, null);
        }
        // Each button gets a listener only when its callback is non-null. Otherwise the button
        // just dismisses the dialog.
        if (negativeButtonCallback != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> negativeButtonCallback.call());
        } else {
            builder.setNegativeButton(negativeText, null);
        }

        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SharedPreferences getSP() {
        // All preference reads and writes here, including device_uuid, go to this one private
        // file.
        return app.getSharedPreferences("gb.calrarix", Context.MODE_PRIVATE);
    }

    public void checkUpgrade(final boolean manual) {
        // Runs asynchronously. The response map must hold a latest map with versionCode,
        // versionName, message and url.
        gbs.checkUpgrade().enqueue(new GBCallback<Map>() {
            @Override
            public void response(Map response) {
                // Without a latest entry no dialog appears, even for a manual check.
                if (!response.containsKey("latest")) {
                    return;
                }
                try{
                    Map latest = (Map) response.get("latest");

                    int versionCode = Fn.toInt(latest.get("versionCode"));
                    String versionName = (String) latest.get("versionName");
                    String message = (String) latest.get("message");
                    final String url = (String) latest.get("url");

                    int oldCode = getVersionCode();
                    // Offers the upgrade only when the installed code is known and lower.
                    // Installed 12 against latest 13 shows the confirm. Installed 13, or 0 when
                    // unknown, shows nothing unless manual, in which case the user is told the app
                    // is current.
                    if (oldCode != 0 && oldCode < versionCode) {
                        String tip = "发现新版本：" + versionName + "\n" + message;
                        confirm("检查更新", tip, "立即更新", args -> doUpgrade(url), "暂不更新", null);
                    } else if (manual) {
                        alert("检查更新", "当前已是最新版本。");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void requestStoragePermission() {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        gbm.initLocalPath();
        try {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            boolean needPermission = false;
            // A request is needed if either storage permission is missing.
            for (String p : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                }
            }
            if (needPermission) {
                // The request code lets the activity's permission result handler tell this request
                // apart.
                ActivityCompat.requestPermissions(activity, permissions, 12345);
            } else {
                // Both permissions are granted but the temp path is still missing, so the user is
                // sent to this app's settings page. The result comes back to the activity with
                // request code 1234.
                File temp = new File(gbm.getTempPath());
                if (!temp.exists()) {
                    String message = "请前往设置 -【权限管理】-【读写手机存储】- 点击“允许”";
                    confirm(gbm.getAppName() + "需要您允许存储权限", message, "前往设置", args -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", app.getPackageName(), null));
                        activity.startActivityForResult(intent, 1234);
                    }, "下次再说", args -> tip("已取消授权"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "checkPermission FAIL");
        }
    }

    public void requestCameraPermission() {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        try {
            String[] permissions = {
                    Manifest.permission.CAMERA,
            };
            boolean needPermission = false;
            for (String p : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                }
            }
            // This only requests. The outcome arrives in the current activity's permission
            // callback, and nothing happens when the permission is already granted.
            if (needPermission) {
                ActivityCompat.requestPermissions(activity, permissions, 321);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "requestCameraPermission FAIL");
        }
    }

    public void doUpgrade(String url) {
        downloadApk(url, args -> {
            // args[0] carries the downloaded file path handed on by downloadApk.
            String filePath = (String) args[0];
            installApk(filePath);
        });
    }

    public void downloadApk(String url, final Callback callback) {
        // Loader.loadFile reports the local file path as its first argument. With a null callback
        // the file is downloaded and nothing more happens.
        Loader.loadFile(url, args -> {
            String filePath = (String) args[0];
            if (callback != null) {
                callback.call(filePath);
            }
        });
    }

    /**
     * The install that waits for the unknown-sources permission; resumeInstall runs it once the
     * user comes back from the setting with the permission granted.
     */
    private Callback pendingInstall;

    public void checkInstallPermission(Callback callback) {
        // Before Android 8.0 there is no per-app install permission to check, so the callback runs
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //兼容
            if (!app.getPackageManager().canRequestPackageInstalls()) {
                // Stored before the user is sent away so resumeInstall can run it later. A second
                // call replaces an earlier pending install.
                pendingInstall = callback;
                // The activity is captured when the dialog is built, not when OK is pressed.
                final Activity activity = getCurrentActivity();
                alert("安装权限", "安装应用需要打开未知来源权限，点击确定前往设置开启", new Callback() {
                    @Override
                    public void call(Object... args) {
                        //注意这个是8.0新API
                        Uri packageURI = Uri.parse("package:" + app.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        activity.startActivityForResult(intent, 10086);
                    }
                });
                return;
            }
        }
        callback.call();
    }

    public void resumeInstall() {
        // Cleared before running, so a second resume does nothing. If the permission is still off,
        // the pending install is dropped rather than kept.
        Callback callback = pendingInstall;
        pendingInstall = null;
        // pendingInstall is only set on Android 8.0 and up, so the permission check here is
        // reached only there.
        if (callback != null && app.getPackageManager().canRequestPackageInstalls()) {
            callback.call();
        }
    }

    public void installApk(String filePath) {
        // installApkX runs either right away or later through resumeInstall.
        this.checkInstallPermission(args -> installApkX(filePath));
    }

    public void installApkX(String filePath) {
        Context ctx = getCurrentActivity();
        ctx = ctx == null ? app : ctx;
        File file = new File(filePath);
        // From Android 7.0 a file URI may not leave the app. The APK is passed as a content URI
        // from the FileProvider registered under the package name plus .fileprovider, and the
        // installer is granted read access to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri = FileProvider.getUriForFile(ctx, app.getPackageName() + ".fileprovider", file);
            //Granting Temporary Permissions to a URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            ctx.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            ctx.startActivity(intent);
        }
    }

    public boolean isApkInstall(String packageName) {
        PackageManager pm = app.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> pInfo = pm.getInstalledPackages(0);
        // Collects every installed package name and tests membership. A null package list gives
        // false.
        List<String> installPackages = new ArrayList<String>();
        //用于存储所有已安装程序的包名
        if (pInfo != null) {
            for (int i = 0; i < pInfo.size(); i++) {
                installPackages.add(pInfo.get(i).packageName);
            }
        }
        //判断是否已经安装
        return installPackages.contains(packageName);
    }

    /**
     * Throws NameNotFoundException when the package is not installed, and returns quietly when it
     * has no launcher activity.
     */
    public void openApp(String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = app.getPackageManager();

        // 验证包是否存在
        PackageInfo pinfo = pm.getPackageInfo(packageName, 0);

        // 查询应用的LAUNCHER_Activity
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(pinfo.packageName);
        List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
        if (apps.isEmpty()) {
            return;
        }
        //取第一个LAUNCHER_Activity
        ResolveInfo ri = apps.iterator().next();
        if (ri == null) {
            return;
        }

        //创建Intent
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Starts the first launcher activity found, by explicit component.
        String aPackageName = ri.activityInfo.packageName;
        String className = ri.activityInfo.name;

        intent.setComponent(new ComponentName(aPackageName, className));
        Context ctx = getCurrentActivity();
        ctx = ctx == null ? app : ctx;
        ctx.startActivity(intent);
    }

    public boolean loginCheck() {
        return loginCheck(null);
    }

    public boolean loginCheck(String from) {
        // When not logged in, this emits loginRequest with from as its argument and returns false.
        if (gbm.isLogin()) {
            return true;
        }
        loginRequest(from);
        return false;
    }

    public void loginRequest() {
        loginRequest(null);
    }

    public void loginRequest(String from) {
        evm.emit("loginRequest", from);
    }

    /**
     * Time of the last forced logout as given by Fn.now. It is static, so all instances share one
     * throttle.
     */
    private static int lastForceOffline = 0;

    public void forceOffline() {
        gbm.clearUser();
        // The user is cleared on every call. The toast, finishAll and the restart run only when at
        // least 5 Fn.now units have passed since the last one, so a burst of calls restarts the
        // app once.
        if (Fn.now() - lastForceOffline < 5) {
            return;
        } else {
            lastForceOffline = Fn.now();
        }
        try {
            // Each step has its own try so that a failure in one still lets the rest run.
            tip("您尚未登录或登录信息已失效，请重新登录。");
        } catch (Exception e) { e.printStackTrace(); }
        try {
            finishAll();
        } catch (Exception e) { e.printStackTrace(); }
        try {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK lets the activity start from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) { e.printStackTrace(); }
    }

}
