/*
 * Runs one ApiClient.send call off the calling thread. The only constructor leaves params, body,
 * callback and handler null, so the request is a plain GET of the given URL with no trailing slash
 * added, and with no callback nothing is posted back.
 */
package com.belvovik.mobileads;

import android.os.Handler;

import java.util.Map;

import org.json.JSONObject;

final class RequestThread extends Thread {
    final String url;
    final Map<String, String> params;
    final JSONObject body;
    final ApiClient.ApiCallback callback;
    final Handler handler;

    RequestThread(String url) {
        this.url = url;
        this.params = null;
        this.body = null;
        this.callback = null;
        this.handler = null;
    }

    @Override
    public final void run() {
        HttpResponse response = null;

        try {
            // Any failure, including a network error, is swallowed, so the thread simply ends.
            response = ApiClient.send(this.url, this.params, this.body, false);
        } catch (Exception e) {
            // the response stays null
        }

        if (this.callback != null && this.handler != null) {
            this.handler.post(new ResponseRunnable(this, response));
        }
    }
}
