/*
 * Persists the signed-in user's profile and session data as separate key-value entries through
 * SPreferences, one key constant per field. Each field has set, get and remove methods; absent
 * strings read as null, age as 0, sex as 1 and expire as 0, and the Area object is stored as Gson
 * JSON. setUser and getUser move a User in and out of the profile entries only, while password,
 * token, expire, login mode and OAuth id are handled solely by their own accessors. removeAll
 * clears every key.
 */
package com.valnofen.usermodule.business.dao;

import android.content.Context;

import com.valnofen.usermodule.business.util.SPreferences;
import com.google.gson.Gson;

public class SPUserManager {
    /**
     * These strings are the storage key names; renaming one makes values saved under the old name
     * unreachable.
     */
    public static final String ID = "ID";
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String NICKNAME = "NICKNAME";
    public static final String SEX = "SEX";
    public static final String AGE = "AGE";
    public static final String AVATAR_URL = "AVATAR_URL";
    public static final String AREA = "AREA";//Area json
    public static final String REG_FROM = "REG_FROM";
    public static final String LOGIN_MODE = "LOGIN_MODE";
    public static final String OAUTH_ID = "OAUTH_ID";
    public static final String TOKEN = "TOKEN";
    public static final String EXPIRE = "EXPIRE";

    /**
     * Passed to every SPreferences call; each accessor goes to storage directly and nothing is
     * cached in this object.
     */
    private Context mContext;
    private Gson mGson;

    public SPUserManager(Context context) {
        mContext = context;
        mGson = new Gson();
    }

    public void setId(String id) {
        SPreferences.putString(mContext, ID, id);
    }

    public String getId() {
        return SPreferences.getString(mContext, ID, null);
    }

    public void removeId() {
        SPreferences.remove(mContext, ID);
    }

    public void setUsername(String username) {
        SPreferences.putString(mContext, USERNAME, username);
    }

    public String getUsername() {
        return SPreferences.getString(mContext, USERNAME, null);
    }

    public void removeUsername() {
        SPreferences.remove(mContext, USERNAME);
    }

    public void setPassword(String password) {
        SPreferences.putString(mContext, PASSWORD, password);
    }

    public String getPassword() {
        return SPreferences.getString(mContext, PASSWORD, null);
    }

    public void removePassword() {
        SPreferences.remove(mContext, PASSWORD);
    }

    public void setNickname(String nickname) {
        SPreferences.putString(mContext, NICKNAME, nickname);
    }

    public String getNickname() {
        return SPreferences.getString(mContext, NICKNAME, null);
    }

    public void removeNickname() {
        SPreferences.remove(mContext, NICKNAME);
    }

    public void setSex(int sex) {
        SPreferences.putInt(mContext, SEX, sex);
    }

    public int getSex() {
        // Absent sex reads as 1, the same code the QQ mapping uses for "男", so a missing value
        // cannot be told apart from a stored 1.
        return SPreferences.getInt(mContext, SEX, 1);
    }

    public void removeSex() {
        SPreferences.remove(mContext, SEX);
    }

    public void setAge(int age) {
        SPreferences.putInt(mContext, AGE, age);
    }

    public int getAge() {
        // Absent age reads as 0, which setUser treats as not given and never stores.
        return SPreferences.getInt(mContext, AGE, 0);
    }

    public void removeAge() {
        SPreferences.remove(mContext, AGE);
    }

    public void setAvatarUrl(String avatarUrl) {
        SPreferences.putString(mContext, AVATAR_URL, avatarUrl);
    }

    public String getAvatarUrl() {
        return SPreferences.getString(mContext, AVATAR_URL, null);
    }

    public void removeAvatarUrl() {
        SPreferences.remove(mContext, AVATAR_URL);
    }

    public void setArea(Area area) {
        // Gson writes a null area as the text "null"; setUser avoids this by skipping null areas.
        SPreferences.putString(mContext, AREA, mGson.toJson(area));
    }

    public Area getArea() {
        // A missing entry passes null to Gson, which returns null, so callers get null rather than
        // an empty Area.
        return mGson.fromJson(SPreferences.getString(mContext, AREA, null), Area.class);
    }

    public void removeArea() {
        SPreferences.remove(mContext, AREA);
    }

    public void setRegFrom(String regFrom) {
        SPreferences.putString(mContext, REG_FROM, regFrom);
    }

    public String getRegFrom() {
        return SPreferences.getString(mContext, REG_FROM, null);
    }

    public void removeRegFrom() {
        SPreferences.remove(mContext, REG_FROM);
    }

    public void setToken(String token) {
        SPreferences.putString(mContext, TOKEN, token);
    }

    public String getToken() {
        return SPreferences.getString(mContext, TOKEN, null);
    }

    public void removeToken() {
        SPreferences.remove(mContext, TOKEN);
    }

    public void setExpire(long expire) {
        SPreferences.putLong(mContext, EXPIRE, expire);
    }

    public long getExpire() {
        return SPreferences.getLong(mContext, EXPIRE, 0L);
    }

    public void removeExpire() {
        SPreferences.remove(mContext, EXPIRE);
    }

    public void setLoginMode(String loginMode) {
        SPreferences.putString(mContext, LOGIN_MODE, loginMode);
    }

    public String getLoginMode() {
        return SPreferences.getString(mContext, LOGIN_MODE, null);
    }

    public void removeLoginMode() {
        SPreferences.remove(mContext, LOGIN_MODE);
    }

    public void setOauthId(String oauthId) {
        SPreferences.putString(mContext, OAUTH_ID, oauthId);
    }

    public String getOauthId() {
        return SPreferences.getString(mContext, OAUTH_ID, null);
    }

    public void removeOauthId() {
        SPreferences.remove(mContext, OAUTH_ID);
    }

    public void setUser(User user) {
        // Merges rather than overwrites: null or empty strings, a non-positive age and a null area
        // leave the stored values untouched, so a partial User cannot blank out fields already
        // saved.
        if (user.getId() != null && !user.getId().isEmpty()) setId(user.getId());
        if (user.getUsername() != null && !user.getUsername().isEmpty())
            setUsername(user.getUsername());
        if (user.getNickname() != null && !user.getNickname().isEmpty())
            setNickname(user.getNickname());
        if (user.getAge() > 0) setAge(user.getAge());
        // Sex is written unconditionally, so a User whose sex is 0 replaces a stored 2 with 0.
        setSex(user.getSex());
        if (user.getAvatarUrl() != null && !user.getAvatarUrl().isEmpty())
            setAvatarUrl(user.getAvatarUrl());
        if (user.getArea() != null)
            setArea(user.getArea());
        if (user.getRegFrom() != null && !user.getRegFrom().isEmpty())
            setRegFrom(user.getRegFrom());
    }

    public User getUser() {
        // Fields never saved come back as the getter defaults, so an empty store yields null
        // strings, age 0, sex 1 and a null area.
        User user = new User();
        user.setId(getId());
        user.setUsername(getUsername());
        user.setNickname(getNickname());
        user.setAge(getAge());
        user.setSex(getSex());
        user.setArea(getArea());
        user.setAvatarUrl(getAvatarUrl());
        user.setRegFrom(getRegFrom());
        return user;
    }

    /**
     * Covers all thirteen keys, including the session ones that setUser and getUser never touch,
     * so a new key needs a remove call added here too.
     */
    public void removeAll() {
        removeUsername();
        removePassword();
        removeNickname();
        removeArea();
        removeAge();
        removeSex();
        removeId();
        removeRegFrom();
        removeAvatarUrl();
        removeToken();
        removeExpire();
        removeLoginMode();
        removeOauthId();
    }
}
