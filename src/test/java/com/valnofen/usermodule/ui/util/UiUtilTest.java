/*
 * Checks the input checks of UiUtil against fixed samples under Robolectric: phone numbers, mail
 * addresses, usernames, passwords, verification codes, the nickname filter, and the mapping of the
 * server's reason codes to display text. Username checks read the login ways kept in the shared
 * UserModule singleton's settings. One test switches these ways, and the @After method sets them
 * back to ALL after every test, so later tests never inherit PHONE or EMAIL.
 */
package com.valnofen.usermodule.ui.util;

import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.UserModule.UserSettings.LOGIN_WAYS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The forms the screens check and the texts of the server's reasons. */
@RunWith(RobolectricTestRunner.class)
public class UiUtilTest {

    @After
    public void allWays() {
        UserModule.getInstance().userSettings().loginWaySwitch(LOGIN_WAYS.ALL);
    }

    @Test
    public void usernameIsAPhoneNumberOrAnEmailAsTheLoginWaysAllow() {
        assertTrue(UiUtil.isPhoneNumber("13912345678"));
        // An eleven-digit number starting 12 fails just as the ten-digit one does, so the check
        // covers more than length.
        assertFalse(UiUtil.isPhoneNumber("12912345678"));
        assertFalse(UiUtil.isPhoneNumber("1391234567"));
        assertTrue(UiUtil.isEmail("li.ming@mail.example.cn"));
        assertFalse(UiUtil.isEmail("li.ming@example"));
        assertTrue(UiUtil.isUsernameCorrect("13912345678") && UiUtil.isUsernameCorrect("a@b.com"));
        // A null username is expected to give false rather than throw.
        assertFalse(UiUtil.isUsernameCorrect(null));

        // From here the singleton accepts only phone numbers, then only mail addresses; allWays
        // undoes this after the test.
        UserModule.getInstance().userSettings().loginWaySwitch(LOGIN_WAYS.PHONE);
        assertTrue(UiUtil.isUsernameCorrect("13912345678"));
        assertFalse(UiUtil.isUsernameCorrect("a@b.com"));
        UserModule.getInstance().userSettings().loginWaySwitch(LOGIN_WAYS.EMAIL);
        assertFalse(UiUtil.isUsernameCorrect("13912345678"));
        assertTrue(UiUtil.isUsernameCorrect("a@b.com"));
    }

    @Test
    public void passwordAndCodeForms() {
        assertTrue(UiUtil.isPassword("abc_123"));
        assertTrue(UiUtil.isPassword("abcdefghijklmnop"));
        // Five characters fail and seven pass, sixteen pass and seventeen fail, and a space fails
        // while an underscore passes.
        assertFalse(UiUtil.isPassword("abc12"));
        assertFalse(UiUtil.isPassword("abcdefghijklmnopq"));
        assertFalse(UiUtil.isPassword("abc 123"));
        assertTrue(UiUtil.isVerifyCode("012345"));
        assertFalse(UiUtil.isVerifyCode("12345a"));
    }

    @Test
    public void nicknameFilterKeepsLettersDigitsChineseAndUnderscore() {
        // Space, '!' and '@' are dropped and the kept characters stay in order, so "Li _明!9@"
        // becomes "Li_明9".
        assertEquals("Li_明9", UiUtil.stringFilter("Li _明!9@"));
    }

    @Test
    public void errorReasonIsTheTextOfAKnownCodeElseTheCode() {
        assertEquals("密码不正确", UiUtil.getErrorReason("password_incorrect"));
        assertEquals("未登录", UiUtil.getErrorReason("FAIL_NET_NEVER_LOGIN"));
        // A reason that matches no known code comes back unchanged.
        assertEquals("connect timed out", UiUtil.getErrorReason("connect timed out"));
    }
}
