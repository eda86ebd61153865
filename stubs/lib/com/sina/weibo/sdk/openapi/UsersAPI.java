// Stand-in for the Sina Weibo Android SDK: the users/show open API. Not the real SDK.
// No network: show(uid) answers the profile JSON that the Weibo app returned with the
// authorization of that uid (the "user_info" extra, see SsoHandler), carried by the token;
// any other uid, or no profile -> onWeiboException.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {
    private final Oauth2AccessToken mAccessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public void show(long uid, RequestListener listener) {
        if (mAccessToken == null || !mAccessToken.isSessionValid()) {
            listener.onWeiboException(new WeiboException("access_token无效"));
            return;
        }
        String json = isTokenUid(uid) ? mAccessToken.getUserInfoJson() : null;
        if (json == null || json.trim().isEmpty()) {
            listener.onWeiboException(new WeiboException("用户不存在: " + uid));
            return;
        }
        listener.onComplete(json);
    }

    private boolean isTokenUid(long uid) {
        String tokenUid = mAccessToken.getUid();
        try {
            return tokenUid != null && Long.parseLong(tokenUid.trim()) == uid;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
