/*
 * Base of every server reply type; subclasses add their own payload fields.
 */
package com.valnofen.usermodule.business.net.obj;

/**
 * 所有接口返回的共同部分
 */
public class NetBase {
    private NetResult result;

    public NetResult getResult() {
        return result;
    }
}
