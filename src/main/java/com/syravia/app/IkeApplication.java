/*
 * Sets up process-wide services once when the app starts: NoHttp for requests, the default image
 * loader, and the WeChat and QQ handles kept in AppData for later screens.
 */
package com.syravia.app;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.yanzhenjie.nohttp.NoHttp;

public class IkeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        //网络请求
        NoHttp.initialize(this);

        //图片加载
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        //微信
        AppData.wx_api = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, true);
        // WeChat answers reach WXEntryActivity through handleIntent on this same registered
        // handle.
        AppData.wx_api.registerApp(AppConfig.WX_APP_ID);

        //QQ
        AppData.mTencent = Tencent.createInstance(AppConfig.QQ_APP_ID, this);
    }
}
