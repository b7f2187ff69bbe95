// Stand-in for the Umeng analytics SDK. The registry serves com.umeng.umsdk:common, but its classes
// fail the JVM's bytecode verifier under Robolectric, so the app's calls cannot run on it. Here
// page statistics are no-ops, since there is no analytics server to report to.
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
