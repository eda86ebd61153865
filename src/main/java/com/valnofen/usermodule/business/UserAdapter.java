/*
 * Copies the eight profile fields one by one between the stored User and the server's
 * NetUserObject, so the two methods undo each other. Area is handed over as the same instance, not
 * copied, so a change to it shows in both objects. The only differently named pair is getRegfrom
 * and setRegFrom. A null argument fails with NullPointerException on its first getter.
 */
package com.valnofen.usermodule.business;

import com.valnofen.usermodule.business.dao.User;
import com.valnofen.usermodule.business.net.obj.NetUserObject;

/**
 * 本地用户对象和网络用户对象之间的转换
 */
public class UserAdapter {

    public static User getDbUserObject(NetUserObject netUser) {
        User user = new User();
        user.setId(netUser.getId());
        user.setUsername(netUser.getUsername());
        user.setNickname(netUser.getNickname());
        user.setSex(netUser.getSex());
        user.setAge(netUser.getAge());
        user.setAvatarUrl(netUser.getAvatarUrl());
        user.setArea(netUser.getArea());
        user.setRegFrom(netUser.getRegfrom());
        return user;
    }

    public static NetUserObject getNetUserObject(User user) {
        NetUserObject netUser = new NetUserObject();
        netUser.setId(user.getId());
        netUser.setUsername(user.getUsername());
        netUser.setNickname(user.getNickname());
        netUser.setSex(user.getSex());
        netUser.setAge(user.getAge());
        netUser.setAvatarUrl(user.getAvatarUrl());
        netUser.setArea(user.getArea());
        netUser.setRegfrom(user.getRegFrom());
        return netUser;
    }
}
