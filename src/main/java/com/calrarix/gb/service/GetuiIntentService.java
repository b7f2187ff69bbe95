/*
 * Handles callbacks from the push SDK's intent service, and only the client-id callback does any
 * work. When a client id arrives, it is stored on the shared GBManager. The device is then tagged
 * with the channel id and the app's version name. If a user is logged in, GBManager.updateClient
 * is called. The manager and MainController come from App.getInstance(), so the App must already
 * be set up when the SDK calls in.
 */
package com.calrarix.gb.service;

import android.content.Context;
import android.util.Log;

import com.calrarix.gb.application.App;
import com.calrarix.gb.controller.MainController;
import com.calrarix.gb.manager.GBManager;
import com.calrarix.gb.util.Fn;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class GetuiIntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int i) {

    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Log.i("GTIntentService", "onReceiveClientId -> clientid = " + clientId);
        App app = App.getInstance();
        MainController ctrl = app.getCtrl();
        GBManager gbm = app.getGBManager();
        // The id is stored on the manager before tagging and before updateClient runs.
        gbm.setClientId(clientId);

        Tag channelTag = new Tag();
        channelTag.setName(gbm.getChannelId());

        Tag versionTag = new Tag();
        versionTag.setName(ctrl.getVersionName());

        Tag[] tags = new Tag[]{channelTag, versionTag};
        // setTag's int result is only logged, so a failed tag request does not stop the update
        // below.
        int flag = PushManager.getInstance().setTag(context, tags, Fn.getRandomString(10));
        Log.i("GTIntentService", "Getui setTag result：" + flag);

        // Without a login, the id is only kept on the manager, and the callback given to
        // updateClient only logs.
        if(gbm.isLogin()){
            gbm.updateClient(r -> {
                Log.i("GTIntentService", "updateClient onReceiveClientId");
            });
        }
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }
}
