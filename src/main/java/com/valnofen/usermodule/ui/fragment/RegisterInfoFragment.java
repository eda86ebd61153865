/*
 * Collects a newly registered user's profile: avatar, nickname, sex and age. It also saves that
 * profile or lets the user skip. One click listener routes taps to the avatar picker, the sex
 * toggles, the age dialog, save and skip. Completing first re-runs auto-login, then either uploads
 * the cropped avatar and stores its URL before updating the profile, or updates the profile
 * directly. The static mModify counter gates saving, and isHeadIconChange selects the path. mFile,
 * sex and mAge are filled by UI callbacks and read when saving. Success and skip both end in
 * okFinish, which reports RESULT_OK, finishes the activity and sends a broadcast.
 */
package com.valnofen.usermodule.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.valnofen.usermodule.ui.CropImage;
import com.valnofen.usermodule.ui.custom.CustomNumberPicker;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiConstant;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.valnofen.usermodule.ui.view.ClearEditText;
import com.goyourfly.ln.Ln;
import com.squareup.picasso.Picasso;

import java.io.File;

public class RegisterInfoFragment extends Fragment {

    /**
     * Sex codes written into the User. The sex field starts at -1 when nothing is picked and is
     * sent as -1 in that case.
     */
    private static final int SEX_MAN = 1;
    private static final int SEX_WOMAN = 2;
    private LinearLayout mLinearLayout;
    private RelativeLayout mMan;
    private RelativeLayout mWoman;
    public ImageView mManImage;
    public ImageView mWomanImage;
    public TextView mAgeText;
    private TextView mSkip;
    private Button mCompleteBtn;

    private int sex = -1;
    private int mAge;
    private CropImage mCropImage;
    /**
     * Count of edits, shared by every instance because it is static. saveUserInfo refuses to save
     * while it is 0, and only a successful profile update resets it.
     */
    public static int mModify = 0;
    /**
     * Upload states use negative message codes so they can never collide with progress
     * percentages, which run from 0 to 100.
     */
    private final int uploadStart = -1;
    private final int uploadOk = -2;
    private final int uploadErr = -3;
    private Handler handler = null;
    /**
     * The cropped avatar file, set by onCropOk and uploaded by updateHeadIconAndUserInfo.
     */
    private File mFile;
    /**
     * Set when a crop succeeds, and cleared once the URL is stored or the profile update succeeds.
     * While true, saving goes through the avatar upload path.
     */
    private boolean isHeadIconChange = false;

    public ImageView mAvatarIcon;
    public ClearEditText mNickNameEdit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout_ parameters from the XML are
        // not applied.
        View view = inflater.inflate(R.layout.frag_1_registration_info, null);
        init(view);
        refreshImageView();
        // Auto-login is started with no listener, so its result is not observed here;
        // onCompleteClick logs in again before saving.
        UserModule.getInstance().autoLogin(null);
        return view;
    }

    public void init(View view) {
        mCropImage = new CropImage(getActivity());
        mAvatarIcon = (ImageView) view.findViewById(R.id.iv_1_user_info_head);
        mNickNameEdit = (ClearEditText) view.findViewById(R.id.et_1_user_info_nickname);
        mMan = (RelativeLayout) view.findViewById(R.id.rl_1_user_info_man);
        mManImage = (ImageView) view.findViewById(R.id.iv_1_user_info_man);
        mWoman = (RelativeLayout) view.findViewById(R.id.rl_1_user_info_woman);
        mWomanImage = (ImageView) view.findViewById(R.id.iv_1_user_info_woman);
        mAgeText = (TextView) view.findViewById(R.id.tv_user_info_age);
        mCompleteBtn = (Button) view.findViewById(R.id.btn_1_complete);
        mSkip = (TextView) view.findViewById(R.id.tv_1_skip);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.ll_1_registration_info);
        setListener();
        mNickNameEdit
                .addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        // Filter the nickname and cut it to at most 9 characters
                        String oldStr = mNickNameEdit.getText().toString();
                        String newStr = UiUtil.stringFilter(oldStr);
                        // Any change that leaves non-empty filtered text counts as an edit,
                        // including the extra callback caused by the setText below.
                        if (newStr != null && !newStr.isEmpty())
                            mModify++;
                        if (newStr.length() > UiConstant.MAX_NICKNAME_LEN) {
                            newStr = newStr.substring(0, UiConstant.MAX_NICKNAME_LEN);
                        }
                        // Rewriting the text fires this watcher again. On that second pass the
                        // filtered text equals the current text, so the recursion stops after one
                        // extra call.
                        if (!oldStr.equals(newStr)) {
                            mNickNameEdit.setText(newStr);
                            // setText resets the cursor, so it is moved back to the end of the
                            // corrected text.
                            mNickNameEdit.setSelection(newStr.length());
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
    }


    private void setListener() {
        mAvatarIcon.setOnClickListener(mOnClickListener);
        mLinearLayout.setOnClickListener(mOnClickListener);
        mMan.setOnClickListener(mOnClickListener);
        mWoman.setOnClickListener(mOnClickListener);
        mAgeText.setOnClickListener(mOnClickListener);
        mSkip.setOnClickListener(mOnClickListener);
        mCompleteBtn.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tapping the avatar, man, woman or age counts as an edit even if the value ends up
            // unchanged. Complete, skip and the background tap do not count.
            if (R.id.iv_1_user_info_head == v.getId()) {
                mModify++;
                hideSoftInputFromWindow(v);
                onIconClick(mAvatarIcon);
            } else if (R.id.rl_1_user_info_man == v.getId()) {
                mModify++;
                hideSoftInputFromWindow(v);
                mManImage.setVisibility(View.VISIBLE);
                mWomanImage.setVisibility(View.GONE);
                sex = SEX_MAN;
            } else if (R.id.rl_1_user_info_woman == v.getId()) {
                mModify++;
                hideSoftInputFromWindow(v);
                mManImage.setVisibility(View.GONE);
                mWomanImage.setVisibility(View.VISIBLE);
                sex = SEX_WOMAN;
            } else if (R.id.tv_user_info_age == v.getId()) {
                mModify++;
                hideSoftInputFromWindow(v);
                showSetAgeDlg(getActivity());
            } else if (R.id.btn_1_complete == v.getId()) {
                // Saving runs asynchronously, so the keyboard is hidden before any result arrives.
                onCompleteClick();
                hideSoftInputFromWindow(v);
            } else if (R.id.tv_1_skip == v.getId()) {
                // Skip ends registration with RESULT_OK without saving anything.
                okFinish();
            } else if (R.id.ll_1_registration_info == v.getId()) {
                hideSoftInputFromWindow(v);
            }

        }
    };

    public void hideSoftInputFromWindow(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    public void refreshImageView() {
        // The null/empty check reads the module's user, but the image actually loaded is the URL
        // stored by SPUserManager. The placeholder shows until Picasso finishes, and noFade shows
        // the result without a fade-in.
        String url = UserModule.getInstance().getUser().getAvatarUrl();

        if (url != null && !url.equals("")) {
            SPUserManager userManager = new SPUserManager(getActivity());
            Picasso.with(getActivity())
                    .load(userManager.getAvatarUrl())
                    .placeholder(R.drawable.drw_1_touxiang)
                    .noFade()
                    .into(mAvatarIcon);
        }
    }

    private void showSetAgeDlg(Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        Window window = dialog.getWindow();
        // The content view is set after show(), because AlertDialog installs its own layout when
        // it is first shown and would replace a view set earlier. Clearing FLAG_ALT_FOCUSABLE_IM
        // lets the dialog window take keyboard focus.
        dialog.show();
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.setContentView(R.layout.dialog);
        CustomNumberPicker selectAge = (CustomNumberPicker) window.findViewById(R.id.pc_dlg_set_age);
        TextView ok = (TextView) window.findViewById(R.id.btn_dlg_set_age_custom_ok);
        TextView cancel = (TextView) window.findViewById(R.id.btn_dlg_set_age_custom_cancel);

        // The picker range is 0 to 150. The default comes from the age label, which must hold an
        // integer or parseInt throws.
        selectAge.setMaxValue(150);
        selectAge.setMinValue(0);
        if (mAgeText != null) {
            int defaultValue = Integer.parseInt(mAgeText.getText().toString());
            selectAge.setValue(defaultValue);
        } else {
            selectAge.setValue(1);
        }

        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // age is chosen by scrolling rather than typing.
        selectAge.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // mAge starts at the shown value, so pressing OK without scrolling keeps the current age.
        // Reopening the dialog resets mAge here, which discards a value scrolled before a cancel.
        mAge = selectAge.getValue();

        selectAge.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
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
            public void onClick(View view) {
                // A picked 0 or a leftover -1 is replaced with MIN_AGE before it is shown. For
                // example, scrolling to 0 and pressing OK puts MIN_AGE in the label, not 0.
                if (mAge == 0 || mAge == -1) {
                    mAge = UiConstant.MIN_AGE;
                }
                mAgeText.setText(mAge + "");

                dialog.dismiss();
            }
        });
    }

    public void onCompleteClick() {

        // Login is re-run so the save happens with a session. If login fails, nothing is saved and
        // only a toast is shown.
        UserModule.getInstance().autoLogin(new UserModule.OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                saveUserInfo();
            }

            @Override
            public void onFailure(String error) {
                ToastUtil.showToast(getActivity(), "完善信息失败：登录失败");
            }
        });


    }

    public void saveUserInfo() {
        // If no edit was counted, nothing is sent to the server.
        if (mModify == 0) {
            ToastUtil.showToast(getActivity(), "您的信息没有变动");
            return;
        }

        if (isHeadIconChange) {
            updateHeadIconAndUserInfo();
        } else {
            updateUserInfo();
        }
    }

    public void updateHeadIconAndUserInfo() {

        // The nickname is checked before uploading, so an empty nickname never triggers an image
        // upload.
        String nickname = mNickNameEdit.getText().toString().trim();
        if (nickname.isEmpty()) {
            ToastUtil.showToast(getActivity(),
                    getResources().getString(R.string.nickname_can_not_null));
            return;
        }

        // The dialog uses a horizontal bar and cannot be dismissed by the user. It closes only on
        // the uploadOk or uploadErr message.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("上传中");
        progressDialog.setCancelable(false);

        // Negative messages are upload states, anything else is the progress in percent
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == uploadOk) {
                    progressDialog.dismiss();
                    refreshImageView();
                } else if (msg.what == uploadStart) {
                    progressDialog.show();
                    progressDialog.setMax(100);
                } else if (msg.what == uploadErr) {
                    progressDialog.dismiss();
                } else {
                    // Any non-negative code is a percentage, for example 25 sets the bar to a
                    // quarter of its max of 100.
                    progressDialog.setProgress(msg.what);
                    Ln.d("Progress:" + msg.what);
                }

            }
        };

        // Sending the message queues it, so the dialog is shown once this method returns rather
        // than immediately.
        handler.sendEmptyMessage(uploadStart);


        // This path runs only when isHeadIconChange is true, which is set in onCropOk together
        // with mFile.
        UserModule.getInstance().uploadAvatarImage(mFile.getPath(), new FileUploader.FileUploadListener() {
            @Override
            public void uploadSuccess(String url) {
                UserModule.getInstance().updateAvatarUrl(url, new UserModule.OnPostListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        // The cropped file is deleted once its URL is stored, so a retry after a
                        // failed URL update uploads it again and one after a failed save does not.
                        mFile.delete();
                        isHeadIconChange = false;
                        handler.sendEmptyMessage(uploadOk);
                        // The profile update starts only after the avatar URL is stored, so the
                        // saved profile goes out after the new avatar is in place.
                        updateUserInfo();
                    }

                    @Override
                    public void onFailure(String error) {
                        Ln.e("upload pic error:" + error);
                        ToastUtil.showToast(getActivity(), "上传图片失败：" + UiUtil.getErrorReason(error));
                        // isHeadIconChange stays true after this failure, so the next Complete
                        // retries the whole upload.
                        handler.sendEmptyMessage(uploadErr);
                    }
                });
            }

            @Override
            public void uploadProgress(int current, int total) {
                // The progress is converted to a percentage, for example 512 of 2048 bytes gives
                // rate 0.25 and sends message 25.
                float rate = (float) current / total;
                handler.sendEmptyMessage((int) (rate * 100));
                Log.d("modify", "mModify=" + mModify);
                mModify++;
            }

            @Override
            public void uploadException(String error) {
                Ln.e("upload pic error:" + error);
                // This also leaves isHeadIconChange true, so a later save starts the upload again.
                handler.sendEmptyMessage(uploadErr);
                ToastUtil.showToast(getActivity(), "上传图片失败：" + UiUtil.getErrorReason(error));
            }
        });

    }

    public void updateUserInfo() {

        String nickname = mNickNameEdit.getText().toString().trim();
        if (nickname.isEmpty()) {
            ToastUtil.showToast(getActivity(),
                    getResources().getString(R.string.nickname_can_not_null));
            return;
        }
        // The age label must hold an integer. It is filled by the age dialog.
        int age = Integer.parseInt(mAgeText.getText().toString());

        SPUserManager userManager = new SPUserManager(getActivity());
        // The stored User is changed locally and sent as a whole, so fields this screen does not
        // edit keep their stored values.
        final User user = userManager.getUser();
        user.setNickname(nickname);
        user.setSex(sex);
        user.setAge(age);
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("完善信息中");
        progressDialog.show();
        // The nickname is checked for uniqueness first. The profile is updated only if the server
        // reports the nickname as unused.
        UserModule.getInstance().isNicknameExist(nickname, new UserModule.OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                if (data) {
                    progressDialog.dismiss();
                    ToastUtil.showToast(getActivity(), getResources().getString(R.string.nickname_is_exist));
                } else {
                    UserModule.getInstance().updateUserInfo(user, new UserModule.OnPostListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean data) {
                            progressDialog.dismiss();
                            ToastUtil.showToast(getActivity(), "修改信息成功");
                            // The edit count and avatar flag are reset before finishing, so a
                            // later save on another instance starts from no changes.
                            mModify = 0;
                            isHeadIconChange = false;
                            okFinish();
                        }

                        @Override
                        public void onFailure(String error) {
                            progressDialog.dismiss();
                            // On failure, mModify and isHeadIconChange keep their values, so
                            // pressing Complete again retries with the same choices.
                            ToastUtil.showToast(getActivity(), "修改信息失败:" + UiUtil.getErrorReason(error));
                        }
                    });
                }
            }

            @Override
            public void onFailure(String error) {
                progressDialog.dismiss();
                ToastUtil.showToast(getActivity(), "修改信息失败:" + UiUtil.getErrorReason(error));
            }
        });

    }


    public void okFinish() {
        // The result is set before finish() so the calling activity receives RESULT_OK. The
        // broadcast lets other components react to the end of registration.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        getActivity().sendBroadcast(new Intent("com.valnofen.usermodule.registerFinish"));
    }


    public void onIconClick(View view) {
        // The crop callback is registered on every avatar tap, before any photo result can arrive
        // through onActivityResult.
        getPhotoDialog().show();
        mCropImage.setCropListener(new CropImage.OnCropImageListener() {
            @Override
            public void onCropOk(File file) {
                // A successful crop shows the decoded image at once and stores the file, but
                // nothing is uploaded until Complete is pressed.
                mModify++;
                isHeadIconChange = true;
                Ln.d("onCropOk:" + file.getPath());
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to mCropImage, which receives this fragment as the
        // caller; that is how camera and gallery results reach the crop listener.
        mCropImage.onActivityResult(this, requestCode, resultCode, data);
    }

    public Dialog getPhotoDialog() {

        final String items[] = {"拍照", "相册选择"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择图片");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Item 0 opens the camera; any other index opens the gallery.
                if (item == 0) {
                    mCropImage.takePicture(RegisterInfoFragment.this, Uri.fromFile(new File("")));
                } else {
                    mCropImage.openGallery(RegisterInfoFragment.this);
                }
            }
        });
        return builder.create();
    }


}
