// Stand-in for NoHttp's entry class (library not served): makes requests and queues. A small real
// HTTP client over HttpURLConnection; HTTPS uses the JVM's default trust store.
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.JsonObjectRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.StringRequest;

import org.json.JSONObject;

public class NoHttp {
    private static final int THREADS = 3;
    private static Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public static Request<JSONObject> createJsonObjectRequest(String url) {
        return createJsonObjectRequest(url, RequestMethod.GET);
    }

    public static Request<JSONObject> createJsonObjectRequest(String url, RequestMethod method) {
        return new JsonObjectRequest(url, method);
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new StringRequest(url, method);
    }

    /** The body is saved in fileFolder, replacing a file of the same name. */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, boolean deleteOld) {
        return new DownloadRequest(url, fileFolder);
    }

    public static RequestQueue newRequestQueue() {
        checkInitialized();
        return new RequestQueue(THREADS);
    }

    public static DownloadQueue newDownloadQueue() {
        checkInitialized();
        return new DownloadQueue(THREADS);
    }

    private static void checkInitialized() {
        if (context == null) {
            throw new IllegalStateException("NoHttp.initialize(Context) has not been called");
        }
    }
}
