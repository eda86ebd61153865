// Stand-in for the Sina Weibo Android SDK: single sign-on through the Weibo app. Not the real SDK.
//
// authorize() starts, for result REQUEST_SSO_AUTH, an Intent with action ACTION_SSO_AUTHORIZE and
// the String extras "app_key", "redirect_uri" and "scope". If no app handles it the listener gets
// onWeiboException. The host activity hands the answer to authorizeCallBack(); other request
// codes are ignored. The returned Intent:
//   result RESULT_CANCELED  -> listener.onCancel()
//   extra "error" (String)  -> listener.onWeiboException(new WeiboException(error))
//   else listener.onComplete(Bundle) with the Strings "uid", "access_token", "expires_in"
//        (seconds; the extras may also be numbers) taken from the Intent, plus
//   optional "user_info" (String): the account's profile JSON as Weibo's users API gives it,
//        e.g. {"id":1404376560,"name":"..","profile_image_url":"http://.."}; it travels in the
//        Bundle and the Oauth2AccessToken, and UsersAPI.show(uid) answers it.
// Callbacks are delivered synchronously on the calling thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    /** Action of the Weibo app's authorization screen. */
    public static final String ACTION_SSO_AUTHORIZE = "com.sina.weibo.action.SSO_AUTHORIZE";
    /** Request code of the single sign-on. */
    public static final int REQUEST_SSO_AUTH = 3201;

    public static final String EXTRA_APP_KEY = "app_key";
    public static final String EXTRA_REDIRECT_URI = "redirect_uri";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_ERROR = "error";

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        Intent intent = new Intent(ACTION_SSO_AUTHORIZE)
                .putExtra(EXTRA_APP_KEY, mAuthInfo.getAppKey())
                .putExtra(EXTRA_REDIRECT_URI, mAuthInfo.getRedirectUrl())
                .putExtra(EXTRA_SCOPE, mAuthInfo.getScope());
        mListener = listener;
        try {
            mActivity.startActivityForResult(intent, REQUEST_SSO_AUTH);
        } catch (ActivityNotFoundException e) {
            mListener = null;
            if (listener != null) {
                listener.onWeiboException(new WeiboException("未安装微博客户端"));
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SSO_AUTH || mListener == null) {
            return;
        }
        WeiboAuthListener listener = mListener;
        mListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null) {
            listener.onWeiboException(new WeiboException("授权结果为空"));
            return;
        }
        if (extras.containsKey(EXTRA_ERROR)) {
            listener.onWeiboException(new WeiboException(String.valueOf(extras.get(EXTRA_ERROR))));
            return;
        }
        Bundle values = new Bundle();
        copyAsString(extras, values, Oauth2AccessToken.KEY_UID);
        copyAsString(extras, values, Oauth2AccessToken.KEY_ACCESS_TOKEN);
        copyAsString(extras, values, Oauth2AccessToken.KEY_EXPIRES_IN);
        copyAsString(extras, values, Oauth2AccessToken.KEY_USER_INFO);
        listener.onComplete(values);
    }

    @SuppressWarnings("deprecation")
    private static void copyAsString(Bundle from, Bundle to, String key) {
        Object value = from.get(key);
        if (value != null) {
            to.putString(key, String.valueOf(value));
        }
    }
}
