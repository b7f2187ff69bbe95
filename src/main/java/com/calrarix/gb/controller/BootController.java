/*
 * Handles the intent that starts the app. An optional "action" extra is routed either to a login
 * request or to GamePlayActivity. After that, init asks the main controller for an upgrade check.
 */
package com.calrarix.gb.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrarix.gb.activity.GamePlayActivity;
import com.calrarix.gb.constant.Action;
import com.calrarix.gb.util.Fn;

public class BootController extends BaseController {
    private long lastCheckUpgrade = 0;

    public BootController(Activity activity) {
        super(activity);
    }

    public void init(Intent intent) {
        // The upgrade check runs after this call whether or not an action was found, because
        // handleAction returns early only from itself.
        handleAction(intent);

        checkUpgrade();
    }

    public void handleAction(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        String action = bundle.getString("action");
        if (Fn.isEmpty(action)) {
            return;
        }

        // A LOGIN action goes to the main controller's loginRequest.
        if (action.equals(Action.LOGIN)) {
            app.getCtrl().loginRequest();
        } else if (action.equals(Action.LAUNCH)) {
            Intent gameIntent = new Intent(context, GamePlayActivity.class);
            // A LAUNCH action forwards gameid when that key exists, and otherwise forwards the url
            // extra. So GamePlayActivity receives exactly one of the two.
            if (bundle.containsKey("gameid")) {
                gameIntent.putExtra("gameid", bundle.getString("gameid"));
            } else {
                gameIntent.putExtra("url", bundle.getString("url"));
            }

            context.startActivity(gameIntent);
        } else if (action.equals(Action.PLAY_GAME)) {
            // A PLAY_GAME action always forwards gameid, which is null when the extra is absent.
            String gameId = bundle.getString("gameid");
            Intent intentPlaygame = new Intent(context, GamePlayActivity.class);
            intentPlaygame.putExtra("gameid", gameId);
            context.startActivity(intentPlaygame);
        }
    }

    // 检查升级
    private void checkUpgrade() {
        app.getCtrl().checkUpgrade(false);

        lastCheckUpgrade = System.currentTimeMillis();
    }

}
