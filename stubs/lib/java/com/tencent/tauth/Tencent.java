// Stand-in for the QQ SDK's Tencent (not served). The sign-in service is not rebuilt and there is
// no QQ app on this device: login and share answer onError, and no QQ result ever comes back
// through onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        listener.onError(noQQ());
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(noQQ());
    }

    /** Returns false: without a QQ app no activity result is a QQ answer. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private static UiError noQQ() {
        return new UiError(-6, "未安装QQ", "请先安装QQ客户端");
    }
}
