/*
 * Handles WeChat payment results: the intent is handed to the shared API object, which calls
 * onResp, and for payment responses the error code becomes an event, "payCancel" for a user cancel
 * or "payCallback" with Result.SUCCESS or Result.FAIL. Requests are ignored.
 */
package com.calrarix.gb.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calrarix.gb.activity.BaseActivity;
import com.calrarix.gb.constant.Result;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gbm.getWxApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        gbm.getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(tag,"onPayFinish, errCode = " + baseResp.errCode);

        if(baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            // Cancel is checked first and gets its own event with no payload.
            if(baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
                evm.emit("payCancel");
            } else {
                // OK maps to Result.SUCCESS and ERR_COMM to Result.FAIL; any other code leaves 0 and emits nothing.
                int ret = 0;
                if(baseResp.errCode == BaseResp.ErrCode.ERR_OK) ret = Result.SUCCESS;
                if(baseResp.errCode == BaseResp.ErrCode.ERR_COMM) ret = Result.FAIL;
                if(ret!=0) evm.emit("payCallback", ret);
            }
        }
        // Runs for every response type, not only payments.
        finish();
    }
}
