// Stand-in for the Umeng common SDK, which no registry serves: analytics set-up is a no-op here,
// since there is no analytics server to report to.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
