/*
 * Drives FindPasswordActivity through its form against the StubServer: request a code for a phone
 * number or mail address, type the code and a new password, then confirm. Results come back from
 * network threads, so each click is followed by waiting for an exact toast. One test follows the
 * success path through to a login with the new password; the other checks the message shown for
 * each kind of wrong input.
 */
package com.valnofen.usermodule.ui;

import android.widget.EditText;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.ServerTestCase;
import com.valnofen.usermodule.business.UserModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A forgotten password reset with a code, from LoginActivity. */
public class FindPasswordActivityTest extends ServerTestCase {

    private FindPasswordActivity open() {
        return Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
    }

    private static void type(FindPasswordActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void expectToast(FindPasswordActivity activity, int button, String toast) throws Exception {
        // Clearing the toast record first keeps an earlier toast with the same text from
        // satisfying the wait.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetsThePasswordWithTheCodeAndCloses() throws Exception {
        register("a@b.com", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_1_forget_pwd).performClick();
        // Robolectric only records the started activity, so the screen is then built separately.
        assertEquals(FindPasswordActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        FindPasswordActivity activity = open();
        type(activity, R.id.et_1_email, "a@b.com");
        expectToast(activity, R.id.btn_1_get_verification_code, "验证码已发送，请查收");
        // Once a code has been sent, the identifier field is locked.
        assertFalse(activity.findViewById(R.id.et_1_email).isEnabled());
        type(activity, R.id.et_1_verification, server.codeOf("a@b.com"));
        type(activity, R.id.et_1_pwd, "secret2");
        expectToast(activity, R.id.btn_1_ok, "密码重置成功");
        assertTrue(activity.isFinishing());

        Answer<Boolean> relogin = new Answer<>();
        UserModule.getInstance().login("a@b.com", "secret2", relogin);
        assertTrue(relogin.await().value);
    }

    @Test
    public void toastsEachMistakeAndTheServerReason() throws Exception {
        register("13800138000", "secret1");
        FindPasswordActivity activity = open();
        // Eight digits make neither a valid phone number nor a mail address.
        type(activity, R.id.et_1_email, "13800138");
        expectToast(activity, R.id.btn_1_get_verification_code, "请输入正确的手机号码或邮箱");
        type(activity, R.id.et_1_email, "13800138001");
        expectToast(activity, R.id.btn_1_get_verification_code, "用户名不存在");
        // A failed code request leaves the code button enabled.
        assertTrue(activity.findViewById(R.id.btn_1_get_verification_code).isEnabled());

        type(activity, R.id.et_1_email, "13800138000");
        type(activity, R.id.et_1_pwd, "secret2");
        // Confirming before any code was requested is refused.
        expectToast(activity, R.id.btn_1_ok, "请先获取验证码");
        expectToast(activity, R.id.btn_1_get_verification_code, "验证码已发送，请查收");
        type(activity, R.id.et_1_pwd, "");
        expectToast(activity, R.id.btn_1_ok, activity.getString(R.string.tip_register_please_input_correct_password));
        type(activity, R.id.et_1_pwd, "secret2");
        type(activity, R.id.et_1_verification, "12345");
        expectToast(activity, R.id.btn_1_ok, "请输入正确的验证码");
        // Picks whichever of 000000 and 111111 differs from the issued code, so the code is
        // well-formed but always wrong.
        type(activity, R.id.et_1_verification, "000000".equals(server.codeOf("13800138000")) ? "111111" : "000000");
        expectToast(activity, R.id.btn_1_ok, "密码重置失败:验证码不正确");
        // A failed reset keeps the screen open.
        assertFalse(activity.isFinishing());
    }
}
