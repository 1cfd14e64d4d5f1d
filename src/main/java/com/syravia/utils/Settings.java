/*
 * Stores boolean app switches in a preferences file named ike_settings. Values are read with a
 * default given by the caller and written synchronously.
 */
package com.syravia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App switches kept in SharedPreferences.
 */
public class Settings {

    private static final String PREFS_NAME = "ike_settings";

    private SharedPreferences preferences;

    public Settings(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void set(String key, boolean value) {
        //同步写入，调用后即可结束进程
        preferences.edit().putBoolean(key, value).commit();
    }
}
