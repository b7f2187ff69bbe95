// Stand-in for the Crosswalk web runtime, which no registry serves: XWalkView here is a FrameLayout
// holding a platform android.webkit.WebView (wrapped rather than extended, because Crosswalk's
// getSettings() returns XWalkSettings, which cannot override WebView.getSettings()). It turns on
// JavaScript and DOM storage as Crosswalk does, keeps navigation inside the view, feeds the
// WebView's callbacks to XWalkUIClient/XWalkResourceClient, shows fullscreen page content over
// the page, and runs the page's file chooser through onActivityResult.
package org.xwalk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class XWalkView extends FrameLayout {

    /** reload mode: reload, using the cache as usual. */
    public static final int RELOAD_NORMAL = 0;
    /** reload mode: reload, fetching everything from the network. */
    public static final int RELOAD_IGNORE_CACHE = 1;

    private static final String LOG_TAG = "XWalkView";
    private static final int FILE_CHOOSER_REQUEST = 0x7a1c;

    private final WebView webView;
    private final XWalkSettings settings;
    private final XWalkNavigationHistory history;
    private final Map<String, XWalkJsBridge> bridges = new LinkedHashMap<>();

    private XWalkUIClient uiClient;
    private XWalkResourceClient resourceClient;

    private boolean restoreCacheMode;
    private int savedCacheMode;
    private ValueCallback<Uri[]> fileCallback;
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        settings = new XWalkSettings(webSettings);
        history = new XWalkNavigationHistory(webView);

        uiClient = new XWalkUIClient(this);
        resourceClient = new XWalkResourceClient(this);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
    }

    /** Loads url, or, when content is not null, shows content as HTML with url as its base. */
    public void load(String url, String content) {
        if (content == null) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
        }
    }

    /** Reloads the page; RELOAD_IGNORE_CACHE bypasses the cache for this one load. */
    public void reload(int mode) {
        if (mode == RELOAD_IGNORE_CACHE) {
            WebSettings webSettings = webView.getSettings();
            if (!restoreCacheMode) {
                savedCacheMode = webSettings.getCacheMode();
                restoreCacheMode = true;
            }
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        webView.reload();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client != null ? client : new XWalkUIClient(this);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client != null ? client : new XWalkResourceClient(this);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    /**
     * Exposes object to page scripts as window[name]: its methods marked with
     * org.xwalk.core.JavascriptInterface (or android.webkit.JavascriptInterface) become callable.
     * Arguments and results pass as JSON (strings, numbers, booleans, null). Like the platform
     * WebView, calls arrive on a background thread. The functions are defined when each page
     * starts loading and again when it finishes, so a script that runs at the very start of a
     * page may find window[name] not defined yet.
     */
    public void addJavascriptInterface(Object object, String name) {
        XWalkJsBridge bridge = new XWalkJsBridge(object, name);
        XWalkJsBridge old = bridges.put(name, bridge);
        if (old != null) {
            webView.removeJavascriptInterface(old.hiddenName());
        }
        webView.addJavascriptInterface(bridge, bridge.hiddenName());
        webView.evaluateJavascript(bridge.shimScript(), null);
    }

    /** Crosswalk reads intents for its own use; nothing here needs them, so it never handles one. */
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    /** Pauses the page (timers, media) while the activity is in the background. */
    public void onHide() {
        webView.onPause();
    }

    public void onShow() {
        webView.onResume();
    }

    public void onDestroy() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        for (XWalkJsBridge bridge : bridges.values()) {
            webView.removeJavascriptInterface(bridge.hiddenName());
        }
        bridges.clear();
        webView.stopLoading();
        removeAllViews();
        webView.destroy();
    }

    /** Delivers the result of the file chooser that a page's file input opened. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST || fileCallback == null) {
            return;
        }
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
    }

    /** The activity this view is shown in, or null. */
    Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void injectBridges() {
        for (XWalkJsBridge bridge : bridges.values()) {
            webView.evaluateJavascript(bridge.shimScript(), null);
        }
    }

    private boolean openExternally(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        switch (scheme.toLowerCase()) {
            case "http":
            case "https":
            case "file":
            case "about":
            case "data":
            case "javascript":
            case "content":
            case "blob":
                return false;
            default:
                // Other schemes (tel:, weixin:, alipays: ...) belong to other apps.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Activity activity = findActivity();
                    if (activity != null) {
                        activity.startActivity(intent);
                    } else {
                        getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (ActivityNotFoundException e) {
                    Log.w(LOG_TAG, "no app for " + uri);
                }
                return true;
        }
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openExternally(request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Called instead of the variant above before Android 7.
            return openExternally(Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            injectBridges();
            uiClient.onPageLoadStarted(XWalkView.this, url);
            resourceClient.onLoadStarted(XWalkView.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (restoreCacheMode) {
                restoreCacheMode = false;
                webView.getSettings().setCacheMode(savedCacheMode);
            }
            injectBridges();
            resourceClient.onLoadFinished(XWalkView.this, url);
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            resourceClient.onProgressChanged(XWalkView.this, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            uiClient.onReceivedTitle(XWalkView.this, title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (fullscreenView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The fullscreen element is drawn over the page, filling this view.
            fullscreenView = view;
            fullscreenCallback = callback;
            addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            uiClient.onFullscreenToggled(XWalkView.this, true);
        }

        @Override
        public void onHideCustomView() {
            if (fullscreenView == null) {
                return;
            }
            removeView(fullscreenView);
            fullscreenView = null;
            if (fullscreenCallback != null) {
                fullscreenCallback.onCustomViewHidden();
                fullscreenCallback = null;
            }
            uiClient.onFullscreenToggled(XWalkView.this, false);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            Activity activity = findActivity();
            if (activity == null) {
                return false;
            }
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;
            try {
                activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                return true;
            } catch (ActivityNotFoundException e) {
                fileCallback = null;
                return false;
            }
        }
    }
}
