// Stand-in for the Crosswalk web runtime, which no registry serves: page-level callbacks of an
// XWalkView, fed from the platform WebView's WebViewClient and WebChromeClient. Subclasses
// override the ones they need; the defaults do nothing, except that fullscreen toggles the
// hosting activity's window fullscreen flag.
package org.xwalk.core;

import android.app.Activity;
import android.view.WindowManager;

public class XWalkUIClient {

    private final XWalkView view;

    public XWalkUIClient(XWalkView view) {
        this.view = view;
    }

    /** A main-frame page began to load url. */
    public void onPageLoadStarted(XWalkView view, String url) {
    }

    /** The current page's document title became known or changed. */
    public void onReceivedTitle(XWalkView view, String title) {
    }

    /** The page entered (true) or left (false) fullscreen, e.g. by element.requestFullscreen(). */
    @SuppressWarnings("deprecation")
    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
        Activity activity = (view != null ? view : this.view).findActivity();
        if (activity == null) {
            return;
        }
        if (enterFullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
