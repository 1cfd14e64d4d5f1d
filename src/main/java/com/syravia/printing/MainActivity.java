/*
 * Hosts the app's web front end in one WebView and links it to native features. onCreate picks the
 * start address, then sets up the WebView, its chrome client, its view client and a JavaScript
 * bridge, loads the page and writes a version cookie. The start address is the default site
 * address, a "loadUrl" intent extra if isSiteUrl accepts it, or a subject page from the intent's
 * data URI. Later callbacks read the WebView's current URL to choose what to do: refresh editor or
 * list data on resume, finish a login, ask before leaving the editor on back, or return picked
 * images to the page. addCookie is the shared path that gives the site the version code and the
 * logged-in user id.
 */
package com.syravia.printing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syravia.app.AppData;
import com.syravia.third.qqlistener.LoginUiListener;
import com.syravia.tojs.AndroidToJs;
import com.syravia.utils.CheckUpdateVersion;
import com.syravia.utils.ConnectStateTool;
import com.syravia.web.IkeWebChromeClient;
import com.syravia.web.IkeWebViewClient;
import com.tencent.tauth.Tencent;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements IkeWebChromeClient.OpenFileChooserCallBack{

    /**
     * Request code for the gallery pick started by showChoose; onActivityResult switches on it.
     */
    private final static int REQUEST_CODE_PICK_IMAGE = 0;
    /**
     * On RESULT_OK for this code, onActivityResult loads the reply's "url" extra into the WebView.
     */
    public final static int REQUEST_CODE_EDIT_UPLOAD = 1;

    private final String LOG_TAG = MainActivity.class.getName();
    private WebView mWebView;//声明组件
    private ProgressBar progressBar;
    private LinearLayout errPageView;//error page
    private FrameLayout errReloadBtn;
    private WebSettings mWebSettings;
    /**
     * Pending file-chooser callback for the single-Uri path; onActivityResult answers it before
     * the array form.
     */
    private ValueCallback<Uri> mUploadMsg;
    /**
     * Pending file-chooser callback for the Uri-array path; on success it is answered only when
     * mUploadMsg is null.
     */
    public ValueCallback<Uri[]> mUploadMsgForAndroid5;
    /**
     * Handed to Tencent.onActivityResultData on a login page; nothing is forwarded while it is
     * null.
     */
    public LoginUiListener uiListener;//qqlogin listener

    public static final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    /**
     * Passed with the audio permission to requestPermission when a page asks to capture audio.
     */
    public static final int requestPermissionCode = 1;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        //check net status
        checkNet(this);
        checkTest();
        startBaiduMtj();

        //home address
        String home = "https://m.photoprint.example";

        // extra address
        String loadUrl = getIntent().getStringExtra("loadUrl");
        if(loadUrl != null){
            if(!(loadUrl.startsWith("https://") || loadUrl.startsWith("http://"))) {
                loadUrl = "https://m.photoprint.example" + loadUrl;
            }
            if(isSiteUrl(loadUrl)) {
                home = loadUrl;
            }
        }

        Uri data = getIntent().getData();

        if (data != null) {
            //qq g platform subject page
            String subject = data.getQueryParameter("subject");
            // The data URI is checked after the extra, so a subject_18 link overrides any loadUrl.
            // A missing psid puts the text "psid=null" into the address.
            if("subject_18".equals(subject)){
                String psid = data.getQueryParameter("psid");
                home = "https://m.photoprint.example" + "/subject/project/show?psid=" + psid;
            }
        }

        //网页加载进度条
        progressBar = (ProgressBar) findViewById(R.id.load_progress);

        //error page process
        errPageView = (LinearLayout)findViewById(R.id.err_page_view);
        errReloadBtn = (FrameLayout) findViewById(R.id.err_reload_btn);
        // The listener reads mWebView only when tapped, which is after it is assigned below. On
        // the album search or subject upload page it steps back instead of reloading.
        errReloadBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String currentUrl = mWebView.getUrl();
                        //列表页或编辑器的上传页面点击重载会导致加载失败
                        if(currentUrl.contains("/album/manage/search") || currentUrl.contains("/subject/project/upload")){
                            mWebView.goBack();
                        }else{
                            mWebView.reload();
                        }
                    }
                });

        //实例化组件
        mWebView = (WebView) findViewById(R.id.ike_view);

        //设置支持JavaScript脚本
        mWebSettings = mWebView.getSettings();

        // The mixed content setting exists only from Lollipop on, hence the version check.
        // Compatibility mode lets secure pages load some plain-http resources.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);//设置渲染的优先级
        mWebSettings.setUseWideViewPort(true);//将图片调整到适应webview的大小
        mWebSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        mWebSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片

        String userAgent = mWebSettings.getUserAgentString();
        // Requests and navigator.userAgent then carry this marker after the platform's own user
        // agent string.
        mWebSettings.setUserAgentString(userAgent + ";IkePrintingAndroid");

        //通过addJavascriptInterface()将Java对象映射到JS对象
        mWebView.addJavascriptInterface(new AndroidToJs(this),"androidApp");//第一个参数原生对象，第二个参数js调用android对象名

        //Webview设置支持alert弹出框
        mWebView.setWebChromeClient(new IkeWebChromeClient(this){

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.i(LOG_TAG,"Title: " + title);
                setTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                String progress = newProgress + "%";
                Log.i(LOG_TAG,"Load: " + progress);

                //调整进度条
                if (newProgress == 100) {
                    // The bar hides at 100 and shows again for any lower value, so each new
                    // navigation brings it back.
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("提示")
                        .setMessage(message)
                        .setCancelable(true)
                        .show();
                // The result is confirmed at once, so the page's alert() returns without waiting
                // for the dialog to close.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, so the JsResult always ends in exactly one of
                // confirm or cancel and the page's confirm() call does not stay pending.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                //在super之前处理
                Log.d(MainActivity.class.getName(), "permission request");
                // A request is granted only when its first resource is audio capture and
                // requestPermission returns true; then every requested resource is granted on the
                // UI thread. Any other request goes to the parent client.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && request.getResources()[0].equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                        requestPermission(PERMISSION_RECORD_AUDIO, requestPermissionCode)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                request.grant(request.getResources());
                            }
                        }
                    });

                }else{
                    super.onPermissionRequest(request);
                }
            }
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                Log.d(MainActivity.class.getName(), "permission request canceled");
            }
        });
        //监听WebViewClient事件
        IkeWebViewClient webViewClient = new IkeWebViewClient(this);
        webViewClient.errPageView = errPageView;
        mWebView.setWebViewClient(webViewClient);
        //加载URL站点
        mWebView.loadUrl(home);

        //set synchronize cookie for child-page
        try {

            // If the package lookup fails, getVersion throws and the catch lets onCreate go on
            // without the cookie. With versionCode 12 the cookie text is "version_code=12".
            int vCode = getVersion();
            String versionCookieValue = "version_code=" + vCode;
            addCookie(versionCookieValue);
        } catch (Exception e) {
            e.printStackTrace();
        }



        //get local auto update record
        if (!AppData.hasCheckVersion) {
            //check update
            String updateJsonUrl = "https://storage-cdn.photoprint.example/apps/PrintingUpdate.json";
            // The flag is set right after the check starts and is read through the class, so later
            // creations of this activity in the same process skip the update request.
            CheckUpdateVersion newVerObj = new CheckUpdateVersion(this, updateJsonUrl);
            newVerObj.checkVersionForUpdate();

            AppData.hasCheckVersion = true;
        }
    }

    public void checkNet(Context context){

        // This only warns: when offline it shows the settings tip, and onCreate still goes on to
        // load the page.
        boolean isConnected = ConnectStateTool.isNetworkConnected(context);
        if (!isConnected) {
            ConnectStateTool.showSetNetTips(context);
        }
    }

    private void checkTest(){
        // a home address outside the production domain means a test server
        if("https://m.photoprint.example".indexOf("photoprint") == -1){
            // The toast appears only when the fixed address lacks "photoprint".
            Toast.makeText(this, "当前测试网络为：" + "https://m.photoprint.example", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Applies the same prefixing and isSiteUrl rule as onCreate but loads into the existing
        // WebView. An off-site address is dropped and the current page stays.
        String loadUrl = intent.getStringExtra("loadUrl");
        if(loadUrl != null){
            if(!(loadUrl.startsWith("https://") || loadUrl.startsWith("http://"))) {
                loadUrl = "https://m.photoprint.example" + loadUrl;
            }
            if(isSiteUrl(loadUrl)) {
                mWebView.loadUrl(loadUrl);
            }
        }
        super.onNewIntent(intent);
    }

    //only pages of the home site are opened from an intent
    private boolean isSiteUrl(String url){
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String homeHost = Uri.parse("https://m.photoprint.example").getHost();
        if(scheme == null || host == null || homeHost == null){
            return false;
        }
        scheme = scheme.toLowerCase();
        host = host.toLowerCase();
        homeHost = homeHost.toLowerCase();
        if(!("https".equals(scheme) || "http".equals(scheme))){
            return false;
        }
        String siteDomain = homeHost.substring(homeHost.indexOf('.'));
        return host.equals(homeHost) || host.endsWith(siteDomain);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each check reads the WebView's current URL, so returning from another activity makes the
        // page reload its own data through its script functions.
        if(checkIsInEditor()){
            mWebView.evaluateJavascript("javascript:refreshAlbumData()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    //here for callback
                }
            });
        }

        if(checkIsInLogin()){
            //QQ授权返回的情况
            if(!"".equals(AppData.loginIKEUserID)) {
                // A non-empty user id on a login page means the login completed outside the page,
                // so the cookie is set and the page moves on.
                doAfterLogin();
            }
        }

        if(checkIsList()){
            mWebView.evaluateJavascript("javascript:refreshData()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    //here for callback
                }
            });
        }
    }

    //check is in editor
    private boolean checkIsInEditor(){
        // True when the URL contains any one of the four editor paths.
        boolean result = false;
        String currentUrl = mWebView.getUrl();
        if(currentUrl.indexOf("calendar/process/edit") != -1){
            result = true;
        } else if(currentUrl.indexOf("photobook/process/edit") != -1){
            result = true;
        } else if(currentUrl.indexOf("prints/process/edit") != -1){
            result = true;
        } else if(currentUrl.indexOf("subject/project/edit") != -1){
            result = true;
        }
        return result;
    }

    private boolean checkIsInLogin(){
        // True on the password or SMS login page.
        boolean result = false;
        String currentUrl = mWebView.getUrl();
        if(currentUrl.indexOf("user/auth/login") != -1){
            result = true;
        } else if(currentUrl.indexOf("user/auth/sms_login") != -1){
            result = true;
        }
        return result;
    }

    private boolean checkIsList(){
        boolean result = false;
        String currentUrl = mWebView.getUrl();
        if(currentUrl.contains("/subject/project/my_list")){
            result = true;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no history, or on the main index, back goes to the double-press exit and the method
        // returns false. Otherwise it returns true after going back. In an editor it first asks
        // for confirmation, then loads the home page instead of the previous page.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {// 回退键
            if(!mWebView.canGoBack() || checkIsMainIndex(mWebView.getUrl())){
                this.exitBy2Click();
            } else {
                if(checkIsInEditor()){
                    showConfirmMsg("确认要退出编辑器么？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mWebView.loadUrl("https://m.photoprint.example");
                        }
                    });
                } else {
                    mWebView.goBack(); // goBack()表示返回webView的上一页面
                }
                return true;
            }
        }
        return false;
    }

    private Boolean checkIsMainIndex(String url){
        Boolean isIndex = false;
        if (url.equals("https://m.photoprint.example") || url.contains("/store/index/index")) {
            isIndex = true;
        }
        return isIndex;
    }

    /**
     * 双击退出函数
     */
    private Boolean isExit = false;
    /**
     * The first press sets isExit and schedules a task that clears it after 2000 ms on the Timer's
     * thread. A second press inside that window opens the home screen and ends the process with
     * System.exit(0).
     */
    private void exitBy2Click() {

        Timer tExit = null;
        if(!isExit) {
            isExit = true;  // 准备退出
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;  // 取消退出
                }
            }, 2000);
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            System.exit(0);
        }
    }

    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Stores the callback and opens the gallery; the answer arrives in onActivityResult.
        mUploadMsg = uploadMsg;
        showChoose();
    }

    @Override
    public void openFileChooserCallBack(ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
        mUploadMsgForAndroid5 = uploadMsg;
        showChoose();
    }

    /**
     * 选择
     */
    private void showChoose() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Only images in external media storage are offered; the result comes back under
        // REQUEST_CODE_PICK_IMAGE.
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                // On success the single-Uri callback wins if both are set, and the array callback
                // gets an empty array when no Uri came back. On cancel, each callback that is set
                // receives null and is cleared.
                if(resultCode==RESULT_OK){
                    Uri uri = intent.getData();
                    if(mUploadMsg!=null){
                        mUploadMsg.onReceiveValue(uri);
                    }else if(mUploadMsgForAndroid5!=null){
                        if (uri != null) {
                            mUploadMsgForAndroid5.onReceiveValue(new Uri[]{uri});
                        } else {
                            mUploadMsgForAndroid5.onReceiveValue(new Uri[]{});
                        }
                    }
                }else{
                    if(mUploadMsg!=null){
                        mUploadMsg.onReceiveValue(null);
                        mUploadMsg = null;
                    }
                    if(mUploadMsgForAndroid5!=null){
                        mUploadMsgForAndroid5.onReceiveValue(null);
                        mUploadMsgForAndroid5 = null;
                    }
                }
                break;
            case REQUEST_CODE_EDIT_UPLOAD:
                if (resultCode==RESULT_OK) {
                    String editUrl = intent.getStringExtra("url");
                    mWebView.loadUrl(editUrl);
                }
                break;

            default:
                break;
        }

        //qq连接回调数据，必须要在此处写，无论是activity还是fragment内
        if(checkIsInLogin()){
            //QQ授权返回的情况
            if("".equals(AppData.loginIKEUserID)) {
                // Runs after the switch for every request code, but only on a login page while the
                // stored user id is empty, so the Tencent SDK can pass its login reply to
                // uiListener.
                if(uiListener != null) {
                    Tencent.onActivityResultData(requestCode, resultCode, intent, uiListener);
                }
            }
        }
    }

    public void doAfterLogin(){
        // The id cookie is written before redirectUrl loads the next page, so that page's request
        // already carries it.
        syncCookie();
        redirectUrl();
    }

    private void syncCookie(){
        //get the ike user id
        //ikeid
        String cookieValue = "ikeid=" + AppData.loginIKEUserID;
        this.addCookie(cookieValue);
    }

    //get redirect_url if from editor
    private void redirectUrl(){
        // A relative redirect_url such as "/photobook/process/edit" gets the home address
        // prefixed. A missing or off-site value falls back to the home page.
        Uri uri = Uri.parse(mWebView.getUrl());
        String redirectUrl = uri.getQueryParameter("redirect_url");
        //do default if no redirect page
        if(redirectUrl == null){
            redirectUrl = "https://m.photoprint.example";
        } else {
            if (!(redirectUrl.startsWith("https://") || redirectUrl.startsWith("http://"))) {
                redirectUrl = "https://m.photoprint.example" + redirectUrl;
            }
            if (!isSiteUrl(redirectUrl)) {
                redirectUrl = "https://m.photoprint.example";
            }
        }
        //auto relocate to redirect_url
        mWebView.loadUrl(redirectUrl);
    }

    @SuppressWarnings("deprecation")
    private void addCookie(String cookieValue){
        // Sets the cookie on the home address, then persists it with sync() before Lollipop or
        // with CookieManager.flush() from Lollipop on.
        CookieSyncManager synCookieManager = CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("https://m.photoprint.example", cookieValue);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            synCookieManager.sync();
        } else {
            cookieManager.flush();
        }

    }

    /**
     * Throws PackageManager.NameNotFoundException, declared as Exception, if the lookup fails;
     * onCreate catches it.
     */
    private int getVersion () throws Exception{
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
        return packInfo.versionCode;
    }
}
