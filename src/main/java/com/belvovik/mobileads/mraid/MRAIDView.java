package com.belvovik.mobileads.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvovik.mobileads.MraidCallback;

/**
 * Shows an ad's markup in a WebView with JavaScript on. The page gets a minimal mraid object:
 * mraid.open(url) and a tapped link reach MraidCallback.onUrlOpened, mraid.close() reaches
 * onClosed where isInteractionEnabled() allows it.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class MRAIDView extends WebView {
    static final String BRIDGE_NAME = "belvovikMraid";
    private static final String MRAID_SCRIPT = "<script>window.mraid={"
            + "open:function(url){" + BRIDGE_NAME + ".open(url);},"
            + "close:function(){" + BRIDGE_NAME + ".close();}};</script>";

    private MraidCallback callback;

    public MRAIDView(Context context, String markup, MraidCallback callback) {
        super(context);
        this.callback = callback;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openUrl(url);
                return true;
            }
        });
        loadDataWithBaseURL(null, MRAID_SCRIPT + markup, "text/html", "UTF-8", null);
    }

    public void setTransparentBackground(boolean transparent) {
        setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
    }

    public void release() {
        callback = null;
        removeJavascriptInterface(BRIDGE_NAME);
        destroy();
    }

    void openUrl(String url) {
        if (callback != null) {
            callback.onUrlOpened(url);
        }
    }

    void close() {
        if (callback != null && callback.isInteractionEnabled()) {
            callback.onClosed();
        }
    }

    /**
     * Called by the page's JavaScript on a background thread; the calls go on to the main thread.
     */
    final class Bridge {
        @JavascriptInterface
        public void open(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    openUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            post(new Runnable() {
                @Override
                public void run() {
                    MRAIDView.this.close();
                }
            });
        }
    }
}
