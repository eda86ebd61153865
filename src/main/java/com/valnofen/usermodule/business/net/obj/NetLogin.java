/*
 * Login reply holding an access token and the time it stops being valid, beside the common result.
 */
package com.valnofen.usermodule.business.net.obj;

public class NetLogin extends NetBase {
    private String token;
    //过期时间,自1970年起的秒数
    private long expire;

    public String getToken() {
        return token;
    }

    public long getExpire() {
        return expire;
    }
}
