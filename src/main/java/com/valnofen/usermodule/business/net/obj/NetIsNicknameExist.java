/*
 * Reply to a nickname existence check, with one boolean flag beside the common result.
 */
package com.valnofen.usermodule.business.net.obj;

public class NetIsNicknameExist extends NetBase {
    private boolean exist;

    public boolean isExist() {
        return exist;
    }
}
