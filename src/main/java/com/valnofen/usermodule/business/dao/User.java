/*
 * Holds a user profile with plain getters and setters, plus value equality. equals compares every
 * field, while hashCode uses only username. The two stay consistent because equal users always
 * share a username.
 */
package com.valnofen.usermodule.business.dao;

/**
 * 本地保存的用户信息
 */
public class User {
    private String id;
    private String username;
    private String nickname;
    private int sex;
    private int age;
    private String avatarUrl;
    private Area area;
    private String regFrom;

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

    public String getRegFrom() {
        return regFrom;
    }

    public void setRegFrom(String regFrom) {
        this.regFrom = regFrom;
    }

    /**
     * 所有字段都相同才相等,getMineUserInfo据此判断用户信息是否有变化
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User user = (User) o;
        // Area counts only by whether it is null. Two users whose areas are different non-null
        // Area objects still compare equal, while a user with a null area never equals one that
        // has an area.
        return sex == user.sex && age == user.age
                && same(id, user.id) && same(username, user.username)
                && same(nickname, user.nickname) && same(avatarUrl, user.avatarUrl)
                && (area == null) == (user.area == null)
                && same(regFrom, user.regFrom);
    }

    @Override
    public int hashCode() {
        // A null username hashes to 0. Users that are equal under equals have equal usernames, so
        // they also have equal hashes.
        return username == null ? 0 : username.hashCode();
    }

    /**
     * Two nulls are the same, and one null against a non-null is not; otherwise a.equals(b)
     * decides.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
