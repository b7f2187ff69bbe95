// Stand-in for the Umeng analytics SDK, which no registry serves: page statistics are no-ops here,
// since there is no analytics server to report to.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
