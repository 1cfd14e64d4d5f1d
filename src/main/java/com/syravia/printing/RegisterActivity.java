/*
 * Registers a new account. On open it fetches a captcha token and then loads the captcha image for
 * that token. registerCommit checks the form locally and posts it together with the token. A
 * response carrying "ikeid" stores the id in AppData, copies it into the WebView cookie store and
 * opens MainActivity with the redirect URL this screen received. The token ties the typed answer
 * to the image shown, so changeVerify refreshes both together.
 */
package com.syravia.printing;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.syravia.app.AppData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    EditText username;
    EditText nickname;
    EditText password;
    EditText repassword;
    EditText captcha;

    /**
     * Set by getVerifyToken's response and null until that succeeds. registerCommit sends whatever
     * value it holds.
     */
    String captchaToken;
    ImageView captchaImg;

    Button registerBtn;

    /**
     * Read from the "redirect_url" extra. It may be null and is passed unchanged to MainActivity
     * as "loadUrl".
     */
    String redirectUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        username = (EditText) findViewById(R.id.register_username);
        nickname = (EditText) findViewById(R.id.register_nickname);
        password = (EditText) findViewById(R.id.register_password);
        repassword = (EditText) findViewById(R.id.register_repassword);
        captcha = (EditText) findViewById(R.id.register_captcha);
        captchaImg = (ImageView) findViewById(R.id.captcha_img);

        registerBtn = (Button) findViewById(R.id.register_commit);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerCommit();
            }
        });

        // The token request is asynchronous, so the captcha image appears only after its response
        // arrives.
        getVerifyToken();

        redirectUrl = getIntent().getStringExtra("redirect_url");
    }

    public void registerCommit() {
        String uName = username.getText().toString();
        String nName = nickname.getText().toString();
        String pwd = password.getText().toString();
        String rePwd = repassword.getText().toString();
        String captchaText = captcha.getText().toString();

        // The checks run in order and stop at the first failure, so one message shows at a time. A
        // valid email with an empty nickname shows only the nickname message.
        if (!checkIsEmail(uName)) {
            showAlertMsg("请输入正确的邮箱地址");
            return;
        }else if(nName.trim().equals("")) {
            showAlertMsg("昵称为空");
            return;
        }else if (pwd.trim().equals("")) {
            showAlertMsg("密码为空");
            return;
        }else if (!rePwd.equals(pwd)) {
            showAlertMsg("两次密码不一致");
            return;
        }else if(captchaText.trim().equals("")) {
            showAlertMsg("验证码为空");
            return;
        }

        String registerUrl = "https://m.printshop.example/api2/user/auth/register";
        Request<JSONObject> registerRequest = NoHttp.createJsonObjectRequest(registerUrl, RequestMethod.POST);
        //请求参数
        registerRequest.add("username", uName);
        registerRequest.add("nickname", nName);
        registerRequest.add("password", pwd);
        registerRequest.add("token", captchaToken);
        registerRequest.add("captcha", captchaText);

        //设置缓存模式
        registerRequest.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        registerRequest.setPriority(Priority.HIGH);

        addServerRequest(0, registerRequest, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                if(response.responseCode() == 200){
                    JSONObject result  = response.get();
                    try{
                        //register success
                        if(result.has("ikeid")){
                            // Shared login state. syncCookie reads it next.
                            AppData.loginIKEUserID = result.getString("ikeid");
                            Toast.makeText(RegisterActivity.this,"注册成功",Toast.LENGTH_SHORT).show();
                            doAfterLogin();
                        }else{
                            showAlertMsg(result.toString());
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    showAlertMsg("注册失败");
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {

                // onFailed covers network errors. Non-200 codes reach onSucceed and show the same
                // message there.
                showAlertMsg("注册失败");

            }

            @Override
            public void onFinish(int what) {

            }
        });
    }

    public void getVerifyToken(){
        String url = "https://m.printshop.example/api2/user/auth/captcha_token";

        // No method is given, so the library's default method is used.
        Request<JSONObject> captchaRequest = NoHttp.createJsonObjectRequest(url);
        captchaRequest.setPriority(Priority.HIGHEST);

        addServerRequest(0, captchaRequest, new OnResponseListener<JSONObject>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<JSONObject> response) {
                if(response.responseCode() == 200){
                    JSONObject result  = response.get();

                    try{

                        // The token is stored before getVerify, which builds the image URL from
                        // it.
                        captchaToken = result.getString("token");
                        getVerify();

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<JSONObject> response) {

            }

            @Override
            public void onFinish(int what) {

            }
        });
    }

    private void getVerify() {
        String verifyUrl = "https://m.printshop.example/api2/user/auth/captcha" + "?token=" + captchaToken;
        // Loads asynchronously into captchaImg. The token in the query links this image to the
        // token sent on submit.
        ImageLoader.getInstance().displayImage(verifyUrl, captchaImg);
    }

    //验证邮件
    public boolean checkIsEmail(String email) {
        if (email == null || "".equals(email))
            return false;
        Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Fetches a fresh token and then a new image for it.
     */
    public void changeVerify(View view){
        getVerifyToken();
    }

    public void doAfterLogin(){
        syncCookie();

        goToMain();
    }

    //同步cookie到webview
    public void syncCookie(){
        // The cookie holds "ikeid=" plus the stored id and is set for the mobile site host, so
        // WebView pages there carry the login.
        String loginCookie = "ikeid=" + AppData.loginIKEUserID;
        String ikeHost = "https://m.printshop.example";

        CookieSyncManager synCookieManager = CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(ikeHost, loginCookie);
        // Before Lollipop, cookies are persisted through CookieSyncManager.sync, which needs the
        // createInstance call above. From Lollipop on, CookieManager.flush does it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            synCookieManager.sync();
        }else {
            cookieManager.flush();//5.0及以上直接flush，之前使用CookieSyncManager
        }
    }

    public void goToMain(){
        //跳转到MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("loadUrl", redirectUrl);
        // CLEAR_TOP closes any activities above an existing MainActivity, so that instance
        // receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void backToLogin(View view) {
        finish();
    }

}
