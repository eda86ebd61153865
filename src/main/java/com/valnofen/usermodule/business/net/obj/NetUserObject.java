/*
 * Has the same eight profile fields as User, in the shape exchanged with the server, with getters
 * and setters only. UserAdapter converts between the two types in both directions. Unlike User, it
 * defines no equals or hashCode, so two instances compare by identity.
 */
package com.valnofen.usermodule.business.net.obj;

import com.valnofen.usermodule.business.dao.Area;

/**
 * 服务器接收和返回的用户JSON对象
 */
public class NetUserObject {
    private String id;
    private String username;
    private String nickname;
    private int sex;
    private int age;
    private String avatarUrl;
    private Area area;
    //注册来源
    private String regfrom;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public String getRegfrom() {
        return regfrom;
    }

    public void setRegfrom(String regfrom) {
        this.regfrom = regfrom;
    }

    @Override
    public String toString() {
        // Leaves area out of the text, so a logged profile shows only the number and string
        // fields. Null strings print as null.
        return "NetUserObject{id=" + id + ", username=" + username + ", nickname=" + nickname
                + ", sex=" + sex + ", age=" + age + ", avatarUrl=" + avatarUrl + ", regfrom=" + regfrom + "}";
    }
}
