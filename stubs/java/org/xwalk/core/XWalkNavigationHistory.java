// Stand-in for the Crosswalk web runtime, which no registry serves: the back/forward history of one
// XWalkView, backed by its platform WebView's history.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD,
        FORWARD
    }

    private final WebView webView;

    XWalkNavigationHistory(WebView webView) {
        this.webView = webView;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    /** Moves steps entries back or forward; does nothing if the history is not that long. */
    public void navigate(Direction direction, int steps) {
        int offset = direction == Direction.BACKWARD ? -steps : steps;
        if (offset != 0 && webView.canGoBackOrForward(offset)) {
            webView.goBackOrForward(offset);
        }
    }
}
