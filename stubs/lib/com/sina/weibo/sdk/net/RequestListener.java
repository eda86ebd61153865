// Stand-in for the Sina Weibo Android SDK: the callback of an open API request. Not the real SDK.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
