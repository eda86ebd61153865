// Stand-in for Tencent's QQ SDK: QQ login through the QQ app. Not the real SDK.
//
// login() starts, for result REQUEST_LOGIN, an Intent with action ACTION_AUTHORIZE and the
// String extras "app_id" and "scope". If no app handles it the listener gets onError.
// The host activity hands the answer to onActivityResult(); other request codes are ignored.
// The returned Intent:
//   result RESULT_CANCELED      -> listener.onCancel()
//   extra "error" (String)      -> listener.onError(UiError(errorCode, error, error_detail)),
//                                  with optional extras "error_code" (int, default -1) and
//                                  "error_detail" (String)
//   else "openid", "access_token" (Strings) become the session, and onComplete gets
//        the JSONObject {"openid":..,"access_token":..,"ret":0};
//        both are required (missing -> onError)
//   optional "user_info" (String): the account's profile JSON, e.g.
//        {"ret":0,"nickname":"..","gender":"女","figureurl_qq_2":"http://.."},
//        which com.tencent.connect.UserInfo.getUserInfo() then answers.
// Callbacks are delivered synchronously on the calling thread.
package com.tencent.connect.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAuth {
    /** Action of the QQ app's authorization screen. */
    public static final String ACTION_AUTHORIZE = "com.tencent.qq.action.AUTHORIZE";
    /** Request code of the authorization. */
    public static final int REQUEST_LOGIN = 3101;

    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_OPENID = "openid";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_INFO = "user_info";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_DETAIL = "error_detail";

    /** Error codes of this stand-in. */
    public static final int ERROR_NO_QQ_APP = -6;
    public static final int ERROR_BAD_RESULT = -4;

    private final String mAppId;
    private final QQToken mToken;
    private IUiListener mLoginListener;

    private QQAuth(String appId, Context context) {
        mAppId = appId;
        mToken = new QQToken();
    }

    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth(appId, context);
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_AUTHORIZE)
                .putExtra(EXTRA_APP_ID, mAppId)
                .putExtra(EXTRA_SCOPE, scope);
        mLoginListener = listener;
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            mLoginListener = null;
            if (listener != null) {
                listener.onError(new UiError(ERROR_NO_QQ_APP, "未安装QQ", e.getMessage()));
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN || mLoginListener == null) {
            return;
        }
        IUiListener listener = mLoginListener;
        mLoginListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null) {
            listener.onError(new UiError(ERROR_BAD_RESULT, "授权结果为空", null));
            return;
        }
        if (extras.containsKey(EXTRA_ERROR)) {
            listener.onError(new UiError(extras.getInt(EXTRA_ERROR_CODE, -1),
                    String.valueOf(extras.get(EXTRA_ERROR)), extras.getString(EXTRA_ERROR_DETAIL)));
            return;
        }
        String openId = extras.getString(EXTRA_OPENID);
        String accessToken = extras.getString(EXTRA_ACCESS_TOKEN);
        if (openId == null || openId.isEmpty() || accessToken == null || accessToken.isEmpty()) {
            listener.onError(new UiError(ERROR_BAD_RESULT, "授权结果缺少openid或access_token", null));
            return;
        }
        mToken.set(openId, accessToken, extras.getString(EXTRA_USER_INFO));
        JSONObject response = new JSONObject();
        try {
            response.put("openid", openId);
            response.put("access_token", accessToken);
            response.put("ret", 0);
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_BAD_RESULT, e.getMessage(), null));
            return;
        }
        listener.onComplete(response);
    }
}
