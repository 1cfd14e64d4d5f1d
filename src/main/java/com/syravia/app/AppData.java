package com.syravia.app;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

/**
 * State shared by every screen while the process lives.
 */
public class AppData {

    //登录用户的ikeid，未登录时为空串
    public static String loginIKEUserID = "";

    //登录方式，1为账号密码登录
    public static int loginType = 0;

    //本次启动是否已检查过更新
    public static boolean hasCheckVersion = false;

    public static IWXAPI wx_api;

    public static Tencent mTencent;
}
