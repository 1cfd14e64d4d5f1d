/*
 * Exposes audio recording and QQ login to page JavaScript. The recording calls run on the bridge
 * thread and return the shared AudioRecorder's JSON string straight to the page. Login is posted
 * to the UI thread and answers through the listener it stores on MainActivity.
 */
package com.syravia.tojs;

import android.webkit.JavascriptInterface;

import com.syravia.app.AppData;
import com.syravia.printing.MainActivity;
import com.syravia.third.qqlistener.LoginUiListener;
import com.syravia.utils.AudioRecorder;

/**
 * The object web pages reach as window.androidApp.
 */
public class AndroidToJs {

    private MainActivity activity;

    public AndroidToJs(MainActivity activity) {
        this.activity = activity;
    }

    //QQ登录，结果经MainActivity.onActivityResult交给uiListener
    @JavascriptInterface
    public void qqLogin() {
        // Bridge methods are called off the main thread, so the SDK login is posted to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginUiListener listener = new LoginUiListener(activity);
                // Stored before login starts so the listener is already in place when the result
                // comes back.
                activity.uiListener = listener;
                AppData.mTencent.login(activity, "get_simple_userinfo", listener);
            }
        });
    }

    //开始录音，返回JSON字符串
    @JavascriptInterface
    public String startRecord() {
        AudioRecorder audioRecorder = AudioRecorder.getInstance();
        audioRecorder.createDefaultAudio(activity);
        return audioRecorder.startRecord();
    }

    //结束录音，返回JSON字符串，audio中为录音数据
    @JavascriptInterface
    public String stopRecord() {
        return AudioRecorder.getInstance().stopRecord();
    }

    //取消录音
    @JavascriptInterface
    public void cancelRecord() {
        AudioRecorder.getInstance().cancelRecord();
    }
}
