/*
 * Reply to a verify-code request, adding only the identifier to the common result.
 */
package com.valnofen.usermodule.business.net.obj;

public class NetGetVerifyCode extends NetBase {
    //验证码发往的手机号码或邮箱,注册和重置密码时传回服务器
    private String identifier;

    public String getIdentifier() {
        return identifier;
    }
}
