/*
 * Builds share content and sends it to WeChat through the SDK API held by gbm, either as a web
 * page link with a small thumbnail or as a full image. shareData is the shared state: setShareData
 * replaces it, resetShareData fills it with defaults, and getShareData creates the defaults on
 * first use. Bitmaps are loaded asynchronously by imm, and each request is built and sent inside
 * its load callback.
 */
package com.calrarix.gb.controller;

import android.content.Context;
import android.graphics.Bitmap;

import com.calrarix.gb.bean.ShareData;
import com.calrarix.gb.util.Fn;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;

public class ShareController extends BaseController {

    private ShareData shareData;

    public ShareController(Context context) {
        super(context);
    }


    //默认分享数据设置
    public void resetShareData(String link) {
        // Defaults are the app name as title, a fixed greeting as content, the given link, and
        // icon.png under the game URL as the image.
        shareData = new ShareData();
        shareData.setTitle(gbm.getAppName());
        shareData.setContent("欢迎使用");
        shareData.setLink(link);
        shareData.setImgurl(gbm.getGameUrl() + "/icon.png");
    }

    public void setDefaultTitle(String defaultTitle) {
        // Fills only an empty title, so a title already present in shareData wins.
        if(shareData != null && Fn.isEmpty(shareData.getTitle())) {
            shareData.setTitle(defaultTitle);
        }
    }

    public void setShareData(ShareData shareData) {
        this.shareData = shareData;
    }

    public ShareData getShareData() {
        if(shareData == null) {
            resetShareData(gbm.getGameUrl());
        }
        return shareData;
    }

    public void shareWxTimeline(){
        shareWx(true);
    }

    public void shareWxFriend(){
        shareWx(false);
    }

    public void shareImage() {
        // The scene "timeline" posts to the timeline; any other or null scene sends to a chat.
        if("timeline".equals(getShareData().getScene())) {
            shareWxImage(true);
        } else {
            shareWxImage(false);
        }
    }


    /************ 微信分享 *************/

    private void shareWx(final boolean timeline) {
        // The thumbnail is requested at 150 by 150 before the web page message is built.
        imm.getBitmap(getShareData().getImgurl(), 150, 150, objs -> {
            Bitmap bmp = (Bitmap) objs[0];

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareData.getLink();
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareData.getTitle();
            msg.description = shareData.getContent();
            msg.thumbData = bmpToByteArray(bmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            gbm.getWxApi().sendReq(req);
        });
    }


    private void shareWxImage(final boolean timeline) {
        imm.getBitmap(shareData.getImgurl(), objs -> {
            Bitmap imgBitmap = (Bitmap) objs[0];

            //初始化 WXImageObject 和  WXMediaMessage 对象
            WXImageObject imgObj = new WXImageObject(imgBitmap);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            //设置缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(imgBitmap, 256, imgBitmap.getHeight() * 256 / imgBitmap.getWidth(), true);
            imgBitmap.recycle();
            msg.thumbData = bmpToByteArray(thumbBmp, true);

            //构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            gbm.getWxApi().sendReq(req);
        });
    }

    /**
     * Encodes as PNG first; if that exceeds 65536 bytes, it re-encodes as JPEG at quality 100, 90
     * and so on down to 10, stopping at the first result within the limit, so after quality 10 the
     * result can still exceed it.
     */
    private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.PNG, quality, output);
        byte[] imageContent = output.toByteArray();
        while(imageContent.length > 64 * 1024 && quality > 0) {
            output.reset();//重置output
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);//按质量 quality 压缩为 JPEG，写入 output
            imageContent = output.toByteArray();
            quality-=10;
        }
        if (needRecycle) {
            bmp.recycle();
        }

        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageContent;
    }

    private String buildTransaction(final String type) {
        // The type followed by the current milliseconds tells requests apart; a null type yields
        // only the milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }



}
