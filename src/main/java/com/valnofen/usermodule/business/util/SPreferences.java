/*
 * Thin static wrapper over one private SharedPreferences file named user_module. Every method
 * reopens the file through the given Context, so any Context of the app reaches the same data.
 * Writes use commit(), which saves synchronously and blocks the calling thread until it finishes;
 * its success flag is dropped.
 */
package com.valnofen.usermodule.business.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 模块的本地存储,所有数据保存在同一个SharedPreferences文件中
 */
public class SPreferences {
    private static final String NAME = "user_module";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }

    /**
     * Returns defValue when the key is absent. Reading a key that was stored with another type
     * throws ClassCastException.
     */
    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }

    public static void remove(Context context, String key) {
        get(context).edit().remove(key).commit();
    }
}
