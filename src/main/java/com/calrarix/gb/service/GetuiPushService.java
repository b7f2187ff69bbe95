package com.calrarix.gb.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service handed to the Getui push SDK in GBManager.initGetuiSDK, declared in the manifest.
 * Pushes themselves arrive in GetuiIntentService; this one offers no binding.
 */
public class GetuiPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
