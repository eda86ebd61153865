/*
 * Stateless validators and helpers: regex checks for phone, email, password and code, plus a
 * nickname filter, a connectivity test and an error-code lookup. isUsernameCorrect reads the
 * configured login way from UserModule on every call, so it follows changes to that setting.
 */
package com.valnofen.usermodule.ui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.UserModule.UserSettings.LOGIN_WAYS;

import java.util.regex.Pattern;

/**
 * Input checks and small helpers shared by the screens. Every is* check returns false for null.
 */
public class UiUtil {
    /**大陆手机号：1[3-9]开头的11位数字**/
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * The local part uses letters, digits and ._%+-, followed by one or more dot-separated domain
     * labels, ending in a top level of at least two letters only.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /**6-16位字母、数字或下划线**/
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9_]{6,16}$");
    /**
     * Exactly six digits, and leading zeros count: 012345 passes and 12345 fails.
     */
    private static final Pattern VERIFY_CODE = Pattern.compile("^\\d{6}$");
    /**昵称中不允许的字符：字母、数字、汉字、下划线以外的一切**/
    private static final Pattern NICKNAME_ILLEGAL = Pattern.compile("[^A-Za-z0-9_\u4e00-\u9fa5]");

    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * 用户名是否合法，取决于设置的登录方式：PHONE 只认手机号，EMAIL 只认邮箱，ALL 两者皆可。
     */
    public static boolean isUsernameCorrect(String username) {
        LOGIN_WAYS way = UserModule.getInstance().userSettings().getLoginWaySwitch();
        if (way == LOGIN_WAYS.PHONE) {
            return isPhoneNumber(username);
        } else if (way == LOGIN_WAYS.EMAIL) {
            return isEmail(username);
        }
        // Any other way, including a null setting, falls through to accepting either form.
        return isPhoneNumber(username) || isEmail(username);
    }

    public static boolean isPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public static boolean isVerifyCode(String code) {
        return code != null && VERIFY_CODE.matcher(code).matches();
    }

    /**
     * 过滤昵称，只保留字母、数字、汉字和下划线。
     */
    public static String stringFilter(String str) {
        // Deletes each illegal character instead of replacing it, so "a b!c" becomes "abc". A null
        // argument throws NullPointerException.
        return NICKNAME_ILLEGAL.matcher(str).replaceAll("");
    }

    /**
     * 当前是否有可用的网络连接
     */
    public static boolean isConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return info != null && info.isConnected();
    }

    /**
     * Looks the code up in UiConstant.ERROR_REASON; an unknown code comes back unchanged.
     */
    public static String getErrorReason(String reason) {
        // The first matching pair wins. A null reason matches nothing and comes back as null.
        for (String[] pair : UiConstant.ERROR_REASON) {
            if (pair[0].equals(reason)) {
                return pair[1];
            }
        }
        return reason;
    }
}
