/*
 * MD5 helpers for request signing; createSignParameter hashes the action name joined to the query
 * part of a URL.
 */
package com.valnofen.usermodule.business.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BusinessUtil {

    /**
     * 字符串的MD5值,小写十六进制
     */
    public static String createMD5Str(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The 0xff mask stops negative bytes from sign-extending. Byte -1 becomes ff, and
                // byte 10 becomes 0a.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 请求签名：接口名加上目前已拼好的参数(url中?之后的部分)的MD5,服务器按同样方式校验
     */
    public static String createSignParameter(String url, String action) {
        // With no '?', indexOf returns -1, so the whole url is hashed. Action login with query x=1
        // hashes loginx=1.
        return createMD5Str(action + url.substring(url.indexOf('?') + 1));
    }
}
