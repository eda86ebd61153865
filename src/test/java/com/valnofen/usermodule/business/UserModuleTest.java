/*
 * Exercises the public UserModule calls the way a host app makes them, each one against the
 * StubServer that ServerTestCase starts. The calls covered are verification codes, registration,
 * login and auto-login, profile reads and updates, password reset and change, token renewal, name
 * checks, avatar upload and logout. Tests check three things together: the answer delivered to the
 * listener, what SPUserManager stored and which broadcasts were sent. Most tests start from the
 * register or registerAndLogin helpers, and every asynchronous call is awaited before its result
 * is read.
 */
package com.valnofen.usermodule.business;

import com.valnofen.usermodule.ServerTestCase;
import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.dao.User;
import com.valnofen.usermodule.business.net.obj.NetGetVerifyCode;
import com.valnofen.usermodule.business.util.BusinessUtil;
import com.valnofen.usermodule.business.util.Constant;
import com.valnofen.usermodule.ui.util.UiUtil;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The calls a host app makes, against the server stand-in. */
public class UserModuleTest extends ServerTestCase {
    private final UserModule module = UserModule.getInstance();

    @Test
    public void setUpPointsTheCallsAtTheGivenServer() throws Exception {
        // The port one above the server's is expected to refuse connections, so the login fails
        // with a network error whose text isn't checked. Pointing back at the server then reaches
        // it, and an unregistered number gets user_non_exist, which shows the address is read on
        // every call.
        module.userSettings().setUrlAccount("http://127.0.0.1:" + (server.getPort() + 1) + "/account");
        Answer<Boolean> offline = new Answer<>();
        module.login("13800138000", "secret1", offline);
        assertNotNull(offline.await().error);

        module.userSettings().setUrlAccount("http://127.0.0.1:" + server.getPort() + "/account");
        Answer<Boolean> online = new Answer<>();
        module.login("13800138000", "secret1", online);
        assertEquals("user_non_exist", online.await().error);
    }

    @Test
    public void verifyCodeAnswerCarriesTheIdentifier() throws Exception {
        Answer<NetGetVerifyCode> phone = new Answer<>();
        module.getPhoneVerifyCode("13800138000", phone);
        assertEquals("13800138000", phone.await().value.getIdentifier());
        // The code the server issued must pass the same format check that the screens apply.
        assertTrue(UiUtil.isVerifyCode(server.codeOf("13800138000")));

        Answer<NetGetVerifyCode> mail = new Answer<>();
        module.getEmailVerifyCode("a@b.com", mail);
        assertEquals("a@b.com", mail.await().value.getIdentifier());
    }

    @Test
    public void registerStoresUserPasswordAndNativeMode() throws Exception {
        register("13800138000", "secret1");
        SPUserManager store = new SPUserManager(app);
        assertEquals("13800138000", store.getUsername());
        // Only the MD5 hex of the password is stored, never the password itself.
        assertEquals(BusinessUtil.createMD5Str("secret1"), store.getPassword());
        assertEquals(Constant.NATIVE_LOGIN_MODE, store.getLoginMode());
        assertTrue(broadcasts().contains("com.valnofen.usermodule.register"));
    }

    @Test
    public void registerIsRefusedForAWrongCodeOrAnExistingUser() throws Exception {
        Answer<Boolean> noCode = new Answer<>();
        // No code has been requested for this number yet, so 123456 is refused.
        module.register("13800138000", "secret1", "123456", "13800138000", noCode);
        assertEquals("verify_code_invalid_or_expired", noCode.await().error);

        register("13800138000", "secret1");
        Answer<NetGetVerifyCode> code = new Answer<>();
        module.getPhoneVerifyCode("13800138000", code);
        code.await();
        Answer<Boolean> again = new Answer<>();
        // This time the code is valid, so the refusal can only come from the number being taken
        // already.
        module.register("13800138000", "secret2", server.codeOf("13800138000"), "13800138000", again);
        assertEquals("user_exist", again.await().error);
    }

    @Test
    public void loginAndAutoLoginStoreTokenExpiryAndUser() throws Exception {
        registerAndLogin("a@b.com", "secret1");
        SPUserManager store = new SPUserManager(app);
        String token = store.getToken();
        assertNotNull(token);
        // The stored expiry must lie more than an hour (3,600,000 ms) past the current time.
        assertTrue(store.getExpire() > System.currentTimeMillis() + 60 * 60 * 1000);
        assertNotNull(store.getId());
        assertTrue(module.isLogin());
        assertTrue(broadcasts().contains("com.valnofen.usermodule.login"));

        Answer<Boolean> auto = new Answer<>();
        module.autoLogin(auto);
        assertTrue(auto.await().value);
        // Auto-login uses the stored credentials and replaces the token, so the old token must
        // differ from the new one.
        assertNotEquals(token, store.getToken());
        assertTrue(broadcasts().contains("com.valnofen.usermodule.autoLogin"));
    }

    @Test
    public void loginIsRefusedForAnUnknownUserOrAWrongPassword() throws Exception {
        register("13800138000", "secret1");
        Answer<Boolean> wrong = new Answer<>();
        module.login("13800138000", "secret2", wrong);
        assertEquals("password_incorrect", wrong.await().error);
        Answer<Boolean> unknown = new Answer<>();
        module.login("13800138001", "secret1", unknown);
        assertEquals("user_non_exist", unknown.await().error);
    }

    @Test
    public void autoLoginNeedsAStoredUsernameAndPassword() throws Exception {
        Answer<Boolean> auto = new Answer<>();
        module.autoLogin(auto);
        // Nothing has been stored in this test, so auto-login fails with FAIL_NET_NEVER_LOGIN.
        assertEquals("FAIL_NET_NEVER_LOGIN", auto.await().error);
    }

    @Test
    public void mineUserInfoBroadcastsOnlyWhenTheInfoChanged() throws Exception {
        registerAndLogin("13800138000", "secret1");
        Answer<User> info = new Answer<>();
        module.getUserInfo("13800138000", info);
        assertEquals("13800138000", info.await().value.getUsername());

        String changed = "com.valnofen.usermodule.user_info_update";
        Answer<User> same = new Answer<>();
        module.getMineUserInfo(same);
        same.await();
        // The server's profile still matches the stored one, so no update broadcast is sent.
        assertFalse(broadcasts().contains(changed));

        // Changing the stored nickname makes the next fetch differ from the store, and that
        // difference triggers the broadcast.
        new SPUserManager(app).setNickname("old");
        Answer<User> fresh = new Answer<>();
        module.getMineUserInfo(fresh);
        fresh.await();
        assertTrue(broadcasts().contains(changed));
    }

    @Test
    public void updateUserInfoGoesToTheServerThroughTheToken() throws Exception {
        registerAndLogin("13800138000", "secret1");
        User user = module.getUser();
        user.setNickname("小明");
        user.setAge(20);
        Answer<Boolean> update = new Answer<>();
        module.updateUserInfo(user, update);
        assertTrue(update.await().value);

        // The local nickname is overwritten first, so a match afterwards can only come from the
        // server.
        new SPUserManager(app).setNickname("local");
        Answer<User> info = new Answer<>();
        module.getUserInfo("13800138000", info);
        assertEquals("小明", info.await().value.getNickname());
        assertEquals(20, info.value.getAge());
    }

    @Test
    public void resetPasswordWithTheCodeLetsTheNewPasswordLogIn() throws Exception {
        register("13800138000", "secret1");
        Answer<NetGetVerifyCode> code = new Answer<>();
        module.getPhoneVerifyCode("13800138000", code);
        code.await();
        Answer<Boolean> wrongCode = new Answer<>();
        // The reset is first tried with a code other than the issued one and refused; the issued
        // code then works, and the new password logs in.
        module.resetPassword("13800138000", "secret2", "000000", "13800138000", wrongCode);
        assertEquals("verify_code_invalid_or_expired", wrongCode.await().error);

        Answer<Boolean> reset = new Answer<>();
        module.resetPassword("13800138000", "secret2", server.codeOf("13800138000"), "13800138000", reset);
        assertTrue(reset.await().value);
        Answer<Boolean> login = new Answer<>();
        module.login("13800138000", "secret2", login);
        assertTrue(login.await().value);
    }

    @Test
    public void updatePasswordChecksTheOldOneAndStoresTheNewOne() throws Exception {
        registerAndLogin("13800138000", "secret1");
        Answer<Boolean> wrongOld = new Answer<>();
        module.updatePassword("secret9", "secret2", wrongOld);
        assertEquals("original_password_incorrect", wrongOld.await().error);

        Answer<Boolean> update = new Answer<>();
        module.updatePassword("secret1", "secret2", update);
        assertTrue(update.await().value);
        assertEquals(BusinessUtil.createMD5Str("secret2"), new SPUserManager(app).getPassword());
        Answer<Boolean> login = new Answer<>();
        module.login("13800138000", "secret2", login);
        assertTrue(login.await().value);
    }

    @Test
    public void tokenNearExpiryLogsInAgainTheNativeWay() throws Exception {
        registerAndLogin("13800138000", "secret1");
        SPUserManager store = new SPUserManager(app);
        String token = store.getToken();
        TokenAnswer fresh = new TokenAnswer();
        module.getToken(fresh);
        // A token with more than an hour left is returned as stored.
        assertEquals(token, fresh.await().token);

        // Thirty seconds from expiry counts as near expiry, so getToken logs in again the native
        // way and delivers a new token together with the native mode.
        store.setExpire(System.currentTimeMillis() + 30 * 1000);
        TokenAnswer renewed = new TokenAnswer();
        module.getToken(renewed);
        assertNotEquals(token, renewed.await().token);
        assertEquals(Constant.NATIVE_LOGIN_MODE, renewed.platform);

        // An expiry of now makes getTokenSync renew the token and return the new one, which is
        // also the one stored.
        store.setExpire(System.currentTimeMillis());
        String synced = module.getTokenSync();
        assertNotEquals(renewed.token, synced);
        assertEquals(synced, store.getToken());
    }

    @Test
    public void tokenNearExpiryLogsInAgainThroughOAuthForQQAndWeibo() throws Exception {
        // The store is seeded directly, with no login, holding a token one second from expiry, the
        // mode and an OAuth id. Renewal then goes through the server's OAuth login, which stores
        // the username as mode, underscore and id, for example <mode>_oauth-<mode>.
        for (String mode : Arrays.asList(Constant.QQ_LOGIN_MODE, Constant.WEI_BO_LOGIN_MODE)) {
            SPUserManager store = new SPUserManager(app);
            store.setToken("stale");
            store.setExpire(System.currentTimeMillis() + 1000);
            store.setLoginMode(mode);
            store.setOauthId("oauth-" + mode);
            TokenAnswer renewed = new TokenAnswer();
            module.getToken(renewed);
            assertNotEquals("stale", renewed.await().token);
            assertEquals(mode, renewed.platform);
            assertEquals(mode + "_oauth-" + mode, store.getUsername());
        }
    }

    @Test
    public void tokenIsRefusedWhenNeverLoggedIn() throws Exception {
        TokenAnswer none = new TokenAnswer();
        module.getToken(none);
        assertEquals("FAIL_NET_NEVER_LOGIN", none.await().error);
        // With no login, getTokenSync returns null, and calls that need a token, such as
        // updatePassword, fail with the same error.
        assertNull(module.getTokenSync());
        Answer<Boolean> update = new Answer<>();
        module.updatePassword("secret1", "secret2", update);
        assertEquals("FAIL_NET_NEVER_LOGIN", update.await().error);
    }

    @Test
    public void usernameAndNicknameExistAsTheServerKnowsThem() throws Exception {
        registerAndLogin("13800138000", "secret1");
        User user = module.getUser();
        user.setNickname("小明");
        Answer<Boolean> update = new Answer<>();
        module.updateUserInfo(user, update);
        update.await();

        Answer<Boolean> username = new Answer<>();
        module.isUsernameExist("13800138000", username);
        assertTrue(username.await().value);
        Answer<Boolean> nickname = new Answer<>();
        // The nickname set just before is now known to the server, while one that was never set is
        // not.
        module.isNicknameExist("小明", nickname);
        assertTrue(nickname.await().value);
        Answer<Boolean> other = new Answer<>();
        module.isNicknameExist("小红", other);
        assertFalse(other.await().value);
    }

    @Test
    public void avatarUploadsWithProgressAndItsUrlIsSet() throws Exception {
        registerAndLogin("13800138000", "secret1");
        File file = File.createTempFile("avatar", ".jpg");
        // A 20,000-byte file filled with 7s; the download below must return exactly these bytes.
        byte[] bytes = new byte[20000];
        Arrays.fill(bytes, (byte) 7);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // One-element arrays let the anonymous listener hand values back to the test.
        final String[] url = new String[1];
        final int[] progress = new int[1];
        module.uploadAvatarImage(file.getPath(), new FileUploader.FileUploadListener() {
            @Override
            public void uploadSuccess(String u) {
                url[0] = u;
            }

            @Override
            public void uploadProgress(int current, int total) {
                progress[0] = current;
            }

            @Override
            public void uploadException(String msg) {
                // An upload error also fills url, which ends the wait, and the URL read below then
                // fails.
                url[0] = "error:" + msg;
            }
        });
        waitFor(() -> url[0] != null);
        assertTrue(progress[0] > 0);
        // The returned URL is served by the test server, and reading it back must give the
        // uploaded bytes.
        try (InputStream in = new URL(url[0]).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        Answer<Boolean> set = new Answer<>();
        module.updateAvatarUrl(url[0], set);
        assertTrue(set.await().value);
        // Overwriting the local avatar shows that the value read next came from the server.
        new SPUserManager(app).setAvatarUrl("local");
        Answer<User> info = new Answer<>();
        module.getUserInfo("13800138000", info);
        assertEquals(url[0], info.await().value.getAvatarUrl());
    }

    @Test
    public void logoutClearsTheStoreAndBroadcasts() throws Exception {
        registerAndLogin("13800138000", "secret1");
        assertEquals(Constant.NATIVE_LOGIN_MODE, module.getLoginMode());
        module.logout();
        assertFalse(module.isLogin());
        // getUser still returns an object after logout, but its username is null.
        assertNull(module.getUser().getUsername());
        assertNull(module.getLoginMode());
        assertTrue(broadcasts().contains("com.valnofen.usermodule.logout"));
    }

    @Test
    public void signedQueryIsAcceptedAndATamperedOneRefused() throws Exception {
        // Pins createMD5Str to the lowercase hex form, using the well-known MD5 of abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BusinessUtil.createMD5Str("abc"));
        String url = Constant.URL_ACCOUNT + "?action=UserNameExist&username=x";
        // The query goes straight to the account address, bypassing UserModule, signed by
        // createSignParameter for the UserNameExist action.
        String sign = BusinessUtil.createSignParameter(url, "UserNameExist");
        assertTrue(read(url + "&sign=" + sign).contains("\"result\":true"));
        // Appending y to the username changes the query after signing, so the same sign no longer
        // matches and the server answers Illegal_request.
        assertTrue(read(url + "y&sign=" + sign).contains("Illegal_request"));
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Collects one getToken answer; await returns once either a token or an error arrives, and
     * platform holds the login mode reported with the token.
     */
    private static class TokenAnswer implements UserModule.OnReceiveTokenListener {
        String token;
        String platform;
        String error;

        @Override
        public void onReceive(String token, String loginPlatform) {
            this.token = token;
            this.platform = loginPlatform;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }

        TokenAnswer await() throws Exception {
            waitFor(() -> token != null || error != null);
            return this;
        }
    }
}
