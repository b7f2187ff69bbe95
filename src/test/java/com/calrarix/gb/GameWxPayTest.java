/*
 * Exercises the game web page's WeChat share, WeChat pay and Alipay bridges. Each test opens a
 * GamePlayActivity on pay.html, drives it through js(), and finds outgoing WeChat requests in
 * sent. Replies travel back by sending an SDK response into the matching entry activity, after
 * which the JavaScript the page last evaluated shows which callback fired.
 */
package com.calrarix.gb;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.wxapi.WXEntryActivity;
import com.calrarix.gb.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.calrarix.gb.GamePageTest.GAME;
import static com.calrarix.gb.GamePageTest.js;
import static com.calrarix.gb.GamePageTest.play;
import static com.calrarix.gb.GamePageTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameWxPayTest extends AppTestBase {
    /**
     * WeChat requests in order of sending; tests cast them to SendMessageToWX.Req or PayReq.
     */
    private List<Object> sent;
    private GamePlayActivity page;

    @Before
    public void openPage() throws Exception {
        // Set up before the page opens so every request it makes is captured.
        sent = GamePageTest.wxRequests(app);
        page = play("url", GAME + "/game/pay.html");
    }

    /** WeChat answers resp to the entry activity through the SDK's own channel. */
    private String wechatAnswers(BaseResp resp, Class<? extends Activity> entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // Sending only queues an activity start, so the intent is taken from the shadow
        // application and the entry activity is built by hand.
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The entry activity must finish right after handing the response on.
        assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
        // Lets posted work reach the page before its last evaluated JS is read.
        idle();
        return web(page).getLastEvaluatedJavascript();
    }

    @Test
    public void shareWebPageAndImageThenShareOkReachesPage() throws Exception {
        js(page, "share", "{\"title\":\"T\",\"content\":\"C\",\"link\":\"https://l.example/\",\"imgurl\":\"" + GAME + "/tank/icon.png\"}");
        idle();
        ((DialogFragment) page.getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.btnWx).performClick();
        // The WeChat choice sends a web page message to the session scene, with a thumbnail made
        // from the icon.
        waitUntil(() -> sent.size() == 1);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("T C https://l.example/", req.message.title + " " + req.message.description + " " + ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);

        // scene timeline maps to WXSceneTimeline, and the image bytes must be present.
        js(page, "shareImage", "{\"imgurl\":\"https://res.gamebox.example/gb/poster/GB8888.png\",\"scene\":\"timeline\"}");
        waitUntil(() -> sent.size() == 2);
        req = (SendMessageToWX.Req) sent.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);

        // A default share response calls calrarixWxShareOK() and shows the 分享成功 toast.
        assertEquals("calrarixWxShareOK()", wechatAnswers(new SendMessageToWX.Resp(), WXEntryActivity.class));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wxPayRequestAndPaidResultReachPage() throws Exception {
        js(page, "postWxpay", "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}");
        // No wait is needed: the PayReq is already in sent, with each JSON field copied across.
        PayReq req = (PayReq) sent.get(0);
        assertEquals("wx1 p1 pre1 n1 1700000000 Sign=WXPay s1",
                String.join(" ", req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));
        // A default PayResp, errCode 0, reaches the page as calrarixPayCallback(1).
        assertEquals("calrarixPayCallback(1)", wechatAnswers(new PayResp(), WXPayEntryActivity.class));
    }

    @Test
    public void resultCodesMapToPageCallbacks() throws Exception {
        // Past the SDK's 3 s repeat guard; with no Alipay app or network it answers 4000: a failed payment.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        js(page, "postAlipay", "app_id=2021000000000000&biz_content=%7B%7D&method=alipay.trade.app.pay&sign=x");
        waitUntil(() -> web(page).getLastEvaluatedJavascript().startsWith("calrarix"));
        assertEquals("calrarixPayCallback(-1)", web(page).getLastEvaluatedJavascript());

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled payment calls calrarixPayCancel(), while a communication error gives
        // calrarixPayCallback(-1).
        assertEquals("calrarixPayCancel()", wechatAnswers(resp, WXPayEntryActivity.class));
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        assertEquals("calrarixPayCallback(-1)", wechatAnswers(resp, WXPayEntryActivity.class));

        SendMessageToWX.Resp failed = new SendMessageToWX.Resp();
        failed.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled share reply also ends as calrarixPayCallback(-1), and no toast is shown.
        assertEquals("calrarixPayCallback(-1)", wechatAnswers(failed, WXEntryActivity.class));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
