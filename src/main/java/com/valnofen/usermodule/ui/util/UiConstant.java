/*
 * Holds input limits and the server error reasons the UI knows about. Each error entry is a
 * two-element array: a code string first and its display message second. ERROR_REASON gathers them
 * so they can be scanned together.
 */
package com.valnofen.usermodule.ui.util;

public class UiConstant {
    public static final int MAX_NICKNAME_LEN = 9;
    public static final String[] USERNAME_EMPTY = new String[]{"username_empty", "用户名不能为空"};
    public static final String[] ILLEGAL_REQUEST = new String[]{"Illegal_request", "不合法的请求"};
    public static final String[] PASSWORD_INCORRECT = new String[]{"password_incorrect", "密码不正确"};
    public static final String[] USER_EXIST = new String[]{"user_exist", "用户已存在"};
    public static final String[] USER_NONE_EXIST = new String[]{"user_non_exist", "该用户不存在"};
    public static final String[] ORIGINAL_PASSWORD_INCORRECT = new String[]{"original_password_incorrect", "原密码不正确"};
    public static final String[] INTERFACE_EXCEPTION = new String[]{"interface_exception", "接口异常"};
    public static final String[] NEVER_LOGIN = new String[]{"FAIL_NET_NEVER_LOGIN", "未登录"};
    public static final String[] VERIFY_CODE_INCORRECT = new String[]{"verify_code_invalid_or_expired", "验证码不正确"};
    /**
     * The entries are the same array objects as the constants above, so ERROR_REASON[0] is
     * USER_EXIST itself, and changing an element through one is seen through the other. The order
     * differs from the order in which the constants are declared.
     */
    public static final String[][] ERROR_REASON = new String[][]{
            USER_EXIST,
            USER_NONE_EXIST,
            USERNAME_EMPTY,
            PASSWORD_INCORRECT,
            ORIGINAL_PASSWORD_INCORRECT,
            ILLEGAL_REQUEST,
            INTERFACE_EXCEPTION,
            VERIFY_CODE_INCORRECT,
            NEVER_LOGIN
    };

    public static final int MIN_AGE = 1;
    public static final int MAX_AGE = 80;

}
