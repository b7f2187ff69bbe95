// Stand-in for the Getui push SDK, which no registry serves: there is no push server, so
// PushManager makes up a client id (32 hex chars, kept in SharedPreferences so it stays the same
// across launches), delivers it to the registered GTIntentService, and keeps the tags set on it.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PushManager {

    private static final String LOG_TAG = "PushManager";
    private static final String PREFS = "com.igexin.sdk.standin";
    private static final String KEY_CLIENT_ID = "client_id";

    private static PushManager instance;

    private String clientId;
    private List<String> tags = Collections.emptyList();

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Starts the app's push service, as the SDK would on initialisation. */
    public <T extends Service> void initialize(Context context, Class<T> userServiceClass) {
        if (userServiceClass != null) {
            start(context, new Intent(context, userServiceClass));
        }
    }

    /**
     * Remembers the callback service and starts it with this device's client id, which it
     * receives through onReceiveClientId.
     */
    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> intentServiceClass) {
        String id;
        synchronized (this) {
            id = obtainClientId(context);
        }
        if (intentServiceClass != null) {
            Intent intent = new Intent(context, intentServiceClass)
                    .putExtra(GTIntentService.EXTRA_CLIENT_ID, id);
            start(context, intent);
        }
    }

    /** Replaces this device's tags: 0 when they are taken, -1 before the client has an id. */
    public synchronized int setTag(Context context, Tag[] tagArray, String sn) {
        if (clientId == null) {
            return -1;
        }
        List<String> names = new ArrayList<>();
        for (Tag tag : tagArray) {
            names.add(tag.getName());
        }
        tags = Collections.unmodifiableList(names);
        Log.i(LOG_TAG, "setTag sn=" + sn + " tags=" + tags);
        return 0;
    }

    private String obtainClientId(Context context) {
        if (clientId != null) {
            return clientId;
        }
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_CLIENT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_CLIENT_ID, id).apply();
        }
        clientId = id;
        return id;
    }

    private static void start(Context context, Intent intent) {
        try {
            if (context.startService(intent) == null) {
                Log.w(LOG_TAG, "service not found: " + intent.getComponent());
            }
        } catch (IllegalStateException | SecurityException e) {
            // Background start limits (Android 8+) or a missing permission.
            Log.w(LOG_TAG, "cannot start " + intent.getComponent() + ": " + e);
        }
    }
}
