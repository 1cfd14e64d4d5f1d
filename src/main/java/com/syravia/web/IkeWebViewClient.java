/*
 * Drives a WebView for a BaseActivity: it picks the screen orientation per page, reports page
 * start and end to the statistics service, routes custom-scheme links to activities, and shows an
 * error panel when a load fails. isErr is cleared in onPageStarted, set by the two error callbacks
 * and read in onPageFinished to toggle errPageView, so errPageView must be assigned before the
 * first page finishes. While AppData holds no user id, an ordinary link click copies the id from
 * the page cookies and binds the push account. The context is cast to BaseActivity in several
 * methods, so it must be one.
 */
package com.syravia.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.baidu.mobstat.StatService;
import com.syravia.app.AppData;
import com.syravia.printing.BaseActivity;
import com.syravia.printing.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class IkeWebViewClient extends WebViewClient {
    public LinearLayout errPageView;
    Context mContext;

    /**
     * Per-load error flag; only status 404 or 500 and load failures under the site's own URL
     * prefix set it.
     */
    private Boolean isErr;

    public IkeWebViewClient(Context context) {
        mContext = context;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        isErr = false;
        // Pages whose URL contains the editor path run in landscape, all others in portrait; a new
        // orientation is only requested when it differs from the current one.
        if (url.contains("subject/project/edit")) {
            if (((BaseActivity) mContext).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ((BaseActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (((BaseActivity) mContext).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                ((BaseActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        Uri uri = Uri.parse(url);
        // The statistics key is host plus path, so query strings are dropped, and onPageFinished
        // builds the same key so start and end pair up.
        StatService.onPageStart(mContext, uri.getHost() + uri.getPath());
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (isErr) {
            errPageView.setVisibility(View.VISIBLE);
        }else{
            errPageView.setVisibility(View.GONE);
        }

        Uri uri = Uri.parse(url);
        StatService.onPageEnd(mContext, uri.getHost() + uri.getPath());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Returning true keeps the WebView from loading the URL; only the last branch lets it load
     * normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // bmtj: 开头的url不跳转，也不加载
        if (url.startsWith("bmtj:")) {
            return true;
        }
        // Links in the app's own scheme become ACTION_VIEW intents, so the platform's intent
        // matching picks the target activity. The path decides which query parameters are copied
        // into extras, and unknown paths start with no extras.
        if (url.startsWith("syravia://")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if ("/share".equals(uri.getPath())) {

                String share = uri.getQueryParameter("share");
                String path = uri.getQueryParameter("path");
                String title = uri.getQueryParameter("title");
                String desc = uri.getQueryParameter("desc");

                intent.putExtra("share", share);
                intent.putExtra("path", path);
                intent.putExtra("title", title);
                intent.putExtra("desc", desc);

                mContext.startActivity(intent);
            } else if ("/login".equals(uri.getPath())) {
                String redirectUrl = uri.getQueryParameter("redirect_url");
                intent.putExtra("redirect_url", redirectUrl);
                mContext.startActivity(intent);
            } else if ("/upload".equals(uri.getPath())) {
                // /upload and /subject use startActivityForResult with REQUEST_CODE_EDIT_UPLOAD so
                // the hosting activity receives the result. The other paths do not return one.
                String project_id = uri.getQueryParameter("pid");
                String category_id = uri.getQueryParameter("cid");
                String photo_need = uri.getQueryParameter("photo_need");

                intent.putExtra("project_id", project_id);
                intent.putExtra("category_id", category_id);
                intent.putExtra("photo_need", photo_need);

                ((BaseActivity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_EDIT_UPLOAD);
            } else if ("/subject".equals(uri.getPath())) {
                String subject_img_id = uri.getQueryParameter("subject_image_id");
                intent.putExtra("subject_image_id", subject_img_id);

                ((BaseActivity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_EDIT_UPLOAD);
            } else {
                mContext.startActivity(intent);
            }

        } else if (url.startsWith("weixin://wap/pay?") || url.startsWith("mqqwpa://im/chat?")) {
            // These two schemes go to whichever installed app handles them; if none does, the
            // exception is logged and the click is still swallowed.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Only runs while no id is stored, so the cookie scan repeats on each link until one
            // sync succeeds.
            if (AppData.loginIKEUserID.equals("")) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                // Cookie pairs are split on semicolons, the first segment containing ikeid in its
                // name or value is used, and everything after its first = becomes the id. For a=1;
                // ikeid=u%401 the id is u%401, which is decoded to u@1 below. A segment with no =
                // yields the whole segment, since indexOf returns -1.
                String[] cookies = cookie != null ? cookie.split(";") : new String[0];
                String uid = "";
                for (int i = 0; i < cookies.length; i++) {
                    if (cookies[i].contains("ikeid")) {
                        int index = cookies[i].indexOf("=");
                        uid = cookies[i].substring(index + 1);
                        break;
                    }
                }
                if (!uid.equals("")) {
                    try {
                        Log.i("IkeApp_Ali_Push", "同步登录状态 ikeid");
                        AppData.loginIKEUserID = URLDecoder.decode(uid, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // 同时用 cookie 中的 user_id 绑定推送账号
                    String userId = "";
                    // user_id is found the same way and is bound only once an ikeid was found; the
                    // bind result is only logged.
                    for (int i = 0; i < cookies.length; i++) {
                        if (cookies[i].contains("user_id")) {
                            int index = cookies[i].indexOf("=");
                            userId = cookies[i].substring(index + 1);
                            break;
                        }
                    }
                    if (!userId.equals("")){
                        CloudPushService pushService = PushServiceFactory.getCloudPushService();
                        pushService.bindAccount(userId, new CommonCallback() {
                            @Override
                            public void onSuccess(String s) {
                                Log.i("IkeApp_Ali_Push", "bind account success");
                            }

                            @Override
                            public void onFailed(String s, String s1) {
                                Log.i("IkeApp_Ali_Push", "bind account failed");
                            }
                        });
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
        return true;
    }

    /**
     * Every certificate error cancels the load, whatever its type.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // The status code is read only on Lollipop and later; other codes leave the flag
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusCode = errorResponse.getStatusCode();
            Log.i("WEB_VIEW_TEST", "status code:" + statusCode);
            if (404 == statusCode || 500 == statusCode) {
                isErr = true;
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(view, webResourceRequest, webResourceError);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = webResourceRequest.getUrl().toString();
            // Failures on other hosts are ignored, so only errors under the site's own prefix show
            // the error panel; the error code is logged only from Marshmallow on.
            if (url.startsWith("https://m.photoprint.example")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.i("WEB_VIEW_TEST", "error code:" + webResourceError.getErrorCode() + "; url:" + url);
                }
                isErr = true;
            }
        }
    }
}
