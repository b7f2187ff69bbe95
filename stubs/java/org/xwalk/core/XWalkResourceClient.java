// Stand-in for the Crosswalk web runtime, which no registry serves: load-level callbacks of an
// XWalkView, fed from the platform WebView. Here onLoadStarted/onLoadFinished report the main
// document (the platform WebView has no per-resource "finished" callback). The defaults do
// nothing.
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
        // Every callback is handed the view, so the client keeps no reference of its own.
    }

    /** The view started loading the document at url. */
    public void onLoadStarted(XWalkView view, String url) {
    }

    /** The view finished loading the document at url. */
    public void onLoadFinished(XWalkView view, String url) {
    }

    /** Loading progress of the current page, 0 to 100. */
    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }
}
