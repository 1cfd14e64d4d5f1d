package com.syravia.nohttp;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

/**
 * The one request queue of the app. Every screen's requests go through it, so they share its
 * worker threads and priority order, and a screen cancels its own by its sign.
 */
public class CallServer {

    private static CallServer callServer;

    private RequestQueue requestQueue;

    private CallServer() {
        requestQueue = NoHttp.newRequestQueue();
    }

    public synchronized static CallServer getInstance() {
        if (callServer == null) {
            callServer = new CallServer();
        }
        return callServer;
    }

    /**
     * Adds a request; the listener is called on the main thread with what.
     */
    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        requestQueue.add(what, request, listener);
    }

    /**
     * Requests carrying this sign that have not started are dropped, and running ones deliver
     * nothing more.
     */
    public void cancelBySign(Object sign) {
        requestQueue.cancelBySign(sign);
    }
}
