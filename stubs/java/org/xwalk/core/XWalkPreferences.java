// Stand-in for the Crosswalk web runtime, which no registry serves: process-wide web view
// preferences, applied to the platform WebView.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {

    /** Lets desktop developer tools inspect the pages of every web view in the process. */
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    private XWalkPreferences() {
    }

    public static void setValue(String key, boolean enabled) {
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        } else {
            throw new IllegalArgumentException("Unknown XWalk preference: " + key);
        }
    }
}
