/*
 * Reply to a user-info request, carrying one NetUserObject beside the common result.
 */
package com.valnofen.usermodule.business.net.obj;

public class NetGetUserInfo extends NetBase {
    private NetUserObject user;

    public NetUserObject getUser() {
        return user;
    }
}
