/*
 * Tests LoginActivity on top of the module setup from ServerTestCase. It covers native login
 * through the form, the toasts for bad input and server refusals, how the platform and back
 * settings change the screen, the broadcasts that hide its dialog or close it, and QQ and Weibo
 * login. The OAuth logins work by catching the authorization activity the screen starts and
 * feeding back a result intent with openid or uid, access_token and a user_info JSON. The screen
 * then logs in to the server and closes with RESULT_OK.
 */
package com.valnofen.usermodule.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.ServerTestCase;
import com.valnofen.usermodule.business.QQLogin;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.UserModule.UserSettings.LOGIN_PLATFORM;
import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.net.obj.NetUserObject;
import com.valnofen.usermodule.business.util.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity, and QQ and Weibo login from its buttons. */
public class LoginActivityTest extends ServerTestCase {

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.et_1_login_email)).setText(username);
        ((EditText) activity.findViewById(R.id.et_1_login_pwd)).setText(password);
        // Fills both fields and clicks login; results that need the server still have to be
        // awaited.
        activity.findViewById(R.id.btn_1_login).performClick();
    }

    @Test
    public void loginClosesWithResultOk() throws Exception {
        register("13800138000", "secret1");
        LoginActivity activity = open();
        login(activity, "13800138000", "secret1");
        // The screen finishes only after the server answers, so the test waits for that before
        // reading the result code.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(UserModule.getInstance().isLogin());
    }

    @Test
    public void loginToastsEachFormMistakeAndServerReason() throws Exception {
        register("13800138000", "secret1");
        LoginActivity activity = open();
        // These three mistakes are caught without waiting: the toast is already there right after
        // the click.
        login(activity, "", "secret1");
        assertEquals("请输入正确的手机号码或邮箱", ShadowToast.getTextOfLatestToast());
        // Ten digits do not make a valid phone number.
        login(activity, "1380013800", "secret1");
        assertEquals("请输入正确的手机号码或邮箱", ShadowToast.getTextOfLatestToast());
        // A five-character password is refused with the register screen's password tip.
        login(activity, "13800138000", "12345");
        assertEquals(activity.getString(R.string.tip_register_please_input_correct_password),
                ShadowToast.getTextOfLatestToast());

        login(activity, "13800138000", "secret2");
        // Server refusals arrive later, each turned into a message after 登录失败:.
        waitFor(() -> "登录失败:密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        login(activity, "a@b.com", "secret1");
        waitFor(() -> "登录失败:该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closesAtOnceWhenAlreadyLoggedIn() throws Exception {
        registerAndLogin("13800138000", "secret1");
        LoginActivity activity = open();
        // Already logged in, the screen finishes while it is being set up, with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void platformAndBackSettingsShapeTheScreen() {
        UserModule.UserSettings settings = UserModule.getInstance().userSettings();
        settings.loginPlatformSwitch(LOGIN_PLATFORM.QQ).backOnLogin(false);
        LoginActivity qq = open();
        // With backOnLogin off, the action bar has no home-as-up flag.
        assertEquals(0, qq.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(View.VISIBLE, qq.findViewById(R.id.btn_login_QQ).getVisibility());
        assertEquals(View.GONE, qq.findViewById(R.id.btn_login_WeiBo).getVisibility());

        settings.loginPlatformSwitch(LOGIN_PLATFORM.WEI_BO);
        LoginActivity weiBo = open();
        assertEquals(View.GONE, weiBo.findViewById(R.id.btn_login_QQ).getVisibility());
        assertEquals(View.VISIBLE, weiBo.findViewById(R.id.btn_login_WeiBo).getVisibility());

        // Each new screen reflects the switch as it was set when that screen was opened.
        settings.loginPlatformSwitch(LOGIN_PLATFORM.NONE);
        LoginActivity none = open();
        assertEquals(View.GONE, none.findViewById(R.id.btn_login_QQ).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.btn_login_WeiBo).getVisibility());
    }

    @Test
    public void backAsksTwiceWhenConfirmOnBackIsSet() {
        UserModule.getInstance().userSettings().confirmOnBack(true);
        LoginActivity activity = open();
        // The first back press only warns; the second closes the screen with RESULT_CANCELED.
        activity.onBackPressed();
        assertEquals("再点一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void hideDialogAndFinishBroadcastsReachTheScreen() {
        LoginActivity activity = open();
        activity.findViewById(R.id.btn_login_QQ).performClick();
        // The QQ click shows a progress dialog and starts the authorization activity, which is
        // left unanswered here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        activity.sendBroadcast(new Intent(LoginActivity.BROADCAST_HIDE_PROGRESS_DIALOG));
        // Idling the main looper delivers the broadcast to the screen's receiver.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        activity.sendBroadcast(new Intent(LoginActivity.BROADCAST_FINISH));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The finish broadcast closes the screen with RESULT_OK, as a login does.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void qqLoginEndsInTheServersOAuthLogin() throws Exception {
        LoginActivity activity = open();
        activity.findViewById(R.id.btn_login_QQ).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The QQ app id passed to initKeys in setup travels in the authorization request.
        assertEquals("qq-app-id", request.intent.getStringExtra("app_id"));
        // receiveResult hands the result back through onActivityResult, as if the authorization
        // screen had answered.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("openid", "OPENID1").putExtra("access_token", "AT1")
                .putExtra("user_info", "{\"ret\":0,\"nickname\":\"小红\",\"gender\":\"女\","
                        + "\"figureurl_qq_2\":\"http://localhost/q.png\"}"));
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SPUserManager store = new SPUserManager(app);
        assertEquals(Constant.QQ_LOGIN_MODE, store.getLoginMode());
        assertEquals("OPENID1", store.getOauthId());
        assertEquals("小红", store.getNickname());
        // A gender of 女 is stored as sex 2.
        assertEquals(2, store.getSex());
    }

    @Test
    public void qqLoginAgainWhileTheSessionIsValidStillGetsTheUserInfo() {
        LoginActivity activity = open();
        // QQLogin is driven directly here, with its own listener, rather than through the screen's
        // buttons.
        QQLogin qqLogin = new QQLogin(activity);
        List<String> openIds = new ArrayList<>();
        QQLogin.QQLoginListener listener = new QQLogin.QQLoginListener() {
            public void onLoginSuccess() { }
            public void onLoginFail(String error) { }
            public void onLoginCancel() { }
            public void onGetUserInfoSuccess(String openId, NetUserObject userInfo) {
                openIds.add(openId + ":" + userInfo.getNickname());
            }
            public void onGetUserInfoFail(String error) { }
            public void onGetUserInfoCancel() { }
        };
        qqLogin.loginQQ(listener);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result is handed over with the request code that the login started with.
        qqLogin.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("openid", "OPENID1").putExtra("access_token", "AT1")
                .putExtra("user_info", "{\"ret\":0,\"nickname\":\"小红\"}"));
        // The second loginQQ runs while the session from the first is still valid and must still
        // deliver the user info, so the listener sees the same entry twice.
        qqLogin.loginQQ(listener);
        assertEquals(Arrays.asList("OPENID1:小红", "OPENID1:小红"), openIds);
    }

    @Test
    public void weiboLoginEndsInTheServersOAuthLoginWithTheNameCut() throws Exception {
        LoginActivity activity = open();
        activity.findViewById(R.id.btn_login_WeiBo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The Weibo app key from initKeys is sent in the authorization request.
        assertEquals("wb-app-key", request.intent.getStringExtra("app_key"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("uid", "1404376560").putExtra("access_token", "WB1").putExtra("expires_in", "86400")
                .putExtra("user_info", "{\"id\":1404376560,\"name\":\"一二三四五六七八九十\","
                        + "\"profile_image_url\":\"http://localhost/w.png\"}"));
        waitFor(activity::isFinishing);
        // Weibo login shows its own success toast.
        assertEquals("微博登录成功", ShadowToast.getTextOfLatestToast());
        SPUserManager store = new SPUserManager(app);
        assertEquals(Constant.WEI_BO_LOGIN_MODE, store.getLoginMode());
        // The ten-character screen name is stored cut down to its first nine characters.
        assertEquals("一二三四五六七八九", store.getNickname());
        assertEquals("http://localhost/w.png", store.getAvatarUrl());
    }

    @Test
    public void cancelledAuthorizationClosesTheProgressDialog() {
        LoginActivity activity = open();
        for (int button : new int[]{R.id.btn_login_QQ, R.id.btn_login_WeiBo}) {
            activity.findViewById(button).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            // A cancelled authorization comes back with no data; for both platforms in turn it
            // must close the progress dialog and leave the screen open.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());
        }
    }
}
