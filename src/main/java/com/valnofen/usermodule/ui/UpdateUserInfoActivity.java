/*
 * An edit screen for the user's nickname, sex, age and avatar, filled from the User that
 * SPUserManager has stored. One click listener routes taps to the handlers. Edits raise the
 * mModify counter, which decides whether saving does anything and whether leaving asks for
 * confirmation. Saving with a new avatar uploads the cropped file through UserModule, reporting
 * progress through a main-thread Handler, then stores the returned URL and only then sends
 * nickname, sex and age through updateUserInfo. Without a new avatar, updateUserInfo runs
 * directly, and it checks the nickname with the server before sending the updated User.
 */
package com.valnofen.usermodule.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.business.FileUploader;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.dao.User;
import com.valnofen.usermodule.ui.custom.CustomNumberPicker;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiConstant;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.goyourfly.ln.Ln;
import com.squareup.picasso.Picasso;

import java.io.File;

public class UpdateUserInfoActivity extends ActionBarActivity {

    private Context context;
    private EditText mEtNickname;
    private ImageView mAvatarIcon;
    private RelativeLayout mMan;
    private ImageView mManImage;
    private RelativeLayout mWoman;
    private ImageView mWomanImage;
    private TextView mTvAge;
    private CropImage mCropImage;
    private Button mSaveBtn;
    private UserModule mUserModule;
    private LinearLayout mLinearLayout;
    /**
     * The values 1 and 2 are what is read from and written to User's sex; setSex changes neither
     * checkmark for any other value.
     */
    private static final int SEX_MAN = 1;
    private static final int SEX_WOMAN = 2;
    private int sex = SEX_MAN;
    /**
     * Counts edits since the last successful save, and 0 means nothing changed. Besides real
     * edits, opening the age dialog and every upload progress callback also raise it.
     */
    private int mModify = 0;
    private Dialog mExitConfirmDialog;
    private int mAge;

    /**
     * These negative codes share msg.what with the progress percentages from 0 to 100, so they
     * cannot be mistaken for a progress value.
     */
    private final int uploadStart = -1;
    private final int uploadOk = -2;
    private final int uploadErr = -3;
    private Handler handler = null;
    /**
     * Holds the cropped avatar set in onCropOk; the upload reads it and the file is deleted once
     * its URL is stored.
     */
    private File mFile;
    /**
     * Chooses between the upload-then-save path and the plain save in saveUserInfo.
     */
    private boolean isHeadIconChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_modify_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.user_color_actionbar_color)));

        context = this;
        mUserModule = UserModule.getInstance();

        initView();
        refreshImageView();
    }

    private void initView() {
        mCropImage = new CropImage(this);
        mEtNickname = (EditText) findViewById(R.id.et_1_user_info_nickname);
        mAvatarIcon = (ImageView) findViewById(R.id.iv_1_user_info_head);
        mMan = (RelativeLayout) findViewById(R.id.rl_1_user_info_man);
        mManImage = (ImageView) findViewById(R.id.iv_1_user_info_man);
        mWoman = (RelativeLayout) findViewById(R.id.rl_1_user_info_woman);
        mWomanImage = (ImageView) findViewById(R.id.iv_1_user_info_woman);
        mTvAge = (TextView) findViewById(R.id.tv_1_user_info_age);
        mSaveBtn = (Button) findViewById(R.id.btn_1_save);
        mLinearLayout = (LinearLayout)findViewById(R.id.ll_1_user_info);

        // Listeners are attached before the stored values are loaded, but the nickname watcher is
        // added only after the setText below, so loading the screen leaves mModify at 0.
        setListener();
        SPUserManager spUserManager = new SPUserManager(this);
        User user = spUserManager.getUser();
        mEtNickname.setText(user.getNickname());
        // Puts the cursor after the loaded nickname.
        mEtNickname.setSelection(mEtNickname.getText().toString().length());
        mTvAge.setText(user.getAge()+"");
        // The field keeps the stored value even when it is neither constant, and that value is
        // saved unless the user taps a sex row.
        sex = user.getSex();
        setSex(sex);
        Log.d("UpdateUserInfoActivity","name="+user.getNickname()+"age="+user.getAge()+"sex="+user.getSex());
        mEtNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change counts, including the rewrite at setText below, which runs this
                // callback again. On that second pass the text is already filtered and short
                // enough, so oldStr equals newStr and it stops.
                mModify++;
                String oldStr = mEtNickname.getText().toString();
                String newStr = UiUtil.stringFilter(oldStr);
                // A filtered nickname longer than MAX_NICKNAME_LEN keeps its first
                // MAX_NICKNAME_LEN characters, and the cursor moves to its end.
                if (newStr.length()>UiConstant.MAX_NICKNAME_LEN) {
                    newStr = newStr.substring(0,UiConstant.MAX_NICKNAME_LEN);
                }
                if (!oldStr.equals(newStr)) {
                    mEtNickname.setText(newStr);
                    mEtNickname.setSelection(newStr.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Only the two checkmark images change here; callers assign the sex field themselves.
     */
    private void setSex(int sex) {
        if (sex == SEX_MAN) {
            mManImage.setVisibility(View.VISIBLE);
            mWomanImage.setVisibility(View.GONE);
        }else if (sex  == SEX_WOMAN) {
            mManImage.setVisibility(View.GONE);
            mWomanImage.setVisibility(View.VISIBLE);
        }
    }

    private void setListener() {
        ViewOnclickListener viewOnclickListener = new ViewOnclickListener();
        mAvatarIcon.setOnClickListener(viewOnclickListener);
        mMan.setOnClickListener(viewOnclickListener);
        mWoman.setOnClickListener(viewOnclickListener);
        mTvAge.setOnClickListener(viewOnclickListener);
        mSaveBtn.setOnClickListener(viewOnclickListener);
        mLinearLayout.setOnClickListener(viewOnclickListener);
    }

    private class ViewOnclickListener implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Each branch hides the soft keyboard first. A tap on the background layout does only
            // that.
            if (R.id.iv_1_user_info_head == v.getId()) {
                hideSoftInputFromWindow(v);
                onIconClick(mAvatarIcon);
            }
            else if (R.id.rl_1_user_info_man == v.getId()) {
                hideSoftInputFromWindow(v);
                mModify ++ ;
                sex = SEX_MAN;
                setSex(sex);
            }
            else if (R.id.rl_1_user_info_woman == v.getId()) {
                hideSoftInputFromWindow(v);
                mModify ++ ;
                sex = SEX_WOMAN;
                setSex(sex);
            }
            else if (R.id.tv_1_user_info_age == v.getId()) {
                hideSoftInputFromWindow(v);
                // This counts as an edit when the dialog opens, even if it is then cancelled.
                mModify ++ ;
                showSetAgeDlg(context);
            }
            else if (R.id.btn_1_save == v.getId()) {
                hideSoftInputFromWindow(v);
                onCompleteClick(mSaveBtn);
            }
            else if (R.id.ll_1_user_info == v.getId()) {
                hideSoftInputFromWindow(v);
            }
        }
    }

    public void hideSoftInputFromWindow(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void refreshImageView() {
        // The URL tested is the one on UserModule's user, but the image loaded is SPUserManager's
        // avatar URL. When the test fails the current image stays, such as a freshly cropped
        // bitmap.
        String url = mUserModule.getUser().getAvatarUrl();
        if (url != null && !url.equals("")) {
            SPUserManager spUserManager = new SPUserManager(this);
            Picasso
                    .with(this)
                    .load(spUserManager.getAvatarUrl())
                    .placeholder(R.drawable.drw_1_touxiang)
                    .noFade()
                    .into(mAvatarIcon)
            ;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow goes through onBackPressed so unsaved edits still ask for confirmation.
        if (itemId == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSetAgeDlg(Context con) {
        final AlertDialog dialog = new AlertDialog.Builder(con).create();
        Window window = dialog.getWindow();
        // The content is set after show() so it replaces the dialog's own layout. Clearing
        // FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear over it.
        dialog.show();
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.setContentView(R.layout.dialog);
        CustomNumberPicker pcAge = (CustomNumberPicker) window.findViewById(R.id.pc_dlg_set_age);
        TextView ok = (TextView) window.findViewById(R.id.btn_dlg_set_age_custom_ok);
        TextView cancel = (TextView) window.findViewById(R.id.btn_dlg_set_age_custom_cancel);
        // The picker allows ages from 0 to 150.
        pcAge.setMaxValue(150);
        pcAge.setMinValue(0);
        if (null != mTvAge) {
            // The age text is always written from an int, at load and on OK, so it parses back.
            pcAge.setValue(Integer.parseInt(mTvAge.getText().toString()));
        } else {
            pcAge.setValue(1);
        }
        // Blocking descendant focus keeps the picker's inner text field from taking keyboard
        // input, so the value changes only by scrolling.
        pcAge.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // mAge is seeded with the current value, so pressing OK without scrolling keeps the shown
        // age.
        mAge = pcAge.getValue();
        pcAge.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mAge = newVal;
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking 0 and pressing OK shows UiConstant.MIN_AGE instead.
                if (0 == mAge || -1 == mAge) {
                    mAge = UiConstant.MIN_AGE;
                }
                mTvAge.setText(mAge + "");
                dialog.dismiss();
            }
        });
    }

    public void onIconClick(View view) {
        getPhotoDialog().show();
        // The crop result arrives later through onActivityResult, so setting the listener after
        // showing the chooser still catches it. Each avatar tap replaces the previous listener.
        mCropImage.setCropListener(new CropImage.OnCropImageListener() {
            @Override
            public void onCropOk(File file) {
                mModify ++ ;
                isHeadIconChange = true;
                Ln.d("onCropOk:" + file.getPath());
                // The cropped file is shown at once as a preview and kept in mFile for the upload
                // at save time.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                mAvatarIcon.setImageBitmap(bitmap);
                mFile = file;
            }

            @Override
            public void onCancel() {
                Ln.d("onCancel");
            }
        });
    }

    public void onCompleteClick(View view) {
        saveUserInfo();
    }

    public void saveUserInfo() {
        // With no counted edits, the save shows a toast and sends nothing.
        if (mModify == 0) {
            ToastUtil.showToast(UpdateUserInfoActivity.this, "您的信息没有变动");
        }
        else {
            if (isHeadIconChange) {
                updateHeadIconAndUserInfo();
            }
            else {
                updateUserInfo();
            }
        }
    }

    public void updateHeadIconAndUserInfo() {
        String nickname = mEtNickname.getText().toString().trim();
        // The nickname is checked before uploading too, so an empty one stops the save before any
        // network call.
        if (nickname.isEmpty()) {
            ToastUtil.showToast(UpdateUserInfoActivity.this, getResources().getString(R.string.nickname_can_not_null));
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("上传中");
        progressDialog.setCancelable(false);
        // Created here on the main thread, so the dialog updates that upload callbacks send run on
        // the UI thread whichever thread those callbacks use.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == uploadOk) {
                    progressDialog.dismiss();
                    refreshImageView();
                }
                else if (msg.what == uploadStart) {
                    progressDialog.show();
                    // The dialog shows before its maximum is set to 100, which matches the
                    // percentages sent as progress.
                    progressDialog.setMax(100);
                }
                else if (msg.what == uploadErr) {
                    progressDialog.dismiss();
                }
                else {
                    progressDialog.setProgress(msg.what);
                    Ln.d("Progress:" + msg.what);
                }
            }
        };
        handler.sendEmptyMessage(uploadStart);
        // Chain: the upload returns a URL, updateAvatarUrl stores it, and only then does
        // updateUserInfo send nickname, sex and age.
        UserModule.getInstance().uploadAvatarImage( mFile.getPath(),  new FileUploader.FileUploadListener() {
            @Override
            public void uploadSuccess(String url) {
                UserModule.getInstance().updateAvatarUrl(url, new UserModule.OnPostListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        // The cropped file is deleted once its URL is stored, so a retry after a
                        // failed URL update uploads it again and one after a failed save does not.
                        mFile.delete();
                        // Cleared here, so a retry after a failed updateUserInfo skips the upload.
                        isHeadIconChange = false;
                        handler.sendEmptyMessage(uploadOk);
                        updateUserInfo();
                    }

                    @Override
                    public void onFailure(String error) {
                        Ln.e("upload pic error:"+error);
                        ToastUtil.showToast(UpdateUserInfoActivity.this, "上传图片失败：" + UiUtil.getErrorReason(error));
                        // isHeadIconChange stays true, so the next save uploads mFile again.
                        handler.sendEmptyMessage(uploadErr);
                    }
                });
            }

            @Override
            public void uploadProgress(int current, int total) {
                // For example, 512 of 2048 bytes gives 0.25, which is sent as message 25 and set
                // as the bar's progress.
                float progress = current / (float) total;
                handler.sendEmptyMessage((int) (progress * 100));
                Log.d("modify", "mModify=" + mModify);
                // Progress callbacks keep mModify above 0 until updateUserInfo succeeds and resets
                // it.
                mModify ++;
            }

            @Override
            public void uploadException(String error) {
                Ln.e("upload pic error:" + error);
                // Dismisses the progress dialog and leaves isHeadIconChange set, so saving again
                // retries the upload.
                handler.sendEmptyMessage(uploadErr);
                ToastUtil.showToast(UpdateUserInfoActivity.this, "上传图片失败：" + UiUtil.getErrorReason(error));
            }
        });
    }

    /**
     * Overwrites the stored user's nickname, sex and age, then saves unless the nickname was
     * changed to one the server reports as taken. The user's own nickname counts as taken there.
     */
    public void updateUserInfo() {

        String nickname = mEtNickname.getText().toString().trim();
        if (nickname.isEmpty()) {
            ToastUtil.showToast(UpdateUserInfoActivity.this, getResources().getString(R.string.nickname_can_not_null));
            return;
        }
        // The age comes from the displayed text, which the age dialog keeps numeric.
        int age = Integer.parseInt(mTvAge.getText().toString());
        SPUserManager spUserManager = new SPUserManager(this);
        final User user = spUserManager.getUser();
        // This comparison uses the stored nickname before setNickname overwrites it. For example,
        // stored "a" and typed "a" gives false, so the existence check below cannot block it.
        final boolean isNicknameChanged = !nickname.equals(user.getNickname());
        user.setNickname(nickname);
        user.setSex(sex);
        user.setAge(age);
        UserModule.getInstance().isNicknameExist(nickname, new UserModule.OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean isNicknameExist) {
                if (isNicknameExist && isNicknameChanged) {
                    ToastUtil.showToast(UpdateUserInfoActivity.this, getResources().getString(R.string.nickname_is_exist));
                } else {
                    UserModule.getInstance().updateUserInfo(user, new UserModule.OnPostListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean data) {
                            ToastUtil.showToast(UpdateUserInfoActivity.this, "修改信息成功");
                            // After the reset, a later save shows the no-change toast and back
                            // exits without asking.
                            mModify = 0;
                            isHeadIconChange = false;
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastUtil.showToast(UpdateUserInfoActivity.this, "修改信息失败:" + UiUtil.getErrorReason(error));
                        }
                    });
                }
            }

            @Override
            public void onFailure(String error) {
                // When the existence check fails, the updated User is not sent.
                ToastUtil.showToast(UpdateUserInfoActivity.this, "修改信息失败:" + UiUtil.getErrorReason(error));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results are passed to CropImage, which reports the crop through the
        // listener set in onIconClick.
        mCropImage.onActivityResult(requestCode, resultCode, data);
    }

    public Dialog getPhotoDialog() {
        // Item 0 takes a photo with the camera; any other item opens the gallery.
        final String[] items = new String[]{"拍照", "相册选择"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择图片");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    mCropImage.takePicture(Uri.fromFile(new File("")));
                } else {
                    mCropImage.openGallery();
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onBackPressed() {
        // The confirmation dialog is built on first use and reused. A back press while it is
        // showing dismisses it instead of leaving.
        if (mModify > 0) {
            if (mExitConfirmDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("是否放弃修改？");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Confirming leaves without saving, discarding every pending edit.
                        finish();
                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                mExitConfirmDialog = builder.create();
            }
            if (mExitConfirmDialog.isShowing()) {
                mExitConfirmDialog.dismiss();
            }
            else {
                mExitConfirmDialog.show();
            }

        } else {
            // With no counted edits, back leaves at once.
            finish();
        }

    }
}
