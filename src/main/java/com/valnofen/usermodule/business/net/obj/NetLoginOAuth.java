/*
 * Third-party login reply: the login token fields plus the server's user profile.
 */
package com.valnofen.usermodule.business.net.obj;

public class NetLoginOAuth extends NetLogin {
    private NetUserObject user;

    public NetUserObject getUser() {
        return user;
    }
}
