/*
 * Reports how a QQ share ended by showing one short toast on the given activity from each of the
 * three IUiListener callbacks: success, cancellation or failure, where the failure text is
 * followed by the SDK's UiError.errorMessage.
 */
package com.syravia.third.qqlistener;

import android.app.Activity;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Tells the user how a QQ share ended.
 */
public class ShareUiListener implements IUiListener {

    private Activity activity;

    public ShareUiListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object response) {
        Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(UiError uiError) {
        Toast.makeText(activity, "分享失败:" + uiError.errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Toast.makeText(activity, "分享取消", Toast.LENGTH_SHORT).show();
    }
}
