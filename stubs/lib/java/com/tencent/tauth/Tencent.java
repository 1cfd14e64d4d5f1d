// Stand-in for the QQ SDK's Tencent (not served). The sign-in service is not rebuilt: login and
// share are handed to the QQ app when one is installed (its answer comes back through
// onActivityResultData as a JSON string extra "qq_response"); without it they answer onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_SHARE = 10103;
    private static final Set<Integer> PENDING = new HashSet<>();

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        return handToQQ(activity, REQUEST_LOGIN, "login", params, listener) ? 0 : -1;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        handToQQ(activity, REQUEST_SHARE, "share", params, listener);
    }

    /** Returns false when the result is not the answer to a pending QQ request. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        synchronized (PENDING) {
            if (!PENDING.remove(requestCode)) {
                return false;
            }
        }
        String answer = data == null ? null : data.getStringExtra("qq_response");
        if (resultCode != Activity.RESULT_OK || answer == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(answer));
        } catch (Exception e) {
            listener.onError(new UiError(-4, "QQ返回的数据有误", e.getMessage()));
        }
        return true;
    }

    private boolean handToQQ(Activity activity, int requestCode, String action, Bundle params, IUiListener listener) {
        Intent qq = context.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE);
        if (qq == null) {
            listener.onError(new UiError(-6, "未安装QQ", "请先安装QQ客户端"));
            return false;
        }
        qq.putExtra("app_id", appId);
        qq.putExtra("action", action);
        qq.putExtras(params);
        synchronized (PENDING) {
            PENDING.add(requestCode);
        }
        activity.startActivityForResult(qq, requestCode);
        return true;
    }
}
