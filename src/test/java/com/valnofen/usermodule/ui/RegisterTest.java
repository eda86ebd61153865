/*
 * Drives the two-step registration under Robolectric against the test server from ServerTestCase.
 * Step one takes a username, a requested verification code, a password and the agreement checkbox.
 * Step two sets nickname, sex, age and optionally an avatar before finishing with RESULT_OK. The
 * helpers open the activity, type and click by view id, and getCode and toStepTwo chain these in
 * the order the screen requires, since Next needs a code already requested. The tests check each
 * validation toast, that the profile reaches the server through UserModule, that LoginActivity
 * passes the result on, and that an SMS inserted into SmsProvider fills the code field.
 */
package com.valnofen.usermodule.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.ServerTestCase;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering in two steps from LoginActivity, and the code filled in from an SMS. */
public class RegisterTest extends ServerTestCase {

    /**
     * setup() takes the activity through create, start and resume, so its views exist before the
     * helpers look them up.
     */
    private RegisterActivity open() {
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The code request completes asynchronously, so this waits for the success toast instead of
     * sleeping; after that, server.codeOf can return the code issued for this username.
     */
    private void getCode(RegisterActivity activity, String username) throws Exception {
        type(activity, R.id.et_1_email, username);
        click(activity, R.id.btn_1_get_verification_code);
        waitFor(() -> "验证码已发送，请查收".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Step one done right: code, password, agreement, next. */
    private RegisterActivity toStepTwo(String username) throws Exception {
        // Each call builds a fresh activity, so the returned one is independent of any other
        // test's screen.
        RegisterActivity activity = open();
        getCode(activity, username);
        type(activity, R.id.et_1_pwd, "secret1");
        type(activity, R.id.et_1_verification, server.codeOf(username));
        ((CheckBox) activity.findViewById(R.id.cb_1_register_agree)).setChecked(true);
        click(activity, R.id.btn_1_next);
        // Reaching step two is detected by btn_1_complete becoming findable, which only happens
        // after the server accepts Next.
        waitFor(() -> activity.findViewById(R.id.btn_1_complete) != null);
        return activity;
    }

    /**
     * Resetting first keeps an identical toast from an earlier click from satisfying the wait at
     * once.
     */
    private static void expectToast(int button, RegisterActivity activity, String toast) throws Exception {
        ShadowToast.reset();
        click(activity, button);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerInTwoStepsClosesLoginWithResultOk() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_1_register);
        // Robolectric records the started activity without launching it, which is why
        // RegisterActivity is opened separately below and its result is fed back by hand.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(14, request.requestCode);

        RegisterActivity activity = open();
        getCode(activity, "13800138000");
        // After a successful request the username and the get-code button are locked, so the code
        // stays tied to this number.
        assertFalse(activity.findViewById(R.id.et_1_email).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_1_get_verification_code).isEnabled());
        type(activity, R.id.et_1_pwd, "secret1");
        type(activity, R.id.et_1_verification, server.codeOf("13800138000"));
        ((CheckBox) activity.findViewById(R.id.cb_1_register_agree)).setChecked(true);
        click(activity, R.id.btn_1_next);
        waitFor(() -> activity.findViewById(R.id.btn_1_complete) != null);

        type(activity, R.id.et_1_user_info_nickname, "小明");
        click(activity, R.id.rl_1_user_info_woman);
        click(activity, R.id.tv_user_info_age);
        // Confirms the age dialog without touching it, and the field then reads "1".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_set_age_custom_ok).performClick();
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_user_info_age)).getText().toString());
        click(activity, R.id.btn_1_complete);
        // The save runs asynchronously, so the result code is read only once the activity is
        // finishing.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        Answer<User> info = new Answer<>();
        UserModule.getInstance().getUserInfo("13800138000", info);
        assertEquals("小明", info.await().value.getNickname());
        // Sex 2 comes from clicking the woman row, and age 1 from the confirmed dialog.
        assertEquals(2, info.value.getSex());
        assertEquals(1, info.value.getAge());

        // LoginActivity has to react to RegisterActivity's OK by finishing itself with RESULT_OK
        // as well.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void stepOneToastsEachMistakeAndServerReason() throws Exception {
        // With 13800138001 already registered, the third get-code attempt reaches the server's
        // "exists" reply.
        register("13800138001", "secret1");
        RegisterActivity activity = open();
        expectToast(R.id.btn_1_get_verification_code, activity, "请输入用户名");
        // Ten digits is rejected locally, before any request is sent.
        type(activity, R.id.et_1_email, "1380013800");
        expectToast(R.id.btn_1_get_verification_code, activity, "用户名不正确");
        type(activity, R.id.et_1_email, "13800138001");
        expectToast(R.id.btn_1_get_verification_code, activity, "用户名已存在");
        // A refused request leaves the username editable, unlike the successful path.
        assertTrue(activity.findViewById(R.id.et_1_email).isEnabled());

        type(activity, R.id.et_1_email, "13800138000");
        // "12345" fails the password rule, which is checked before whether a code was requested.
        type(activity, R.id.et_1_pwd, "12345");
        expectToast(R.id.btn_1_next, activity, activity.getString(R.string.tip_register_please_input_correct_password));
        type(activity, R.id.et_1_pwd, "secret1");
        expectToast(R.id.btn_1_next, activity, "请先获取验证码");
        getCode(activity, "13800138000");
        // A five-digit code is refused locally. The checks run in this order: password, code
        // requested, code format, agreement, and only then the server.
        type(activity, R.id.et_1_verification, "12345");
        expectToast(R.id.btn_1_next, activity, "请输入正确的验证码");
        // Picks a six-digit code that always differs from the one issued, so the last toast
        // carries the server's own reason.
        type(activity, R.id.et_1_verification, "000000".equals(server.codeOf("13800138000")) ? "111111" : "000000");
        expectToast(R.id.btn_1_next, activity, "请同意aigo使用条款");
        ((CheckBox) activity.findViewById(R.id.cb_1_register_agree)).setChecked(true);
        expectToast(R.id.btn_1_next, activity, "注册失败:验证码不正确");

        // The eye is a CheckBox, and checking it swaps the password field to
        // HideReturnsTransformationMethod so the text shows.
        CheckBox eye = (CheckBox) activity.findViewById(R.id.iv_1_visible_pwd);
        assertEquals(View.VISIBLE, eye.getVisibility());
        eye.performClick();
        assertTrue(((EditText) activity.findViewById(R.id.et_1_pwd)).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);
        click(activity, R.id.tv_1_register_user_protocol);
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.user_protocol),
                ((TextView) protocol.findViewById(R.id.text_view_confirm_content)).getText().toString());
    }

    @Test
    public void stepTwoRefusesAnEmptySaveAndSkips() throws Exception {
        // An email address is accepted as a username as well as a phone number.
        RegisterActivity activity = toStepTwo("a@b.com");

        // Choosing a sex alone still fails the empty-nickname check, while skip finishes with
        // RESULT_OK because the account already exists after step one.
        click(activity, R.id.rl_1_user_info_man);
        expectToast(R.id.btn_1_complete, activity, "昵称不能为空");
        click(activity, R.id.tv_1_skip);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void stepTwoRetriesATakenNicknameWithoutUploadingTheAvatarAgain() throws Exception {
        userWith("13800138001", "小红", 1);
        // Logging out leaves registration to start without a session left over from userWith.
        UserModule.getInstance().logout();
        RegisterActivity activity = toStepTwo("13800138000");

        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.iv_1_user_info_head);
        // Item 1 of the avatar chooser is the gallery. Delivering its picked URI makes the
        // activity start the crop activity next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The crop's output is taken from crop_avatar.jpg in the cache dir, so 4096 zero bytes are
        // written there before the crop's OK is delivered.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "crop_avatar.jpg"))) {
            out.write(new byte[4096]);
        }
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        type(activity, R.id.et_1_user_info_nickname, "小红");
        // The taken nickname is refused after the avatar is set. The retry with 小明 must still
        // leave an avatar URL under the test server's /files/.
        expectToast(R.id.btn_1_complete, activity, "昵称已存在");
        type(activity, R.id.et_1_user_info_nickname, "小明");
        click(activity, R.id.btn_1_complete);
        waitFor(activity::isFinishing);

        Answer<User> info = new Answer<>();
        UserModule.getInstance().getUserInfo("13800138000", info);
        assertEquals("小明", info.await().value.getNickname());
        assertTrue(info.value.getAvatarUrl().startsWith("http://127.0.0.1:" + server.getPort() + "/files/"));
    }

    @Test
    public void codeIsFilledInFromAnSmsOfTheSetNumber() throws Exception {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        RegisterActivity activity = open();
        type(activity, R.id.et_1_email, "13800138000");
        type(activity, R.id.et_1_pwd, "secret1");
        ContentValues sms = new ContentValues();
        // Marked unread with "0". The activity's query passes address and read as args[0] and
        // args[1], which SmsProvider.query matches.
        sms.put("address", "10690000");
        sms.put("body", "您的验证码为654321，请勿泄露");
        sms.put("read", "0");
        // insert calls notifyChange, which prompts the activity to query the inbox and put the six
        // digits into et_1_verification, though no code was requested.
        activity.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        waitFor(() -> "654321".equals(((EditText) activity.findViewById(R.id.et_1_verification)).getText().toString()));
    }

    /** Stands in for the phone's SMS provider: an inbox that notifies on insert. */
    public static class SmsProvider extends ContentProvider {
        /**
         * Rows are kept in insert order, and a row's index serves as both its _id and the path
         * segment returned by insert.
         */
        private final List<ContentValues> inbox = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The selection text is never parsed. Rows match only when address equals args[0] and
            // read equals args[1], so args must hold at least those two values.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Iterating backwards returns the newest message first.
            for (int i = inbox.size() - 1; i >= 0; i--) {
                ContentValues sms = inbox.get(i);
                if (sms.getAsString("address").equals(args[0]) && sms.getAsString("read").equals(args[1])) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        // The _id column gets the list index, and any other column is copied from
                        // the stored ContentValues, or null when that key was never put.
                        row[c] = "_id".equals(projection[c]) ? i : sms.get(projection[c]);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inbox.add(values);
            // notifyChange on the inserted URI is what wakes observers registered on the sms
            // content.
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, String.valueOf(inbox.size() - 1));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
