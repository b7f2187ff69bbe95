/*
 * Receives WeChat SDK callbacks: each incoming intent goes to the shared API object's handleIntent
 * with this activity as handler, which then calls onReq or onResp. Requests are only logged.
 * Responses are routed by type: a failed auth returns to the main screen while a successful one
 * passes its code on, and a share result shows a tip and emits "shareOK" only on success before
 * the activity closes.
 */
package com.calrarix.gb.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calrarix.gb.activity.BaseActivity;
import com.calrarix.gb.activity.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent reads the SDK callback from the intent and calls onReq or onResp on this
        // object.
        gbm.getWxApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a running instance is reused, later callbacks arrive here instead of onCreate, so
        // they are handled the same way.
        gbm.getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(tag, "onReq: req.getType() = " + baseReq.getType());
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(tag, "onResp: resp.getType() = " + baseResp.getType());

        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                onSendAuthResp((SendAuth.Resp) baseResp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                onSendMessageResp((SendMessageToWX.Resp) baseResp);
                break;
            default:
                break;
        }
    }

    // result of an auth request
    private void onSendAuthResp(SendAuth.Resp resp) {
        // Every non-OK code, including a cancel or denial, goes back to MainActivity; only success
        // reaches handleCode.
        if(resp.errCode != SendAuth.Resp.ErrCode.ERR_OK){
            gotoLogin();
        }else{
            handleCode(resp.code);
        }
    }

    // result of sending a message to WeChat
    private void onSendMessageResp(SendMessageToWX.Resp resp) {
        if(resp.errCode == SendMessageToWX.Resp.ErrCode.ERR_OK){
            ctrl.tip("分享成功");
            evm.emit("shareOK");
        }
        // The activity closes whether or not the share succeeded.
        finish();
    }

    private void gotoLogin() {
        startActivity(new Intent(this, com.calrarix.gb.activity.MainActivity.class));
        // Closing here keeps this callback screen off the back stack.
        finish();
    }

    private void handleCode(String code) {
        ctrl.tip("TODO: handleCode");
    }
}
