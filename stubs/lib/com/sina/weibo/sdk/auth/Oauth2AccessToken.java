// Stand-in for the Sina Weibo Android SDK: the access token of an authorized account. Not the real SDK.
// Built from the Bundle SsoHandler hands to WeiboAuthListener.onComplete ("uid", "access_token",
// "expires_in" in seconds, and the stand-in's "user_info" profile JSON, which UsersAPI.show answers).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    public static final String KEY_UID = "uid";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_EXPIRES_IN = "expires_in";
    public static final String KEY_USER_INFO = "user_info";

    private String mUid;
    private String mToken;
    /** 过期时刻(毫秒)，0 表示未给出期限 */
    private long mExpiresTime;
    private String mUserInfoJson;

    private Oauth2AccessToken() {
    }

    /**
     * Returns null for a null bundle. An "expires_in" that is not a number makes the token invalid.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mUid = bundle.getString(KEY_UID);
        token.mToken = bundle.getString(KEY_ACCESS_TOKEN);
        token.mUserInfoJson = bundle.getString(KEY_USER_INFO);
        String expiresIn = bundle.getString(KEY_EXPIRES_IN);
        if (expiresIn != null && !expiresIn.isEmpty()) {
            try {
                token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000L;
            } catch (NumberFormatException e) {
                token.mExpiresTime = -1;
            }
        }
        return token;
    }

    /** The token is valid when it is not empty and not expired. */
    public boolean isSessionValid() {
        return mToken != null && !mToken.isEmpty()
                && (mExpiresTime == 0 || System.currentTimeMillis() < mExpiresTime);
    }

    public String getToken() {
        return mToken;
    }

    public String getUid() {
        return mUid;
    }

    /** Stand-in only: the authorized account's profile JSON, or null. */
    public String getUserInfoJson() {
        return mUserInfoJson;
    }
}
