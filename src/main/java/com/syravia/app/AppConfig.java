package com.syravia.app;

/**
 * Fixed settings of the app. The app ids are placeholders to be replaced with the real ones.
 */
public class AppConfig {

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    //图片存储地址，style为图片样式（如 sq、s、m）
    public static String getImageUrl(String path, String style) {
        return "https://storage-cdn.photoprint.example/" + path + "!" + style;
    }
}
