// Stand-in for the Getui push SDK, which no registry serves: the base of the app's push callback
// service. PushManager.registerPushIntentService starts it with the generated client id, and
// onStartCommand hands that id to onReceiveServicePid/onReceiveClientId.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    /** Extra carrying the client id that PushManager generated. */
    static final String EXTRA_CLIENT_ID = "com.igexin.sdk.extra.CLIENT_ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String clientId = intent != null ? intent.getStringExtra(EXTRA_CLIENT_ID) : null;
        if (clientId != null) {
            onReceiveServicePid(this, Process.myPid());
            onReceiveClientId(this, clientId);
        }
        // Every delivery is one-shot: the service stops once the callbacks have returned.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage message);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage message);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage message);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage message);
}
