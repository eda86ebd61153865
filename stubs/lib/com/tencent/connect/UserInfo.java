// Stand-in for Tencent's QQ SDK: the get_user_info API. Not the real SDK.
// It answers the profile JSON that the QQ app returned with the login (the "user_info" extra,
// see com.tencent.connect.auth.QQAuth) as an org.json.JSONObject; none returned -> onComplete(null);
// unparsable -> onError. No network, no built-in account.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public static final int ERROR_JSON = -4;

    private final QQToken mToken;

    public UserInfo(Context context, QQAuth qqAuth, QQToken token) {
        mToken = token != null ? token : (qqAuth != null ? qqAuth.getQQToken() : null);
    }

    public void getUserInfo(IUiListener listener) {
        String json = mToken == null ? null : mToken.getUserInfoJson();
        if (json == null || json.trim().isEmpty()) {
            listener.onComplete(null);
            return;
        }
        JSONObject response;
        try {
            response = new JSONObject(json);
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_JSON, "用户信息解析失败", e.getMessage()));
            return;
        }
        listener.onComplete(response);
    }
}
