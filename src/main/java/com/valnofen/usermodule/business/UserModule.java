/*
 * Provides one entry point for account operations against a remote account server: sending verify
 * codes, registering, native and QQ or Weibo login, fetching and updating the profile, changing or
 * resetting the password, updating the avatar and checking whether a name is taken. Each request
 * method builds a query string, then appends a sign that BusinessUtil computes over the URL built
 * so far. It sends the request with an AsyncHttpClient, parses the JSON body with Gson and reports
 * the result through an OnPostListener or OnLoginListener. Successful calls save the user,
 * password hash, token, expiry, login mode and OAuth id through SPUserManager and send broadcast
 * intents that name the change. init must run on the singleton before any request, because
 * storage, broadcasts and the main-thread Handler all depend on the context it saves. Calls that
 * need a token go through getToken, which logs in again by the stored login mode when the token
 * has a minute or less left.
 */
package com.valnofen.usermodule.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.dao.User;
import com.valnofen.usermodule.business.net.obj.NetGetUserInfo;
import com.valnofen.usermodule.business.net.obj.NetGetVerifyCode;
import com.valnofen.usermodule.business.net.obj.NetIsNicknameExist;
import com.valnofen.usermodule.business.net.obj.NetIsUsernameExist;
import com.valnofen.usermodule.business.net.obj.NetLogin;
import com.valnofen.usermodule.business.net.obj.NetLoginOAuth;
import com.valnofen.usermodule.business.net.obj.NetRegisterResult;
import com.valnofen.usermodule.business.net.obj.NetResetPassword;
import com.valnofen.usermodule.business.net.obj.NetUpdateAvatar;
import com.valnofen.usermodule.business.net.obj.NetUpdatePassword;
import com.valnofen.usermodule.business.net.obj.NetUpdateUserInfo;
import com.valnofen.usermodule.business.net.obj.NetUserObject;
import com.valnofen.usermodule.business.util.BusinessUtil;
import com.valnofen.usermodule.business.util.Constant;
import com.valnofen.usermodule.business.weibo.NetWeiBoResult;
import com.valnofen.usermodule.business.weibo.WeiBoLogin;
import com.google.gson.Gson;
import com.goyourfly.ln.Ln;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;

/**
 * 该模块的主类
 */
public class UserModule {
    //单例
    private static UserModule mUserModule;
    //系统上下文对象
    private Context mContext;
    //该类提供的一些设置
    private UserSettings mUserSettings = new UserSettings();

    //主线程Handler,用于把回调切回主线程
    private Handler mHandler;

    /**
     * 初始化该模块
     */
    public void init(Context context) {
        //保存系统上下文对象
        mContext = context;
        // The Handler is bound to the main looper of the given context, so runnables that
        // getToken's refresh path posts to it run on the UI thread. init must therefore run before
        // any call that may refresh a token, and before any call that reads storage or sends a
        // broadcast through mContext.
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * 获得该类单例
     */
    public static UserModule getInstance() {
        // The instance is created on the first call and kept in a static field, so every caller
        // shares the same context, handler and settings. A newly created instance has no context
        // until init is called on it.
        if (mUserModule == null) {
            mUserModule = new UserModule();
        }
        return mUserModule;
    }

    /**
     * Stores the QQ and Weibo app credentials and the Weibo redirect URL in static fields of
     * Constant, so they apply to the whole process rather than to one UserModule. Because the
     * method is static, it can run before getInstance or init.
     */
    public static void initKeys(String qqAppId, String qqAppKey, String weiBoAppKey, String weiBoSecretKey, String weiBoRedirectUrl) {
        Constant.QQ_APP_ID = qqAppId;
        Constant.QQ_APP_KEY = qqAppKey;
        Constant.WEI_BO_APP_KEY = weiBoAppKey;
        Constant.WEI_BO_APP_SECRET = weiBoSecretKey;
        Constant.WEI_BO_APP_URL = weiBoRedirectUrl;
    }

    /****************************************************************/
    /*************** 用户注册登录 **********************************/
    /**
     * 此操作成功后,服务器会自动下发手机短信，手机短信只用于校验
     * url: http://serviceaddress?action=&phone=&sign=
     * phone: @QueryParam String — 请求的手机号码
     * action: @QueryParam String — 接口名称(固定值=sendVerifyCode)
     * sign: @QueryParam String — 顶级调用参数
     */
    public void getPhoneVerifyCode(String phoneNumber, final OnPostListener<NetGetVerifyCode> onPostListener) {
        StringBuffer buffer = new StringBuffer(Constant.URL_SEND_VERIFY_CODE);
        buffer.append("?action=").append("sendVerifyCode");
        buffer.append("&phone=").append(phoneNumber);
        // The sign is computed from the URL as built so far, action and phone included. It is
        // therefore appended last, and any parameter added after this call would not be part of
        // what was signed.
        String signParameter = BusinessUtil.createSignParameter(buffer.toString(), "sendVerifyCode");
        buffer.append("&sign=").append(signParameter);
        Ln.d("getPhoneVerifyCode url:" + buffer.toString());
        // Each request gets its own client. The response callbacks below run after this method has
        // already returned, so results reach the caller only through onPostListener.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.get(buffer.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8 before Gson parses it. The checked
                    // UnsupportedEncodingException is caught below and turned into a listener
                    // failure carrying its message.
                    String response = new String(responseBody, "UTF-8");
                    NetGetVerifyCode netGetVerifyCode = new Gson().fromJson(response, NetGetVerifyCode.class);
                    // Gson returns null for an empty body, and that case is reported as
                    // FAIL_NET_NULL instead of going on to read the result.
                    if (netGetVerifyCode == null) {
                        onPostListener.onFailure("FAIL_NET_NULL");
                        return;
                    }
                    // getResult().isResult() is the server's own success flag. A response that
                    // arrives as an HTTP success but has false here still goes to onFailure, with
                    // the server's reason text as the error string.
                    if (netGetVerifyCode.getResult().isResult()) {
                        if (onPostListener != null) {
                            onPostListener.onSuccess(netGetVerifyCode);
                        }
                    } else {
                        if (onPostListener != null) {
                            onPostListener.onFailure(netGetVerifyCode.getResult().getReason());
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    Ln.e(e);
                    if (onPostListener != null) {
                        onPostListener.onFailure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Transport problems, such as no connection or a non-2xx status, arrive here. Only
                // the error message reaches the listener, after it has been logged.
                Ln.e(error);
                if (onPostListener != null) {
                    onPostListener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * 此操作成功后,服务器会自动下发电子邮件,内有验证码
     * url: http://serviceaddress?mail=&action=&sign=
     * mail: @QueryParam String — 请求的Email地址
     * action: @QueryParam String — 接口名称(固定值=sendVerifyCode)
     * sign: @QueryParam String — 顶级调用参数
     */
    public void getEmailVerifyCode(String eMail,final OnPostListener<NetGetVerifyCode> onPostListener) {
        StringBuffer buffer = new StringBuffer(Constant.URL_SEND_VERIFY_CODE);
        // The address is Uri-encoded so characters such as @ and + keep their meaning inside the
        // query. Here mail comes before action, and the sign that follows covers both in that
        // order.
        buffer.append("?mail=").append(Uri.encode(eMail));
        buffer.append("&action=").append("sendVerifyCode");
        String signParameter = BusinessUtil.createSignParameter(buffer.toString(), "sendVerifyCode");
        buffer.append("&sign=").append(signParameter);
        Ln.d("getEmailVerifyCode url:" + buffer.toString());
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.get(buffer.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    NetGetVerifyCode netGetVerifyCode = new Gson().fromJson(response, NetGetVerifyCode.class);
                    // This decides the outcome the same way as the phone variant: onSuccess
                    // receives the parsed object, and onFailure receives the server's reason.
                    if (netGetVerifyCode.getResult().isResult()) {
                        if (onPostListener != null) {
                            onPostListener.onSuccess(netGetVerifyCode);
                        }
                    } else {
                        if (onPostListener != null) {
                            onPostListener.onFailure(netGetVerifyCode.getResult().getReason());
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    Ln.e(e);
                    if (onPostListener != null) {
                        onPostListener.onFailure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The error is logged before the listener is told, so the failure appears in Ln
                // output even when no listener was passed.
                Ln.e(error);
                if (onPostListener != null) {
                    onPostListener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * 该方法可以注册邮箱账号也可以注册手机账号
     * url: http://serviceaddress?action=&user=&password=&verifyCode=&identifier=&sign=
     * user: @QueryParam String — User JsonObject
     * password: @QueryParam String — MD5后的密码
     * verifyCode: @QueryParam String — 校验码
     * identifier: @QueryParam String — 系统返回的校验码(手机号码或者邮箱)
     * action: @QueryParam String — 接口名称(固定值=UserRegister2)
     * sign: @QueryParam String — 顶级调用参数
     * @param verifyCode 验证码
     * @param identifier 请求getVerifyCode后，系统返回的校验码(可能是手机号码或者邮箱)
     */
    public void register(String username, String password, String verifyCode, String identifier, final OnPostListener<Boolean> listener) {
        // One Gson instance serves both for building the request and for parsing the response,
        // which the callback captures as a final local.
        final Gson gson = new Gson();
        final NetUserObject netUserObject = new NetUserObject();
        netUserObject.setUsername(username);
        // regfrom is fixed to user_module, the same value loginByOAuth sets, so every account
        // created through this class carries the same origin tag.
        netUserObject.setRegfrom("user_module");
        // The password is hashed once here. The same hash is sent to the server and later saved
        // locally, and autoLogin and native token refresh resend that saved hash.
        final String md5Password = BusinessUtil.createMD5Str(password);
        StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
        try {
            url.append("?action=").append("UserRegister2");
            // The user object travels as JSON inside a query parameter, so it is URL-encoded as
            // UTF-8. The identifier returned by the verify-code step is encoded with Uri.encode.
            url.append("&user=").append(URLEncoder.encode(gson.toJson(netUserObject), "UTF-8"));
            url.append("&password=").append(md5Password);
            url.append("&verifyCode=").append(verifyCode);
            url.append("&identifier=").append(Uri.encode(identifier));
            // The sign is computed after action, user, password, verifyCode and identifier have
            // been appended, so it covers all of them.
            String signParameter = BusinessUtil.createSignParameter(url.toString(), "UserRegister2");
            url.append("&sign=").append(signParameter);
        } catch (UnsupportedEncodingException e) {
            Ln.e(e);
            listener.onFailure("FAIL_NET_UNSUPPORTED_ENCODING_EXCEPTION");
        }

        Ln.d("register:" + username);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.get(url.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    NetRegisterResult netRegisterResult = gson.fromJson(response, NetRegisterResult.class);
                    if (netRegisterResult.getResult().isResult()) {
                        // On success the locally built object, which holds only username and
                        // regfrom, is converted and stored. Nothing the server returns is used for
                        // the stored user.
                        User user = UserAdapter.getDbUserObject(netUserObject);
                        SPUserManager spUserManager = new SPUserManager(mContext);
                        spUserManager.setUser(user);
                        // The login mode is set to native and the password hash is saved, but no
                        // token is written here. isLogin, which also needs a token, therefore gets
                        // nothing new from registration alone.
                        spUserManager.setLoginMode(Constant.NATIVE_LOGIN_MODE);
                        spUserManager.setPassword(md5Password);
                        if (listener != null) {
                            // The listener is told before the register broadcast goes out.
                            listener.onSuccess(true);
                        }

                        sendBroadcast(new Intent("com.valnofen.usermodule.register"));
                    } else {
                        if (listener != null) {
                            listener.onFailure(netRegisterResult.getResult().getReason());
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    Ln.e(e);
                    if (listener != null) {
                        listener.onFailure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the error message is passed on; the status code and body are dropped.
                if (listener != null) {
                    listener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * 用本地保存的用户名和密码重新登录(本地登录模式)
     */
    public void autoLogin(final OnPostListener<Boolean> listener) {
        // The stored username and the stored password are read. The password is already an MD5
        // hash, so it goes to loginNoMD5 unchanged rather than through login, which would hash it
        // a second time.
        String username = getUser().getUsername();
        String password = new SPUserManager(mContext).getPassword();
        // If either value is missing, no earlier native login or registration saved it. That case
        // is reported as FAIL_NET_NEVER_LOGIN without any request being sent.
        if (username == null || password == null) {
            if (listener != null) {
                listener.onFailure("FAIL_NET_NEVER_LOGIN");
            }
            return;
        }
        loginNoMD5(null, username, password, new OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The autoLogin broadcast is sent before the caller's listener runs. autoLogin
                // does not fetch the profile again the way login does.
                Intent intent = new Intent("com.valnofen.usermodule.autoLogin");
                sendBroadcast(intent);
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String err) {
                if (listener != null) {
                    listener.onFailure(err);
                }
            }
        });
    }

    /**
     * 该方法可以用手机号码登录也可以用邮箱登录
     * url: http://serviceaddress?action=&username=&password=&sign=
     * username: @QueryParam String — 手机号码或者邮箱
     * password: @QueryParam String — MD5后的密码
     * action: @QueryParam String — 接口名称(固定值=UserLogin)
     * sign: @QueryParam String — 顶级调用参数
     */
    public void login(final String username, String password, final OnPostListener<Boolean> listener) {
        // The plain password is hashed once. loginNoMD5 sends this hash as it is, and the same
        // hash is stored below for later re-logins.
        final String md5Password = BusinessUtil.createMD5Str(password);
        loginNoMD5(null, username, md5Password, new OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // This runs only after loginNoMD5 has stored the token, expiry and native mode.
                // Username and hash are saved here so that autoLogin and getToken's native refresh
                // can reuse them.
                SPUserManager spUserManager = new SPUserManager(mContext);
                spUserManager.setUsername(username);
                spUserManager.setPassword(md5Password);
                // Login is reported as successful only after getUserInfo has fetched and stored
                // the profile. If the profile fetch fails, the whole login ends in onFailure even
                // though the token is already saved.
                getUserInfo(username, new OnPostListener<User>() {
                    @Override
                    public void onSuccess(User result) {
                        // The listener runs before the login broadcast. By this point getUserInfo
                        // has already stored the user, so broadcast receivers can read it.
                        listener.onSuccess(true);
                        Intent intent = new Intent("com.valnofen.usermodule.login");
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onFailure(String err) {
                        listener.onFailure(err);
                    }
                });
            }

            @Override
            public void onFailure(String err) {
                if (listener != null) {
                    listener.onFailure(err);
                }
            }
        });
    }

    /**
     * Sends a login whose password is already hashed; login, autoLogin, getToken and getTokenSync
     * all use it. A null client means a new AsyncHttpClient is made. getTokenSync passes a
     * SyncHttpClient instead, so the call returns only after the response has been handled and the
     * new token stored.
     */
    private void loginNoMD5(AsyncHttpClient asyncHttpClient, String username, String password, final OnPostListener<Boolean> listener) {
        final Gson gson = new Gson();
        StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
        url.append("?action=").append("UserLogin");
        // The username is Uri-encoded because it may be an e-mail address. The password hash is
        // appended as it is.
        url.append("&username=").append(Uri.encode(username));
        url.append("&password=").append(password);
        String signParameter = BusinessUtil.createSignParameter(url.toString(), "UserLogin");
        url.append("&sign=").append(signParameter);
        Ln.d("loginNoMD5:" + username);
        if (asyncHttpClient == null) {
            asyncHttpClient = new AsyncHttpClient();
        }
        asyncHttpClient.get(mContext, url.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Ln.d("LoginSuccess");
                    NetLogin netLogin = gson.fromJson(response, NetLogin.class);
                    if (netLogin.getResult().isResult()) {
                        SPUserManager spUserManager = new SPUserManager(mContext);
                        // Token, expiry and native mode are saved before the listener runs.
                        // Callbacks such as getToken's refresh can therefore read the new token
                        // from storage straight away.
                        spUserManager.setToken(netLogin.getToken());
                        //返回过来的是秒,转化为毫秒
                        spUserManager.setExpire(netLogin.getExpire() * 1000L);
                        spUserManager.setLoginMode(Constant.NATIVE_LOGIN_MODE);
                        if (listener != null) {
                            listener.onSuccess(true);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(netLogin.getResult().getReason());
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    listener.onFailure("FAIL_NET_UNSUPPORTED_ENCODING_EXCEPTION");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the error message is logged and passed on; the status code is not examined.
                Ln.e("LoginFail:" + error.getMessage());
                if (listener != null) {
                    listener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * 从服务器获取当前登录用户的信息，信息有变化时发送广播。该方法只会在登录上之后才执行有效
     */
    public void getMineUserInfo(final OnPostListener<User> listener) {
        // isLogin needs both a stored username and a stored token. Without them no request is
        // sent, and FAIL_NET_NEVER_LOGIN is reported.
        if (!isLogin()) {
            if (listener != null) {
                listener.onFailure("FAIL_NET_NEVER_LOGIN");
            }
            return;
        }
        // The old user must be read before getUserInfo runs, because getUserInfo overwrites the
        // stored user before it calls back. Reading it afterwards would compare the new user with
        // itself.
        final User oldUser = new SPUserManager(mContext).getUser();
        getUserInfo(oldUser.getUsername(), new OnPostListener<User>() {
            @Override
            public void onSuccess(User user) {
                if (listener != null) {
                    listener.onSuccess(user);
                }
                // Change detection relies on User.equals. Only a different result triggers the
                // user_info_update broadcast, and that broadcast is sent after the listener has
                // been called.
                if (oldUser != null && !oldUser.equals(user)) {
                    sendBroadcast(new Intent("com.valnofen.usermodule.user_info_update"));
                }
            }

            @Override
            public void onFailure(String err) {
                if (listener != null) {
                    listener.onFailure(err);
                }
            }
        });
    }

    /**
     * 该方法会从服务器获取，时间较长
     */
    public void getUserInfo(String username, final OnPostListener<User> listener) {
        // Any username can be looked up, yet every successful lookup replaces the stored user with
        // the one fetched. Looking up someone else therefore replaces the local profile.
        final Gson gson = new Gson();
        StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
        url.append("?action=").append("GetUserInfo");
        url.append("&username=").append(Uri.encode(username));
        String signParameter = BusinessUtil.createSignParameter(url.toString(), "GetUserInfo");
        url.append("&sign=").append(signParameter);
        Ln.d("getUserInfo:" + url.toString());
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The request is sent as a POST, but every parameter is in the query string and no body is
        // attached.
        asyncHttpClient.post(url.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // new String(responseBody) uses the platform default charset, which is UTF-8 on
                // Android, rather than naming the charset the way the verify-code methods do.
                NetGetUserInfo getUserInfo = gson.fromJson(new String(responseBody), NetGetUserInfo.class);
                if (getUserInfo.getResult().isResult()) {
                    // The server's user object is converted by UserAdapter and stored before the
                    // listener is called.
                    User user = UserAdapter.getDbUserObject(getUserInfo.getUser());
                    SPUserManager spUserManager = new SPUserManager(mContext);
                    spUserManager.setUser(user);
                    if (listener != null) {
                        listener.onSuccess(user);
                    }
                } else {
                    Ln.e("getUserInfo:" + getUserInfo.getResult().getReason());
                    if (listener != null) {
                        listener.onFailure(getUserInfo.getResult().getReason());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Ln.e(error);
                if (listener != null) {
                    listener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * 更新用户信息
     * @param user 用户信息实体对象
     */
    public void updateUserInfo(final User user, final OnPostListener<Boolean> listener) {
        Ln.d("updateUserInfo");
        // The token comes first. The actual update runs in the private overload only once getToken
        // hands a token over, which may follow a re-login.
        getToken(new OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String loginPlatform) {
                Ln.d("onReceiveToken");
                updateUserInfo(user, token, listener);
            }

            @Override
            public void onError(String error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Performs the update with a token already in hand. The user is sent as URL-encoded JSON; on
     * success the same User object that was passed in is stored locally and a user_info_update
     * broadcast follows.
     */
    private void updateUserInfo(final User user, String token, final OnPostListener<Boolean> listener) {
        final NetUserObject netUserObject = UserAdapter.getNetUserObject(user);
        final Gson gson = new Gson();
        StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
        try {
            url.append("?action=").append("UpdateUserInfo");
            url.append("&token=").append(token);
            url.append("&user=").append(URLEncoder.encode(gson.toJson(netUserObject), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Ln.e(e);
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
        // The sign is computed outside the try block, over action, token and user as they were
        // appended.
        String signParameter = BusinessUtil.createSignParameter(url.toString(), "UpdateUserInfo");
        url.append("&sign=").append(signParameter);
        Ln.d("updateUserInfo:" + gson.toJson(netUserObject));
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(url.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                NetUpdateUserInfo updateUserInfo = gson.fromJson(new String(responseBody), NetUpdateUserInfo.class);
                if (updateUserInfo.getResult().isResult()) {
                    SPUserManager spUserManager = new SPUserManager(mContext);
                    // The local copy is replaced with the caller's object, not with anything the
                    // server returns. Local and server data therefore match only if the server
                    // took every field as sent.
                    spUserManager.setUser(user);
                    listener.onSuccess(true);
                    Intent intent = new Intent("com.valnofen.usermodule.user_info_update");
                    sendBroadcast(intent);
                } else {
                    Ln.e("updateUserInfo:" + updateUserInfo.getResult().getReason());
                    listener.onFailure(updateUserInfo.getResult().getReason());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Ln.e(error);
                listener.onFailure(error.getMessage());
            }
        });
    }

    /**
     * Every broadcast goes through mContext, so init must have run. The intent carries only its
     * action string and no extras.
     */
    private void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    /**
     * 登录QQ
     */
    public QQLogin loginQQ(Activity activity, final OnLoginListener<Boolean> listener) {
        // The QQLogin object is handed back to the caller, and the outcome arrives later through
        // the callbacks below.
        QQLogin qqLogin = new QQLogin(activity);
        qqLogin.loginQQ(new QQLogin.QQLoginListener() {
            // Nothing happens on authorization success itself. The flow continues when QQ user
            // info arrives in onGetUserInfoSuccess, which performs the server login.
            @Override
            public void onLoginSuccess() {

            }

            @Override
            public void onLoginFail(String err) {
                listener.onFailure(err);
            }

            @Override
            public void onLoginCancel() {
                // A cancel during authorization maps to onCancel. A cancel during the user-info
                // step, in onGetUserInfoCancel, is reported instead as onFailure with the text
                // cancel.
                listener.onCancel();
            }

            @Override
            public void onGetUserInfoSuccess(String authId, NetUserObject netUserObject) {
                SPUserManager spUserManager = new SPUserManager(mContext);
                // The OAuth id is saved before the server login, so it stays stored even if
                // loginByOAuth then fails. getToken later reads it to log in again.
                spUserManager.setOauthId(authId);
                //nickname超过9个字符时截断
                if (netUserObject.getNickname() != null && netUserObject.getNickname().length() > 9) {
                    // Example: a 12-character nickname is cut to its first 9 characters by
                    // substring(0, 9); nicknames of 9 characters or fewer are kept whole.
                    netUserObject.setNickname(netUserObject.getNickname().substring(0, 9));
                }
                // Passing null makes loginByOAuth create a fresh AsyncHttpClient, and the caller's
                // listener receives the server login result directly.
                loginByOAuth(null, netUserObject, Constant.QQ_LOGIN_MODE, authId, listener);
            }

            @Override
            public void onGetUserInfoFail(String err) {
                listener.onFailure(err);
            }

            @Override
            public void onGetUserInfoCancel() {
                listener.onFailure("cancel");
            }
        });
        return qqLogin;
    }

    /**
     * 登录微博
     */
    public WeiBoLogin loginWeiBo(Activity activity, final OnLoginListener<Boolean> listener) {
        // As with loginQQ, the login object is returned to the caller and results arrive through
        // the WeiBoListener below.
        WeiBoLogin weiBoLogin = new WeiBoLogin(activity);
        weiBoLogin.login(new WeiBoLogin.WeiBoListener() {
            @Override
            public void onWeiBoLogin(String token, String uid) {
                // This is only logged. The server login waits for onWeiBoGetInfo, which brings the
                // profile.
                Ln.d("onWeiBoLogin:,token:" + token + ",uid:" + uid);
            }

            @Override
            public void onWeiBoLoginError(String error) {
                Ln.d("onWeiBoLoginError:" + error);
                listener.onFailure(error);
            }

            @Override
            public void onWeiBoLoginCancel() {
                Ln.d("onWeiBoLoginCancel");
                listener.onCancel();
            }

            @Override
            public void onWeiBoGetInfo(NetWeiBoResult result) {
                Ln.d("onWeiBoGetInfo:" + new Gson().toJson(result));
                NetUserObject netUserObject = new NetUserObject();
                //nickname超过9个字符时截断
                if (result.getName() != null && result.getName().length() > 9) {
                    // The Weibo name is shortened in place on the result object, using the same
                    // 9-character limit as QQ nicknames.
                    result.setName(result.getName().substring(0, 9));
                }
                netUserObject.setNickname(result.getName());
                netUserObject.setAvatarUrl(result.getProfile_image_url());
                // Only nickname and avatar are copied from the Weibo profile. The id is turned
                // into a String by concatenation and becomes the oauthUserId.
                loginByOAuth(null, netUserObject, Constant.WEI_BO_LOGIN_MODE, result.getId() + "", listener);
            }

            @Override
            public void onWeiBoGetInfoError(String error) {
                Ln.d("onWeiBoGetInfoError:" + error);
                listener.onFailure(error);
            }
        });
        return weiBoLogin;
    }

    /**
     * 扩展登陆
     * url: http://serviceaddress?action=&oauthPlatform=&oauthUserId=&user=&sign=
     * user: @QueryParam String — User JsonObject
     * oauthPlatform: @QueryParam String — 授权平台
     * oauthUserId: @QueryParam String — 授权ID
     * action: @QueryParam String — 接口名称(固定值=UserRegisterByOAuth)
     * sign: @QueryParam String — 顶级调用参数
     * @param oauthPlatform 授权平台(登录方式)
     */
    private void loginByOAuth(AsyncHttpClient asyncHttpClient, final NetUserObject netUserObject, final String oauthPlatform, final String oauthUserId, final OnLoginListener<Boolean> listener) {
        // regfrom is set on the caller's object itself. When getToken refreshes, it passes an
        // object rebuilt from the stored user, which gets the same tag here.
        netUserObject.setRegfrom("user_module");
        final Gson gson = new Gson();
        StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
        try {
            url.append("?action=").append("UserRegisterByOAuth");
            // Platform and OAuth id are appended unencoded; only the user JSON is URL-encoded.
            url.append("&oauthPlatform=").append(oauthPlatform);
            url.append("&oauthUserId=").append(oauthUserId);
            url.append("&user=").append(URLEncoder.encode(gson.toJson(netUserObject), "UTF-8"));
            // The sign covers action, platform, OAuth id and user, in the order they were
            // appended.
            String signParameter = BusinessUtil.createSignParameter(url.toString(), "UserRegisterByOAuth");
            url.append("&sign=").append(signParameter);
            Ln.d("loginByOAuth:" + url.toString());
        } catch (UnsupportedEncodingException e) {
            Ln.e(e);
            listener.onFailure(e.getMessage());
        }
        // getTokenSync passes a SyncHttpClient here, which makes the whole call blocking; every
        // other caller passes null.
        if (asyncHttpClient == null) {
            asyncHttpClient = new AsyncHttpClient();
        }
        asyncHttpClient.post(url.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                NetLoginOAuth netLoginOAuth = null;
                try {
                    netLoginOAuth = gson.fromJson(new String(responseBody, "UTF-8"), NetLoginOAuth.class);
                } catch (UnsupportedEncodingException e) {
                    Ln.e(e);
                    if (listener != null) {
                        listener.onFailure(e.getMessage());
                    }
                    return;
                }
                if (netLoginOAuth.getResult().isResult()) {
                    // The stored user comes from the server's response, unlike register, which
                    // stores the object it built locally.
                    User user = UserAdapter.getDbUserObject(netLoginOAuth.getUser());
                    SPUserManager spUserManager = new SPUserManager(mContext);
                    spUserManager.setUser(user);
                    // The platform constant passed in becomes the stored login mode. getToken
                    // reads that mode later to decide to refresh through loginByOAuth with the
                    // same platform.
                    spUserManager.setLoginMode(oauthPlatform);
                    spUserManager.setToken(netLoginOAuth.getToken());
                    //返回过来的是秒,转化为毫秒
                    spUserManager.setExpire(netLoginOAuth.getExpire() * 1000L);
                    // The OAuth id is written again here, so a refresh keeps exactly the id it was
                    // called with.
                    spUserManager.setOauthId(oauthUserId);
                    Ln.d("loginByOAuth token received");
                    if (listener != null) {
                        listener.onSuccess(true);
                    }
                    // This login broadcast is also sent when getToken refreshes an OAuth token,
                    // not only after an interactive login.
                    Intent intent = new Intent("com.valnofen.usermodule.login");
                    sendBroadcast(intent);
                } else {
                    if (listener != null) {
                        listener.onFailure(netLoginOAuth.getResult().getReason());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Ln.e(error);
                if (listener != null) {
                    listener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * Resets a forgotten password using a verify code and identifier instead of a token, so no
     * login is needed. The new password is hashed before it is sent. The stored password hash is
     * left unchanged by this method.
     */
    public void resetPassword(String username, String password, String verifyCode, String identifier, final OnPostListener<Boolean> listener) {
        //密码以MD5形式发送
        String md5Password = BusinessUtil.createMD5Str(password);
        final Gson gson = new Gson();
        StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
        url.append("?action=").append("UpdateUserPassword2");
        url.append("&username=").append(Uri.encode(username));
        url.append("&password=").append(md5Password);
        url.append("&verifyCode=").append(verifyCode);
        url.append("&identifier=").append(Uri.encode(identifier));
        String signParameter = BusinessUtil.createSignParameter(url.toString(), "UpdateUserPassword2");
        url.append("&sign=").append(signParameter);
        Ln.d("resetPassword:" + username);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(url.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                NetResetPassword findPassword = null;
                try {
                    findPassword = gson.fromJson(new String(responseBody, "UTF-8"), NetResetPassword.class);
                } catch (UnsupportedEncodingException e) {
                    Ln.e(e);
                    if (listener != null) {
                        listener.onFailure(e.getMessage());
                    }
                    return;
                }
                // On success the listener runs before the reset_password broadcast is sent.
                if (findPassword.getResult().isResult()) {
                    if (listener != null) {
                        listener.onSuccess(true);
                    }
                    sendBroadcast(new Intent("com.valnofen.usermodule.reset_password"));
                } else {
                    if (listener != null) {
                        listener.onFailure(findPassword.getResult().getReason());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Ln.e(error);
                listener.onFailure(error.getMessage());
            }
        });
    }

    /**
     * 修改密码
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    public void updatePassword(final String oldPassword, final String newPassword, final OnPostListener<Boolean> listener) {
        // As with updateUserInfo, the change waits until getToken supplies a valid token.
        getToken(new OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String loginPlatform) {
                updatePassword(oldPassword, newPassword, token, listener);
            }

            @Override
            public void onError(String error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * 修改密码
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    private void updatePassword(final String oldPassword, final String newPassword, String token, final OnPostListener<Boolean> listener) {
        // Both passwords are hashed the same way, so the old one is compared on the server as a
        // hash, exactly as login sends it.
        final String md5PasswordOld = BusinessUtil.createMD5Str(oldPassword);
        final String md5PasswordNew = BusinessUtil.createMD5Str(newPassword);
        final Gson gson = new Gson();
        StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
        url.append("?action=").append("UpdateUserPassword");
        url.append("&token=").append(token);
        url.append("&oldpassword=").append(md5PasswordOld);
        url.append("&password=").append(md5PasswordNew);
        String signParameter = BusinessUtil.createSignParameter(url.toString(), "UpdateUserPassword");
        url.append("&sign=").append(signParameter);
        Ln.d("updatePassword");
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(url.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                NetUpdatePassword updatePassword = gson.fromJson(new String(responseBody), NetUpdatePassword.class);
                if (updatePassword.getResult().isResult()) {
                    // After the listener has been told, the new hash replaces the stored one, so
                    // autoLogin and native token refresh use the new password from then on.
                    listener.onSuccess(true);
                    SPUserManager spUserManager = new SPUserManager(mContext);
                    spUserManager.setPassword(md5PasswordNew);
                    Intent intent = new Intent("com.valnofen.usermodule.update_password");
                    sendBroadcast(intent);
                } else {
                    if (listener != null) {
                        listener.onFailure(updatePassword.getResult().getReason());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Ln.e(error);
                if (listener != null) {
                    listener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * 获得Token,快过期时会按登录方式重新登录后再返回
     */
    public void getToken(final OnReceiveTokenListener listener) {
        // Token and expiry are read from storage. A null token, or an expiry of zero or less,
        // counts as never logged in and goes straight to onError with FAIL_NET_NEVER_LOGIN.
        final SPUserManager spUserManager = new SPUserManager(mContext);
        final String token = spUserManager.getToken();
        long expire = spUserManager.getExpire();
        //如果Token不为空
        if (token != null && expire > 0) {
            final User user = spUserManager.getUser();
            final  String loginMode = spUserManager.getLoginMode();
            // reduce is the time left in milliseconds, because expire was stored in milliseconds.
            // Example: with expire 30,000 ms ahead, reduce is 30,000, which is at most 60,000, so
            // a re-login runs; with 120,000 ms ahead, the stored token is returned as it is. An
            // expiry already passed gives a negative reduce and also triggers a refresh.
            final long reduce = expire - System.currentTimeMillis();
            //如果Token一分钟内过期
            if (reduce <= 60 * 1000) {
                Ln.d("Token is out of time:" + expire + ",currentTime:" + System.currentTimeMillis() + ",reduce:" + reduce);
                // The stored login mode decides how to refresh. Native mode resends the stored
                // username and password hash, while QQ and Weibo modes call loginByOAuth with the
                // stored user and OAuth id.
                if (loginMode.equals(Constant.NATIVE_LOGIN_MODE)) {
                    Ln.d("Native login mode");
                    loginNoMD5(null, user.getUsername(), spUserManager.getPassword(), new OnPostListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            // The refreshed token is read back from storage, where loginNoMD5
                            // wrote it. The callback is posted to the main looper because this
                            // code runs inside the HTTP response handler.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onReceive(spUserManager.getToken(), loginMode);
                                }
                            });
                        }

                        @Override
                        public void onFailure(final String err) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(err);
                                }
                            });
                        }
                    });
                } else if (loginMode.equals(Constant.QQ_LOGIN_MODE)) {
                    Ln.d("qq login mode");
                    NetUserObject netUserObject = UserAdapter.getNetUserObject(user);
                    // The stored User is converted back into a NetUserObject, so the refresh sends
                    // the profile that was saved locally along with the saved OAuth id.
                    loginByOAuth(null, netUserObject, Constant.QQ_LOGIN_MODE, spUserManager.getOauthId(), new OnLoginListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onReceive(spUserManager.getToken(), loginMode);
                                }
                            });
                        }

                        @Override
                        public void onFailure(final String err) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(err);
                                }
                            });
                        }

                        // loginByOAuth never calls onCancel, so nothing is needed here.
                        @Override
                        public void onCancel() {

                        }
                    });
                } else if (loginMode.equals(Constant.WEI_BO_LOGIN_MODE)) {
                    Ln.d("wei bo login mode");
                    NetUserObject netUserObject = UserAdapter.getNetUserObject(user);
                    loginByOAuth(null, netUserObject, Constant.WEI_BO_LOGIN_MODE, spUserManager.getOauthId(), new OnLoginListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onReceive(spUserManager.getToken(), loginMode);
                                }
                            });
                        }

                        @Override
                        public void onFailure(final String err) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(err);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            } else {
                Ln.d("Token is not out of time:" + expire + ",currentTime:" + System.currentTimeMillis());
                // A token that is still valid is delivered synchronously on the caller's thread.
                // The refresh paths always deliver on the main thread instead.
                listener.onReceive(spUserManager.getToken(), loginMode);
            }
        } else {
            listener.onError("FAIL_NET_NEVER_LOGIN");
            Ln.d("Token is null");
        }
    }

    /**
     * 同步方法
     */
    public String getTokenSync() {
        // Uses the same expiry rule as getToken but returns the token directly. The refresh uses a
        // SyncHttpClient, so this method blocks on network I/O and is meant to be called off the
        // main thread.
        final SPUserManager spUserManager = new SPUserManager(mContext);
        final String token = spUserManager.getToken();
        long expire = spUserManager.getExpire();
        //如果Token不为空
        if (token != null && expire > 0) {
            final User user = spUserManager.getUser();
            final  String loginMode = spUserManager.getLoginMode();
            final long reduce = expire - System.currentTimeMillis();
            //如果Token一分钟内过期
            if (reduce <= 60 * 1000) {
                Ln.d("Token is out of time:" + expire + ",currentTime:" + System.currentTimeMillis() + ",reduce:" + reduce);
                if (loginMode.equals(Constant.NATIVE_LOGIN_MODE)) {
                    Ln.d("Native login mode");
                    // A null listener is passed because the result is read back from storage
                    // afterwards rather than through a callback.
                    loginNoMD5(new SyncHttpClient(), user.getUsername(), spUserManager.getPassword(), null);
                    //需要重新读取
                    Ln.d("token refreshed");
                } else if (loginMode.equals(Constant.QQ_LOGIN_MODE)) {
                    Ln.d("qq login mode");
                    NetUserObject netUserObject = UserAdapter.getNetUserObject(user);
                    loginByOAuth(new SyncHttpClient(), netUserObject, Constant.QQ_LOGIN_MODE, spUserManager.getOauthId(), null);
                } else if (loginMode.equals(Constant.WEI_BO_LOGIN_MODE)) {
                    Ln.d("wei bo login mode");
                    NetUserObject netUserObject = UserAdapter.getNetUserObject(user);
                    loginByOAuth(new SyncHttpClient(), netUserObject, Constant.WEI_BO_LOGIN_MODE, spUserManager.getOauthId(), null);
                }
            }
            // Storage is read again here, so after a successful refresh this returns the new
            // token. If the refresh failed, nothing was written and the previously stored token is
            // returned.
            return spUserManager.getToken();
        } else {
            Ln.d("Token is null");
            return null;
        }
    }

    /**
     * 获取本地登录方式
     * （一共有三种登录方式:NATIVE_LOGIN_MODE,QQ_LOGIN_MODE,WEI_BO_LOGIN_MODE）
     */
    public String getLoginMode() {
        // Returns the mode stored by the last successful login or registration: native from
        // loginNoMD5 and register, or the platform constant from loginByOAuth.
        SPUserManager spUserManager = new SPUserManager(mContext);
        return spUserManager.getLoginMode();
    }

    /**
     * 判断用户名存不存在
     * 用户名有可能是用户输入邮箱地址、也有可能是用户传入手机号
     */
    public void isUsernameExist(String username, final OnPostListener<Boolean> onPostListener) {
        final Gson gson = new Gson();
        StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
        try {
            url.append("?action=").append("UserNameExist");
            // The username is encoded with URLEncoder because an e-mail username can contain
            // characters such as @ or +.
            url.append("&username=").append(URLEncoder.encode(username, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String signParameter = BusinessUtil.createSignParameter(url.toString(), "UserNameExist");
        url.append("&sign=").append(signParameter);
        Ln.d("isUsernameExist:" + url.toString());
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(url.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                NetIsUsernameExist isUsernameExist = gson.fromJson(new String(responseBody), NetIsUsernameExist.class);
                // isResult only says that the check itself succeeded; the answer comes from
                // isExist. onSuccess(false) therefore means the username is not taken.
                if (isUsernameExist.getResult().isResult()) {
                    if (onPostListener != null) {
                        onPostListener.onSuccess(isUsernameExist.isExist());
                    }
                } else {
                    if (onPostListener != null) {
                        onPostListener.onFailure(isUsernameExist.getResult().getReason());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Ln.e(error);
                if (onPostListener != null) {
                    onPostListener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * 判断昵称存不存在
     */
    public void isNicknameExist(String nickname, final OnPostListener<Boolean> onPostListener) {
        final Gson gson = new Gson();
        StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
        try {
            url.append("?action=").append("NickNameExist");
            url.append("&nickname=").append(URLEncoder.encode(nickname, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String signParameter = BusinessUtil.createSignParameter(url.toString(), "NickNameExist");
        url.append("&sign=").append(signParameter);
        Ln.d("isNicknameExist:" + url.toString());
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(url.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                NetIsNicknameExist netIsNicknameExist = gson.fromJson(new String(responseBody), NetIsNicknameExist.class);
                // As for usernames, isResult reports whether the check ran, and isExist carries
                // the answer that is passed to onSuccess.
                if (netIsNicknameExist.getResult().isResult()) {
                    if (onPostListener != null) {
                        onPostListener.onSuccess(netIsNicknameExist.isExist());
                    }
                } else {
                    if (onPostListener != null) {
                        onPostListener.onFailure(netIsNicknameExist.getResult().getReason());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Ln.e(error);
                if (onPostListener != null) {
                    onPostListener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * 根据文件绝对路径上传头像文件
     */
    public void uploadAvatarImage(String filePath, FileUploader.FileUploadListener listener) {
        // FileUploader carries out the upload and reports to the listener given here. The account
        // record is not touched; updateAvatarUrl changes it in a separate step.
        FileUploader fileUploader = new FileUploader(listener, Constant.URL_UPLOAD_FILE, filePath);
        fileUploader.upload();
    }

    /**
     * 上传头像URL地址，在上传图片之后调用
     */
    public void updateAvatarUrl(final String avatarUrl, final OnPostListener<Boolean> postListener) {
        getToken(new OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String loginPlatform) {
                // The whole request is built inside the token callback, so it always uses a token
                // that getToken may have just refreshed.
                final Gson gson = new Gson();
                StringBuffer url = new StringBuffer(Constant.URL_ACCOUNT);
                url.append("?action=").append("UpdateUserAvatar");
                url.append("&token=").append(token);
                // The avatar URL is appended as given, without encoding, and is covered by the
                // sign computed next.
                url.append("&avatarUrl=").append(avatarUrl);
                String signParameter = BusinessUtil.createSignParameter(url.toString(), "UpdateUserAvatar");
                url.append("&sign=").append(signParameter);
                Ln.d("updateAvatarUrl:" + avatarUrl);
                AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                asyncHttpClient.post(url.toString(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        NetUpdateAvatar avatar = gson.fromJson(new String(responseBody), NetUpdateAvatar.class);
                        if (avatar.getResult().isResult()) {
                            SPUserManager spUserManager = new SPUserManager(mContext);
                            // Only the avatar field is updated locally, and no broadcast is sent,
                            // unlike updateUserInfo.
                            spUserManager.setAvatarUrl(avatarUrl);
                            if (postListener != null) {
                                postListener.onSuccess(true);
                            }
                        } else {
                            if (postListener != null) {
                                postListener.onFailure(avatar.getResult().getReason());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (postListener != null) {
                            postListener.onFailure(error.getMessage());
                        }
                        Ln.e(error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (postListener != null) {
                    postListener.onFailure(error);
                }
            }
        });
    }

    /**
     * 判断是否登陆
     */
    public boolean isLogin() {
        SPUserManager spUserManager = new SPUserManager(mContext);
        // Username and token must both be non-null and non-empty. Expiry is not checked, so an
        // expired token still counts as logged in until getToken refreshes it.
        if (spUserManager.getUsername() != null && !spUserManager.getUsername().isEmpty() && spUserManager.getToken() != null && !spUserManager.getToken().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 退出登录，清除与登录相关数据
     */
    public void logout() {
        SPUserManager spUserManager = new SPUserManager(mContext);
        // The stored login data is cleared through SPUserManager.removeAll before the logout
        // broadcast, so receivers already see the cleared state.
        spUserManager.removeAll();
        Intent intent = new Intent("com.valnofen.usermodule.logout");
        sendBroadcast(intent);
    }

    /**
     * 获取本地用户信息
     */
    public User getUser() {
        // A new SPUserManager is made on each call, so the user is read from storage every time
        // rather than cached in this class.
        return new SPUserManager(mContext).getUser();
    }

    /**
     * 用户设置选项,具体操作见UserSettings内部说明
     */
    public UserSettings userSettings() {
        // The same UserSettings object is returned every time, so chained setter calls change the
        // settings held by this instance.
        return mUserSettings;
    }

    /**
     * 该类提供的一些设置
     */
    public static class UserSettings {
        /**
         * 登录平台
         */
        public static enum LOGIN_PLATFORM {
            /**
             * loginPlatformSwitch starts as ALL.
             */
            QQ, WEI_BO, ALL, NONE
        }

        /**
         * 登录方式
         */
        public static enum LOGIN_WAYS {
            /**
             * loginWaySwitch starts as ALL.
             */
            PHONE, EMAIL, ALL
        }

        /**
         * Defaults are no confirmation on back, backOnLogin true, and ALL for both the platform
         * switch and the way switch.
         */
        private boolean confirmOnBack = false;
        private boolean backOnLogin = true;
        private LOGIN_PLATFORM loginPlatformSwitch = LOGIN_PLATFORM.ALL;
        private LOGIN_WAYS loginWaySwitch = LOGIN_WAYS.ALL;

        public boolean isConformOnBack() {
            return confirmOnBack;
        }

        /**
         * 返回键是否需要确认，默认为false
         */
        public UserSettings confirmOnBack(boolean confirmOnBack) {
            // Each setter returns this so calls can be chained, for example
            // userSettings().confirmOnBack(true).backOnLogin(false).
            this.confirmOnBack = confirmOnBack;
            return this;
        }

        public boolean isBackOnLogin() {
            return backOnLogin;
        }

        /**
         * 点击取消或者返回键后，是否仍然停留在登陆页面，默认为true
         */
        public UserSettings backOnLogin(boolean backOnLogin) {
            this.backOnLogin = backOnLogin;
            return this;
        }

        public LOGIN_PLATFORM getLoginPlatformSwitch() {
            return loginPlatformSwitch;
        }

        /**
         * 默认为ALL
         */
        public UserSettings loginPlatformSwitch(LOGIN_PLATFORM loginPlatformSwitch) {
            this.loginPlatformSwitch = loginPlatformSwitch;
            return this;
        }

        public LOGIN_WAYS getLoginWaySwitch() {
            return loginWaySwitch;
        }

        /**
         * 默认为ALL
         */
        public UserSettings loginWaySwitch(LOGIN_WAYS loginWaySwitch) {
            this.loginWaySwitch = loginWaySwitch;
            return this;
        }

        /**
         * 设置业务服务器地址
         */
        public UserSettings setUrlAccount(String url) {
            // Writes the static Constant field that every account request reads as it builds its
            // URL. Later calls use the new address process-wide, while requests already sent keep
            // the old one.
            Constant.URL_ACCOUNT = url;
            return this;
        }

        /**
         * 设置验证码服务器地址
         */
        public UserSettings setVerifyCode(String url) {
            // getPhoneVerifyCode and getEmailVerifyCode read this value as their base URL.
            Constant.URL_SEND_VERIFY_CODE = url;
            return this;
        }

        /**
         * 设置上传服务器地址
         */
        public UserSettings setUploadFile(String url) {
            // uploadAvatarImage reads this value when it creates its FileUploader.
            Constant.URL_UPLOAD_FILE = url;
            return this;
        }

        /**
         * 设置接收短信的号码
         */
        public  UserSettings setSMSNumber(String smsNumber) {
            // The value is only stored in a static field of Constant here; nothing in this class
            // reads it.
            Constant.RECEIVER_SMS_NUMBER = smsNumber;
            return this;
        }
    }

    /**
     * Callback for receive Token.
     */
    public interface OnReceiveTokenListener {
        /**
         * Receive Token success.
         * @param token the parameter of the Token messages
         * @param loginPlatform the parameter of the login platform
         */
        public void onReceive(String token, String loginPlatform);

        /**
         * Receive Token failure. such as network error, login timeout and so on
         * @param error the parameter of the failure reason
         */
        public void onError(String error);
    }

    /**
     * Used for QQ and Weibo login, where onCancel reports that the user cancelled the third-party
     * authorization. loginByOAuth itself only ever calls onSuccess and onFailure.
     */
    public interface OnLoginListener<T> {
        public void onSuccess(T result);
        public void onFailure(String err);
        public void onCancel();
    }

    /**
     * Callback for every other request. onFailure receives the server's reason, a transport error
     * message, or a fixed code such as FAIL_NET_NEVER_LOGIN.
     */
    public interface OnPostListener<T> {
        public void onSuccess(T result);
        public void onFailure(String err);
    }
}
