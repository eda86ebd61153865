// Stand-in for the Sina Weibo Android SDK: the error of authorization and API calls. Not the real SDK.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
