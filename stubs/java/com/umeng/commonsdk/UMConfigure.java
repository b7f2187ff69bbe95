// Stand-in for the Umeng common SDK. The registry serves com.umeng.umsdk:common, but its classes
// fail the JVM's bytecode verifier under Robolectric, so the app's calls cannot run on it. Here
// analytics set-up is a no-op, since there is no analytics server to report to.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
