// Stand-in for Tencent's QQ SDK: the session (openid, access token) of a QQ login. Not the real SDK.
// It also keeps the profile JSON the QQ app returned with the login (see QQAuth), which
// com.tencent.connect.UserInfo answers.
package com.tencent.connect.auth;

public class QQToken {
    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;
    private String mUserInfoJson;

    QQToken(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getAccessToken() {
        return mAccessToken;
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
