// Stand-in for Aliyun push's CloudPushService (not served): binds the device to an account. No
// push server is here: any non-empty account binds, and the callback runs on the main thread.
package com.alibaba.sdk.android.push;

import android.os.Handler;
import android.os.Looper;

public class CloudPushService {
    public void bindAccount(final String account, final CommonCallback callback) {
        final boolean ok = account != null && account.trim().length() > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (ok) {
                    callback.onSuccess(account);
                } else {
                    callback.onFailed("-1", "账号不能为空");
                }
            }
        });
    }
}
