/*
 * Reply to a username existence check, with one boolean flag beside the common result.
 */
package com.valnofen.usermodule.business.net.obj;

public class NetIsUsernameExist extends NetBase {
    private boolean exist;

    public boolean isExist() {
        return exist;
    }
}
