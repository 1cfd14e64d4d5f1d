/*
 * Logs the user in and then opens MainActivity on the redirect URL passed in as "redirect_url".
 * The username/password path POSTs through addServerRequest. A response whose status is not
 * "error" stores its "ikeid" in AppData, writes it as a cookie for the site's host so web content
 * shares the session, and starts MainActivity. The WeChat and QQ buttons hand off to those SDKs.
 * onResume and onActivityResult pick up what comes back. The last typed username is kept in
 * private SharedPreferences and refilled on create.
 */
package com.syravia.printing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;

import com.syravia.app.AppData;
import com.syravia.third.qqlistener.LoginUiListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    EditText userName;
    EditText password;
    Button loginBtn;

    String redirectUrl;

    private ZLoadingDialog loadingDialog;

    private final String SAVE_IKE_USER_INFO = "ike_user_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userName = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);

        loginBtn = (Button) findViewById(R.id.login_commit);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginCommit();
            }
        });

        userName.setText(getUserName());

        Intent intent = getIntent();
        // May be null when the caller passes none; it is forwarded unchanged to RegisterActivity
        // and MainActivity.
        redirectUrl = intent.getStringExtra("redirect_url");
    }

    public void loginCommit(){
        String name = userName.getText().toString();
        String pwd = password.getText().toString();

        // Saved before the request is sent, so the name is remembered even if the login fails.
        saveUserName(name);

        String url = "https://m.printshop.example/api2/user/auth/login";
        Request<JSONObject> mRequest = NoHttp.createJsonObjectRequest(url, RequestMethod.POST);
        mRequest.add("username", name);
        mRequest.add("password", pwd);
        mRequest.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        mRequest.setPriority(Priority.HIGH);
        addServerRequest(0, mRequest, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int i) {

            }

            @Override
            public void onSucceed(int i, Response<JSONObject> response) {
                // Only a 200 response is parsed; any other code reaching onSucceed shows nothing.
                if(response.responseCode() == 200) {
                    JSONObject jsonObject = response.get();
                    try {
                        // getString throws if "status" or "ikeid" is absent; the catch below only
                        // logs it, so the user sees no message in that case.
                        String status = jsonObject.getString("status");
                        if(!"error".equals(status)){
                            //获取ikeid
                            AppData.loginIKEUserID = jsonObject.getString("ikeid");
                            AppData.loginType = 1;
                            doAfterLogin();
                        }
                        else {
                            showAlertMsg(jsonObject.getString("msg"));
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int i, Response<JSONObject> response) {
                showAlertMsg("登录失败");
            }

            @Override
            public void onFinish(int i) {

            }
        });
    }

    public void forgotPassword(View view){
        
    }

    public void goToRegister(View view){
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("redirect_url", redirectUrl);
        startActivity(intent);
    }

    private void showLoading(){
        int color = getResources().getColor(R.color.colorIKE);
        loadingDialog = new ZLoadingDialog(this);
        loadingDialog.setLoadingBuilder(Z_TYPE.ROTATE_CIRCLE)
                .setLoadingColor(color)
                .setHintText("正在登录中...")
                .setHintTextSize(16)
                .setHintTextColor(color)
                .show();
    }

    private void hideLoading(){
        if(loadingDialog != null)
            loadingDialog.dismiss();
    }

    public void thirdLogin(View view){
        // The dialog is shown before dispatch; only the QQ error and cancel callbacks and the
        // missing-WeChat branch hide it here.
        showLoading();

        switch (view.getId()){
            case R.id.third_wx:
                wxLogin();
                break;
            case R.id.third_qq:
                qqLogin();
                break;
            default:
                break;
        }
    }

    LoginUiListener uiListener;

    public void qqLogin(){
        // Kept in a field because onActivityResult must pass the same listener to the Tencent SDK
        // to receive the QQ login result.
        uiListener = new LoginUiListener(LoginActivity.this) {
            @Override
            public void onError(UiError uiError) {
                hideLoading();
                super.onError(uiError);
            }

            @Override
            public void onCancel() {
                hideLoading();
                super.onCancel();
            }
        };

        AppData.mTencent.login(this, "get_simple_userinfo", uiListener);
    }

    public void wxLogin(){
        if(AppData.wx_api.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "ike_printing_android";
            AppData.wx_api.sendReq(req);
        }
        else {
            hideLoading();
            showAlertMsg("您还未安装微信客户端");
        }
    }

    public String getUserName(){
        SharedPreferences info = getSharedPreferences(SAVE_IKE_USER_INFO, Context.MODE_PRIVATE);
        return info.getString("username", "");
    }

    public void saveUserName(String userName){
        SharedPreferences info = getSharedPreferences(SAVE_IKE_USER_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = info.edit();
        edit.putString("username", userName);

        // commit writes synchronously, so the name is on disk before the network request starts.
        edit.commit();
    }

    public void doAfterLogin(){
        syncCookie();

        goToMain();
    }

    private void syncCookie(){
        // The cookie carries only the ikeid value taken from AppData, so the web pages and the app
        // share the login.
        String cookie = "ikeid=" + AppData.loginIKEUserID;

        CookieSyncManager synCookieManager = CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("https://m.printshop.example", cookie);
        // Before Lollipop the cookie is persisted through CookieSyncManager, which is why
        // createInstance is called first; later versions use CookieManager.flush instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            synCookieManager.sync();
        else
            cookieManager.flush();
    }

    private void goToMain(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("loadUrl", redirectUrl);
        // If a MainActivity already exists in the task, the activities above it, this one
        // included, are cleared so it comes back to the front with the new URL.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any code that stores an id in AppData.loginIKEUserID before this screen resumes causes
        // it to move straight on, which also covers a third-party login finishing in another
        // activity.
        if(!"".equals(AppData.loginIKEUserID)){
            doAfterLogin();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving before qqLogin has created the listener are not forwarded to the SDK.
        if(uiListener != null)
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
    }
}
