/*
 * Checks that the user center shows the profile stored in SPUserManager and then replaces it with
 * the server's copy when the server answers. When it cannot reach the server, the stored values
 * stay. A second test checks that the menu opens the info editor and the password screen, and that
 * logout returns to LoginActivity with the session ended.
 */
package com.valnofen.usermodule.ui;

import android.widget.TextView;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.ServerTestCase;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.dao.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stored profile, refreshed from the server, and the menu. */
public class UserCenterActivityTest extends ServerTestCase {

    private static String text(UserCenterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredProfileThenTheServers() throws Exception {
        registerAndLogin("13800138000", "secret1");
        User user = UserModule.getInstance().getUser();
        user.setNickname("小红");
        user.setSex(2);
        user.setAge(20);
        Answer<Boolean> update = new Answer<>();
        // Puts 小红, sex 2 and age 20 on the server before the center opens.
        UserModule.getInstance().updateUserInfo(user, update);
        update.await();
        // A stale local nickname means only a server refresh can make the screen show 小红.
        new SPUserManager(app).setNickname("旧名");
        UserCenterActivity refreshed = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        waitFor(() -> "小红".equals(text(refreshed, R.id.tv_user_center_nickname)));

        // with the server out of reach the stored profile stays
        new SPUserManager(app).setNickname("旧名");
        // Port plus one is expected to have no listener, so the refresh request fails.
        UserModule.getInstance().userSettings().setUrlAccount("http://127.0.0.1:" + (server.getPort() + 1) + "/account");
        UserCenterActivity stored = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // The 200 ms lets the failing request end, and idling the looper runs any callback before
        // the stored values are asserted.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("13800138000", text(stored, R.id.tv_user_center_username));
        assertEquals("旧名", text(stored, R.id.tv_user_center_nickname));
        // Sex 2 is shown as 女, and age 20 is shown as "20 岁".
        assertEquals("女", text(stored, R.id.tv_user_center_sex));
        assertEquals("20 岁", text(stored, R.id.tv_user_center_age));
    }

    @Test
    public void menuEditsInfoChangesPasswordAndLogsOut() throws Exception {
        registerAndLogin("13800138000", "secret1");
        UserCenterActivity activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_update_user_info);
        assertEquals(UpdateUserInfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_update_password);
        assertEquals(UpdatePasswordActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Logout starts LoginActivity, finishes the center, and clears the login state.
        shadow.clickMenuItem(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(UserModule.getInstance().isLogin());
    }
}
