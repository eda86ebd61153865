/*
 * Pairs a success flag with a failure code. It has no setters, so code here can only read the two
 * fields.
 */
package com.valnofen.usermodule.business.net.obj;

/**
 * 每个接口返回中的结果对象：是否成功,失败时的原因(见UiConstant)
 */
public class NetResult {
    private boolean result;
    private String reason;

    public boolean isResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }
}
