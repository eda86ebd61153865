/*
 * Drives a Weibo sign-in in two steps. SsoHandler.authorize obtains an access token, and with a
 * valid token getUserInfo asks UsersAPI.show for the profile and parses it with Gson. Every
 * outcome is reported through one WeiBoListener, and onWeiBoLogin always arrives before either
 * info callback. The host activity must forward its onActivityResult here, because that is the
 * only place authorizeCallBack is called. The Weibo key and redirect URL are read from Constant in
 * the constructor, so they must be set before an instance is made.
 */
package com.valnofen.usermodule.business.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valnofen.usermodule.business.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.goyourfly.ln.Ln;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;

/**
 * 微博登录：SSO授权，再获取用户信息
 */
public class WeiBoLogin {
    /** 授权范围 */
    public static final String SCOPE = "all";

    private Activity mActivity;
    private SsoHandler mSsoHandler;

    public interface WeiBoListener {

        /**
         * 授权成功
         */
        void onWeiBoLogin(String token, String uid);

        /**
         * 授权失败
         */
        void onWeiBoLoginError(String error);

        /**
         * 授权取消
         */
        void onWeiBoLoginCancel();

        /**
         * 获取用户信息成功
         */
        void onWeiBoGetInfo(NetWeiBoResult result);

        /**
         * 获取用户信息失败
         */
        void onWeiBoGetInfoError(String error);
    }

    public WeiBoLogin(Activity activity) {
        mActivity = activity;
        AuthInfo authInfo = new AuthInfo(activity, Constant.WEI_BO_APP_KEY, Constant.WEI_BO_APP_URL, SCOPE);
        mSsoHandler = new SsoHandler(activity, authInfo);
    }

    public void login(final WeiBoListener listener) {
        Ln.d("微博登录");
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                // parseAccessToken may return null or an expired token. Either case is reported as
                // a login error, and no profile is fetched.
                Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
                if (accessToken == null || !accessToken.isSessionValid()) {
                    Ln.e("微博授权失败，token无效");
                    listener.onWeiBoLoginError("微博授权失败");
                    return;
                }
                // The listener receives the token and uid before the profile request starts, so
                // they arrive even when that request later fails.
                listener.onWeiBoLogin(accessToken.getToken(), accessToken.getUid());
                getUserInfo(accessToken, listener);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Ln.e(e);
                listener.onWeiBoLoginError(e.getMessage());
            }

            @Override
            public void onCancel() {
                Ln.d("取消微博授权");
                listener.onWeiBoLoginCancel();
            }
        });
    }

    /**
     * 获取微博用户信息
     */
    private void getUserInfo(Oauth2AccessToken accessToken, final WeiBoListener listener) {
        long uid;
        try {
            // Catching RuntimeException covers both a null uid (NullPointerException) and
            // non-numeric text (NumberFormatException). Surrounding spaces are trimmed first, so "
            // 12345 " parses to 12345.
            uid = Long.parseLong(accessToken.getUid().trim());
        } catch (RuntimeException e) {
            Ln.e("微博uid无效:" + accessToken.getUid());
            listener.onWeiBoGetInfoError("微博uid无效:" + accessToken.getUid());
            return;
        }
        UsersAPI usersAPI = new UsersAPI(mActivity, Constant.WEI_BO_APP_KEY, accessToken);
        usersAPI.show(uid, new RequestListener() {
            @Override
            public void onComplete(String response) {
                Ln.d("获取微博用户信息：" + response);
                // An empty body is rejected here because Gson returns null for empty input instead
                // of throwing.
                if (response == null || response.trim().isEmpty()) {
                    listener.onWeiBoGetInfoError("用户信息为空");
                    return;
                }
                NetWeiBoResult result;
                try {
                    // JsonSyntaxException from malformed text is a JsonParseException subclass, so
                    // it is caught here.
                    result = new Gson().fromJson(response, NetWeiBoResult.class);
                } catch (JsonParseException e) {
                    Ln.e(e);
                    listener.onWeiBoGetInfoError(e.getMessage());
                    return;
                }
                if (result == null) {
                    listener.onWeiBoGetInfoError("用户信息为空");
                    return;
                }
                listener.onWeiBoGetInfo(result);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Ln.e(e);
                listener.onWeiBoGetInfoError(e.getMessage());
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
