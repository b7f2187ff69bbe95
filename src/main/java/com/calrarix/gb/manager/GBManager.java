/*
 * Reads the app's manifest meta-data, prepares storage folders, and sets up the HTTP API client
 * along with the payment, analytics and push SDKs, then holds the login state. The constructor
 * runs these steps in a fixed order: metadata comes first because the Retrofit base URL and the
 * WeChat app id are read from it. The logged-in user is shared state, read by the request
 * interceptor to add its token, while the token itself is persisted in SharedPreferences through
 * the controller's preferences.
 */
package com.calrarix.gb.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.calrarix.gb.R;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.interfaces.Callback;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.interfaces.GBService;
import com.calrarix.gb.service.GetuiIntentService;
import com.calrarix.gb.service.GetuiPushService;
import com.calrarix.gb.util.Alipay;
import com.calrarix.gb.util.Fn;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.igexin.sdk.PushManager;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GBManager extends BaseManager {

    private IWXAPI wxApi;
    private String apiServer;
    private String gameUrl;
    private String gameUrlSsl;
    private String resUrl;
    private String wxAppId;
    private String channelId;
    private String loginFrom;
    private GBService service;
    private Retrofit retrofit;

    private String clientId;
    private String localPath;
    private boolean debug;
    private boolean showScan;

    public GBService getService() {
        return service;
    }

    /**
     * Public and read by the interceptor, isLogin and saveUser; null means logged out.
     */
    public User user = null;

    public GBManager(Context context){
        super(context);
        // BaseManager's own init has already run by this point, so app is set before any of these
        // steps use it.
        init();
    }

    private void init(){
        initMetaData();
        initLocalPath();
        initRetrofit();
        initWxSDK();
        initUmengSDK();
        initGetuiSDK();
    }

    private void initMetaData(){
        ApplicationInfo info = null;
        try {
            PackageManager pm = app.getPackageManager();
            String packageName = app.getPackageName();
            info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle metaData = info.metaData;
        // The app counts as debug when FLAG_DEBUGGABLE is set in the flags bitmask.
        debug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        gameUrl = metaData.getString("GAME_URL");
        gameUrlSsl = metaData.getString("GAME_URL_SSL");
        resUrl = metaData.getString("RES_URL");
        apiServer = metaData.getString("API_SERVER");
        wxAppId = metaData.getString("WX_APP_ID");
        channelId=metaData.getString("UMENG_CHANNEL");
    }

    public void initLocalPath(){
        // Three subfolders sit under one root on external storage; download uses mkdir, which
        // creates one level only and relies on the root already made by the earlier mkdirs calls.
        localPath = Environment.getExternalStorageDirectory().toString() + "/9g.gb";
        try {
            File tempDir = new File(localPath+"/temp");
            if (!tempDir.exists()) tempDir.mkdirs();
            File cacheDir = new File(localPath+"/cache");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            File downloadDir = new File(localPath+"/download");
            if (!downloadDir.exists()) downloadDir.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getTempPath(){
        return localPath + "/temp";
    }

    public String getCachePath(){
        return localPath + "/cache";
    }

    public String getDownloadPath(){
        return localPath + "/download";
    }

    private void initRetrofit(){
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // move the "token" header into a query parameter when logged in
                    if(request.header("token") != null && user != null){
                        HttpUrl url = request.url().newBuilder().addQueryParameter("token", user.getToken()).build();
                        request = request.newBuilder().removeHeader("token").url(url).build();
                    }
                    // replace the "nocache" header with a random query parameter
                    if(request.header("nocache") != null){
                        // The random value makes each URL different, so no cached response can
                        // match it.
                        HttpUrl url = request.url().newBuilder().addQueryParameter("_",String.valueOf(Math.random())).build();
                        request = request.newBuilder().removeHeader("nocache").url(url).build();
                    }
                    return chain.proceed(request);
                }).build();
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(apiServer)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        service = retrofit.create(GBService.class);
    }

    private void initWxSDK(){
        wxApi = WXAPIFactory.createWXAPI(this.app, wxAppId ,true);
        wxApi.registerApp(wxAppId);
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public boolean isWxpayAvailable(){
        int wxSdkVersion = wxApi.getWXAppSupportAPI();
        // Wallet payment is offered only when the installed app's supported API level reaches
        // PAY_SUPPORTED_SDK_INT.
        return wxSdkVersion >= Build.PAY_SUPPORTED_SDK_INT;
    }

    public void postWxpay(Map<String,String> params){
        // Copies the server's lowercase keys into the PayReq fields; a key that is missing leaves
        // that field null.
        PayReq req = new PayReq();
        req.appId = params.get("appid");
        req.partnerId = params.get("partnerid");
        req.prepayId = params.get("prepayid");
        req.nonceStr = params.get("noncestr");
        req.timeStamp = params.get("timestamp");
        req.packageValue = params.get("package");
        req.sign = params.get("sign");
        wxApi.sendReq(req);
    }

    public void postAlipay(Activity activity, final String orderInfo, Handler handler){
        // payV2 blocks until the payment flow ends, so it runs on a new thread. The result map
        // reaches the handler with what = Alipay.FLAG_PAY.
        final Runnable payRunnable = () -> {
            PayTask aliPay = new PayTask(activity);
            // The second argument, true, asks PayTask to show its loading UI while paying.
            Map<String, String> res = aliPay.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = Alipay.FLAG_PAY;
            msg.obj = res;
            handler.sendMessage(msg);
        };
        new Thread(payRunnable).start();
    }

    private void initUmengSDK(){
        UMConfigure.init(this.app,UMConfigure.DEVICE_TYPE_PHONE,null);
    }

    public String getChannelId(){return channelId;}

    private void initGetuiSDK(){
        // The push service is started before the intent service that receives its messages is
        // registered.
        PushManager.getInstance().initialize(this.app, GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(this.app, GetuiIntentService.class);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAppName(){
        return app.getString(R.string.app_name);
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isShowScan() {
        return showScan;
    }

    public void setShowScan(boolean showScan) {
        this.showScan = showScan;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public String getGameUrlSsl() { return gameUrlSsl; }

    public String getResUrl() {
        return resUrl;
    }

    public boolean isLogin(){
        return user != null;
    }

    public void setLoginFrom(String loginFrom) {
        this.loginFrom = loginFrom;
    }

    public String getLoginFrom() {
        return loginFrom;
    }

    public void saveUser(User user){
        this.user = user;
        // Needs a non-null user; the token is written synchronously with commit, so loadToken sees
        // it at once.
        saveToken(user.getToken());
    }

    public void clearUser(){
        this.user = null;
        clearToken();
    }

    private void saveToken(String token){
        SharedPreferences sp = app.getCtrl().getSP();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token",token);
        editor.commit();
    }

    private void clearToken(){
        SharedPreferences sp = app.getCtrl().getSP();
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("token");
        editor.commit();
    }

    /**
     * Returns null when no token has been saved or after clearUser.
     */
    public String loadToken(){
        SharedPreferences sp = app.getCtrl().getSP();
        return sp.getString("token",null);
    }

    public void updateClient(final Callback callback){
        Map<String,String> param = new HashMap<>();
        param.put("channel_id",getChannelId());
        param.put("version_code",String.valueOf(app.getCtrl().getVersionCode()));
        param.put("version_name",app.getCtrl().getVersionName());
        param.put("uuid",app.getCtrl().getUUID());
        param.put("client_id",getClientId());
        param.put("device_id",Fn.ifNull(app.getCtrl().getDeviceId()));
        param.put("android_id",Fn.ifNull(app.getCtrl().getAndroidId()));
        param.put("random_uuid",Fn.ifNull(app.getCtrl().getRandomUUID()));
        // The optional callback gets the Data only when GBCallback reaches response; the log entry
        // is written either way.
        getService().updateClient(param).enqueue(new GBCallback<Data>() {
            @Override
            public void response(Data data) {
                Log.i(tag,"update client: "+data);
                if(callback != null){
                    callback.call(data);
                }
            }
        });
    }

    public String getCaptchaCodeUrl(String id){
        // The random r parameter makes each captcha URL unique, so a new image is fetched every
        // time.
        return apiServer+"/captcha/getcode?id="+id+"&r="+Math.random();
    }

    public String getDefaultHeadimgurl(){
        return this.getResUrl()+"/gb/img/default.png";
    }
}
