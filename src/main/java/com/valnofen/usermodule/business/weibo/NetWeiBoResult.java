/*
 * Gson fills these private fields by matching JSON key names, so profile_image_url must keep its
 * underscore spelling. Missing keys leave the fields at 0 or null.
 */
package com.valnofen.usermodule.business.weibo;

/**
 * 微博用户信息(users/show 接口返回的 JSON，Gson 解析)
 */
public class NetWeiBoResult {
    /** 用户UID */
    private long id;
    /** 昵称 */
    private String name;
    /** 头像地址 */
    private String profile_image_url;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }
}
