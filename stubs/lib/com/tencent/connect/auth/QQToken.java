// Stand-in for Tencent's QQ SDK: the session (openid, access token) of a QQ login. Not the real SDK.
// It also keeps the profile JSON the QQ app returned with the login (see QQAuth), which
// com.tencent.connect.UserInfo answers.
package com.tencent.connect.auth;

public class QQToken {
    private String mOpenId;
    private String mAccessToken;
    private String mUserInfoJson;

    public String getOpenId() {
        return mOpenId;
    }

    /** Stand-in only: the profile JSON returned with the login, or null. */
    public String getUserInfoJson() {
        return mUserInfoJson;
    }

    boolean isSessionValid() {
        return mOpenId != null && !mOpenId.isEmpty() && mAccessToken != null && !mAccessToken.isEmpty();
    }

    void set(String openId, String accessToken, String userInfoJson) {
        mOpenId = openId;
        mAccessToken = accessToken;
        mUserInfoJson = userInfoJson;
    }
}
