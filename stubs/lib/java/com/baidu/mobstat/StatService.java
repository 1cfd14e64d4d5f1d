// Stand-in for Baidu Mobstat's StatService (not served): page and screen statistics. Nothing is
// recorded or sent; each call is only written to the debug log.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";
    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void start(Context context) {
        Log.d(TAG, "start " + appKey);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(Context context, String pageName) {
        Log.d(TAG, "onPageStart " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.d(TAG, "onPageEnd " + pageName);
    }
}
