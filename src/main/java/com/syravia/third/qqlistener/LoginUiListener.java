/*
 * Acts as the QQ SDK's callback for a login. onComplete takes openid and access_token from the
 * answer and posts them on the hosting screen's request queue. On a success answer it stores the
 * ikeid in AppData and calls that screen's doAfterLogin. Errors, cancels and failed exchanges only
 * show a toast.
 */
package com.syravia.third.qqlistener;

import android.app.Activity;
import android.widget.Toast;

import com.syravia.app.AppData;
import com.syravia.printing.BaseActivity;
import com.syravia.printing.LoginActivity;
import com.syravia.printing.MainActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONObject;

/**
 * QQ login: the openid and access_token QQ answers are exchanged at the server for an ikeid,
 * then the screen holding this listener goes on as after any login.
 */
public class LoginUiListener implements IUiListener {

    /**
     * Must be a BaseActivity at run time, because onComplete casts it to queue the request; it is
     * also the context for toasts.
     */
    private Activity activity;

    public LoginUiListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object response) {
        String openid = "";
        String accessToken = "";
        // An answer that is not a JSONObject leaves both strings empty and ends in the toast
        // below.
        if (response instanceof JSONObject) {
            openid = ((JSONObject) response).optString("openid");
            accessToken = ((JSONObject) response).optString("access_token");
        }
        // optString returns an empty string for a missing key, so a missing openid or token is
        // caught here.
        if ("".equals(openid) || "".equals(accessToken)) {
            showToast("QQ登录失败：未获取到授权信息");
            return;
        }

        String url = "https://m.printshop.example/api2/user/auth/qq_login";
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        request.add("openid", openid);
        request.add("access_token", accessToken);
        // Network only and high priority in the shared queue, the same as the WeChat login.
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.setPriority(Priority.HIGH);
        OnResponseListener<JSONObject> listener = new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                JSONObject result = response.get();
                // A non-200 status or an unparsed body ends here without touching AppData.
                if (response.responseCode() != 200 || result == null) {
                    showToast("QQ登录失败");
                    return;
                }
                if ("success".equals(result.optString("status")) && !"".equals(result.optString("ikeid"))) {
                    AppData.loginIKEUserID = result.optString("ikeid");
                    // The ikeid is stored before afterLogin, so doAfterLogin can read it from
                    // AppData.
                    afterLogin();
                } else {
                    showToast("QQ登录失败：" + result.optString("msg"));
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                showToast("QQ登录失败，请检查网络");
            }

            // Nothing is closed here; the screen stays as it is whatever the outcome.
            @Override
            public void onFinish(int what) {

            }
        };
        //请求随页面销毁而取消
        ((BaseActivity) activity).addServerRequest(0, request, listener);
    }

    @Override
    public void onError(UiError uiError) {
        showToast("QQ登录失败：" + uiError.errorMessage);
    }

    @Override
    public void onCancel() {
        showToast("QQ登录已取消");
    }

    private void afterLogin() {
        // Only LoginActivity and MainActivity go on; for any other screen the ikeid is stored and
        // nothing more happens.
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).doAfterLogin();
        } else if (activity instanceof MainActivity) {
            ((MainActivity) activity).doAfterLogin();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
