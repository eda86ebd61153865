/*
 * Checks the change-password screen against the test server. A valid change closes the screen, and
 * the new password then logs in. Each local mistake gives its toast at once, while a wrong old
 * password returns the server's reason and the screen stays open. change() fills both fields,
 * clears toasts and clicks OK, so every assertion sees only that click's toast.
 */
package com.valnofen.usermodule.ui;

import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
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

/** Changing the password from its screen. */
public class UpdatePasswordActivityTest extends ServerTestCase {

    private UpdatePasswordActivity open() {
        return Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
    }

    private static void change(UpdatePasswordActivity activity, String oldPassword, String newPassword) {
        ((EditText) activity.findViewById(R.id.et_1_old_pwd)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.et_1_new_pwd)).setText(newPassword);
        // Without this reset, a repeated toast text from the previous call could pass the next
        // assertion.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_1_ok).performClick();
    }

    @Test
    public void changesThePasswordAndCloses() throws Exception {
        registerAndLogin("13800138000", "secret1");
        UpdatePasswordActivity activity = open();
        change(activity, "secret1", "secret2");
        // The server round trip is asynchronous, so the success toast is checked only after the
        // activity starts finishing.
        waitFor(activity::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        Answer<Boolean> relogin = new Answer<>();
        UserModule.getInstance().login("13800138000", "secret2", relogin);
        assertTrue(relogin.await().value);
    }

    @Test
    public void toastsEachMistakeAndTheServerReason() throws Exception {
        registerAndLogin("13800138000", "secret1");
        UpdatePasswordActivity activity = open();
        String form = activity.getString(R.string.tip_register_please_input_correct_password);
        // Local checks give their toast synchronously, which is why these assertions need no
        // waitFor.
        change(activity, "", "secret2");
        assertEquals(form, ShadowToast.getTextOfLatestToast());
        // A space inside the new password fails the same format rule as an empty old one.
        change(activity, "secret1", "secret 2");
        assertEquals(form, ShadowToast.getTextOfLatestToast());
        // Identical old and new passwords are refused before any request.
        change(activity, "secret1", "secret1");
        assertEquals("新旧密码一致,请重新输入", ShadowToast.getTextOfLatestToast());
        // Only a wrong old password needs the server, so this one case waits.
        change(activity, "secret9", "secret2");
        waitFor(() -> "修改密码失败：原密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eyeShowsTheNewPassword() {
        // No login is needed, since the eye behaves the same with no user.
        UpdatePasswordActivity activity = open();
        View eye = activity.findViewById(R.id.iv_1_visible_pwd);
        EditText newPassword = (EditText) activity.findViewById(R.id.et_1_new_pwd);
        newPassword.setText("secret2");
        assertEquals(View.VISIBLE, eye.getVisibility());
        eye.performClick();
        assertTrue(newPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        // Clearing the new password hides the eye entirely with GONE.
        newPassword.setText("");
        assertEquals(View.GONE, eye.getVisibility());
    }
}
