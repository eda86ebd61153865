/*
 * Mutable static settings read at the time of use, so each value must be assigned before the code
 * that reads it runs. WeiBoLogin, for one, copies the Weibo key and URL in its constructor.
 */
package com.valnofen.usermodule.business.util;

/**
 * 模块常量：第三方平台的Key、服务器地址(可由UserModule设置)和登录方式
 */
public class Constant {
    //第三方平台Key,由UserModule.initKeys设置
    public static String QQ_APP_ID;
    public static String QQ_APP_KEY;
    public static String WEI_BO_APP_KEY;
    public static String WEI_BO_APP_SECRET;
    public static String WEI_BO_APP_URL;

    //服务器地址,由UserModule.userSettings()设置
    public static String URL_ACCOUNT = "http://localhost:8080/account";
    public static String URL_SEND_VERIFY_CODE = "http://localhost:8080/verifyCode";
    public static String URL_UPLOAD_FILE = "http://localhost:8080/upload";
    //发送验证码短信的号码
    public static String RECEIVER_SMS_NUMBER = "";

    //登录方式,第三方登录时也作为oauthPlatform发给服务器
    public static final String NATIVE_LOGIN_MODE = "native";
    public static final String QQ_LOGIN_MODE = "qq";
    public static final String WEI_BO_LOGIN_MODE = "weibo";
}
