/*
 * Receives the WeChat SDK's callbacks through handleIntent, both on first creation and on each new
 * intent, and sorts the answers into login and share. A successful login answer starts a POST of
 * the code on the app's request queue, and the screen stays open until that request finishes.
 * Every other answer shows a toast and closes the screen at once. A successful exchange only
 * stores the ikeid in AppData.
 */
package com.syravia.printing.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syravia.app.AppData;
import com.syravia.printing.BaseActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONObject;

/**
 * WeChat hands its answers to login and share requests to this screen. A login's code is
 * exchanged at the server for an ikeid; the login screen then goes on as after any login when it
 * resumes.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent answers false when the SDK cannot use the intent; the screen then closes
        // instead of staying blank.
        if (!AppData.wx_api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent before handing it to the SDK.
        setIntent(intent);
        if (!AppData.wx_api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // The state must match this fixed string; an OK answer with any other state fails both
            // checks below, shows no toast and just finishes.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && "ike_printing_android".equals(auth.state)) {
                wxLogin(auth.code);
                // Returning skips the finish below; the request's onFinish closes the screen
                // instead.
                return;
            }
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                showToast("微信登录已取消");
            } else if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                showToast("微信登录失败：未获取到授权信息");
            }
        } else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Any answer that is not a login answer is treated as a share result.
            showToast("分享成功");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            showToast("分享取消");
        } else {
            showToast("分享失败:" + resp.errStr);
        }
        finish();
    }

    private void wxLogin(String code) {
        String url = "https://m.printshop.example/api2/user/auth/wx_login";
        Request<JSONObject> request = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        request.add("code", code);
        // Always goes to the network and is never answered from cache.
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        request.setPriority(Priority.HIGH);
        addServerRequest(0, request, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                JSONObject result = response.get();
                // A non-200 status or a body not parsed into a JSON object counts as failure.
                if (response.responseCode() != 200 || result == null) {
                    showToast("微信登录失败");
                } else if ("success".equals(result.optString("status")) && !"".equals(result.optString("ikeid"))) {
                    AppData.loginIKEUserID = result.optString("ikeid");
                } else {
                    showToast("微信登录失败：" + result.optString("msg"));
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {
                showToast("微信登录失败，请检查网络");
            }

            @Override
            public void onFinish(int what) {
                // Runs after success and after failure, so the screen closes either way.
                finish();
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
