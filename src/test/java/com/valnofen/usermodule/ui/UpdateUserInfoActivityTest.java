/*
 * Exercises the profile editor, which loads the user's stored profile and saves to the server only
 * when nickname, sex, age or avatar differ. save() clicks save and waits for the expected toast,
 * clearing old toasts first. The tests cover input filtering of the nickname, refusals for no
 * change, an empty and a taken nickname, and the discard prompt on back. They also cover the
 * avatar path from camera or gallery through a crop activity, whose output file is uploaded and
 * then deleted.
 */
package com.valnofen.usermodule.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.ServerTestCase;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.dao.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile, avatar included. */
public class UpdateUserInfoActivityTest extends ServerTestCase {

    private UpdateUserInfoActivity open() {
        return Robolectric.buildActivity(UpdateUserInfoActivity.class).setup().get();
    }

    private static EditText nickname(UpdateUserInfoActivity activity) {
        return (EditText) activity.findViewById(R.id.et_1_user_info_nickname);
    }

    private static void save(UpdateUserInfoActivity activity, String toast) throws Exception {
        ShadowToast.reset();
        activity.findViewById(R.id.btn_1_save).performClick();
        // Both local refusals and server replies are awaited the same way, so one helper serves
        // each case.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savesTheEditedNicknameAndAgeKeepingTheStoredSex() throws Exception {
        userWith("13800138000", "小红", 2);
        UpdateUserInfoActivity activity = open();
        // The stored sex 2 shows up as the visible woman marker.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_1_user_info_woman).getVisibility());
        // the age alone, keeping the user's own nickname
        activity.findViewById(R.id.tv_1_user_info_age).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_set_age_custom_ok).performClick();
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_1_user_info_age)).getText().toString());
        // A change to the age alone counts as a change, and the nickname is sent unchanged.
        save(activity, "修改信息成功");
        Answer<User> info = new Answer<>();
        UserModule.getInstance().getUserInfo("13800138000", info);
        assertEquals(1, info.await().value.getAge());

        // A second save on the same screen must keep the sex and the age saved by the first one.
        nickname(activity).setText("小丽");
        save(activity, "修改信息成功");
        info = new Answer<>();
        UserModule.getInstance().getUserInfo("13800138000", info);
        assertEquals("小丽", info.await().value.getNickname());
        assertEquals(2, info.value.getSex());
        assertEquals(1, info.value.getAge());
    }

    @Test
    public void nicknameIsFilteredAndCutToNine() throws Exception {
        userWith("13800138000", "小红", 1);
        UpdateUserInfoActivity activity = open();
        // The space and "!" are dropped while the underscore and the Chinese character stay,
        // giving "abc_小".
        nickname(activity).setText("a b!c_小");
        assertEquals("abc_小", nickname(activity).getText().toString());
        // Ten characters are cut to the first nine.
        nickname(activity).setText("一二三四五六七八九十");
        assertEquals("一二三四五六七八九", nickname(activity).getText().toString());
    }

    @Test
    public void refusesNoChangeAnEmptyAndATakenNickname() throws Exception {
        userWith("13800138001", "小红", 1);
        userWith("13800138000", "小明", 1);
        UpdateUserInfoActivity activity = open();
        // An untouched form is refused before the nickname checks, and a taken nickname is found
        // only by the server.
        save(activity, "您的信息没有变动");
        nickname(activity).setText("");
        save(activity, "昵称不能为空");
        nickname(activity).setText("小红");
        save(activity, "昵称已存在");
    }

    @Test
    public void backAsksBeforeDiscardingAChange() throws Exception {
        userWith("13800138000", "小红", 1);
        UpdateUserInfoActivity unchanged = open();
        // With nothing changed, back finishes without asking.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        UpdateUserInfoActivity activity = open();
        activity.findViewById(R.id.rl_1_user_info_woman).performClick();
        activity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否放弃修改？", shadowOf(prompt).getMessage().toString());
        assertFalse(activity.isFinishing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the dialog click, so the finish is
        // visible afterwards.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void avatarFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
        userWith("13800138001", "小明", 1);
        userWith("13800138000", "小红", 1);
        UpdateUserInfoActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);

        // the camera, then a cancelled crop: nothing changes
        activity.findViewById(R.id.iv_1_user_info_head).performClick();
        // Item 0 is the camera. Its intent must name an EXTRA_OUTPUT location, so the result can
        // come back with null data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // A cancelled crop leaves the avatar unset, so the following save finds nothing changed.
        shadow.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        save(activity, "您的信息没有变动");

        // the gallery, then the crop's file
        activity.findViewById(R.id.iv_1_user_info_head).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop = shadow.getNextStartedActivityForResult();
        // The gallery's picked URI is handed to the crop as its input data.
        assertEquals(Uri.parse("content://media/external/images/media/7"), crop.intent.getData());
        File cropped = new File(activity.getCacheDir(), "crop_avatar.jpg");
        // Writes the crop output that the activity reads after the crop's OK.
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            out.write(new byte[4096]);
        }
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        // a taken nickname stops the save after the avatar is set; the retry needs no new upload
        nickname(activity).setText("小明");
        // The taken nickname stops the save after the avatar is already set. The retry must then
        // succeed with the avatar kept.
        save(activity, "昵称已存在");
        nickname(activity).setText("小丽");
        save(activity, "修改信息成功");

        // The saved avatar URL is read from SPUserManager and must point under the test server's
        // /files/. The cropped file must be gone after the upload.
        String avatarUrl = new SPUserManager(app).getAvatarUrl();
        assertTrue(avatarUrl, avatarUrl.startsWith("http://127.0.0.1:" + server.getPort() + "/files/"));
        assertFalse(cropped.exists());
    }
}
