/*
 * Changes the password after checking the old and new values locally and requiring them to differ,
 * then sends them through UserModule.updatePassword, which reports back asynchronously. One shared
 * click listener routes the visibility checkbox, the OK button and the surrounding layout to
 * showing or masking the new password, submitting, or hiding the soft keyboard. A text watcher
 * shows the visibility checkbox only while the new-password field holds text. The screen finishes
 * on success and stays open with a toast on any failure.
 */
package com.valnofen.usermodule.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.UserModule.OnPostListener;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.valnofen.usermodule.ui.view.ClearEditText;
import com.goyourfly.ln.Ln;

/**
 * 类描述：修改密码
 */
public class UpdatePasswordActivity extends ActionBarActivity {

    private ClearEditText mOldPwdEdit;
    private ClearEditText mNewPwdEdit;
    private CheckBox mVisiblePwdImage;
    private Button mOkBtn;
    private InputMethodManager mImm;
    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_update_pwd);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.user_color_actionbar_color)));
        mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // initView must run before setListener, because setListener attaches listeners to the
        // views it looks up.
        initView();
        setListener();
    }

    private void initView() {
        mOldPwdEdit = (ClearEditText) this.findViewById(R.id.et_1_old_pwd);
        mNewPwdEdit = (ClearEditText) this.findViewById(R.id.et_1_new_pwd);
        mVisiblePwdImage = (CheckBox) this.findViewById(R.id.iv_1_visible_pwd);
        mOkBtn = (Button) this.findViewById(R.id.btn_1_ok);
        mLinearLayout = (LinearLayout) this.findViewById(R.id.ll_1_modify_pwd);
    }

    private void setListener() {

        ViewOnclickListener listener = new ViewOnclickListener();
        mVisiblePwdImage.setOnClickListener(listener);
        mOkBtn.setOnClickListener(listener);
        mLinearLayout.setOnClickListener(listener);
        // Only the new-password field is watched, so the checkbox reflects that field alone.
        mNewPwdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 设置是否显示密码图标
                if (s.length() > 0) {
                    mVisiblePwdImage.setVisibility(View.VISIBLE);
                } else {
                    mVisiblePwdImage.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Dispatches by view id, so the three registered views share one instance.
     */
    private class ViewOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 密码是否可见
            if (R.id.iv_1_visible_pwd == v.getId()) {
                playVisiblePwd();
            } else if (R.id.btn_1_ok == v.getId()) {
                onUpdatePassword();
            } else if (R.id.ll_1_modify_pwd == v.getId()) {
                // 如果软键盘弹出，点击edittext外层隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Uses the clicked layout's window token to close the keyboard when the user taps
                // outside the edit fields.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

    }

    /**
     * 设置密码可见或隐藏.
     */
    private void playVisiblePwd() {
        // The caret position is read first and restored after the transformation is swapped, so
        // the cursor stays where the user left it.
        int selection = mNewPwdEdit.getSelectionStart();
        // Checked shows the new password as plain text; unchecked masks it again.
        if (mVisiblePwdImage.isChecked()) {
            mNewPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mNewPwdEdit.setSelection(selection);
        } else {
            mNewPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mNewPwdEdit.setSelection(selection);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // back到上一级
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, so both leave the screen the same way.
            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle ModifyPassword layout. <br/>
     * 处理修改密码布局
     *
     */
    public void onUpdatePassword() {
        // The keyboard is closed first so toasts and the result are not hidden behind it.
        if (mImm.isActive()) {
            mImm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        }

        // 获取用户输入的旧密码和新密码
        String oldPassword = mOldPwdEdit.getText().toString();
        String newPassword = mNewPwdEdit.getText().toString();
        // 旧密码是否规范
        if (UiUtil.isPassword(oldPassword)) {
            if (UiUtil.isPassword(newPassword)) {
                // Reads fresh text from both fields; equals is case-sensitive, so "Abc123" and
                // "abc123" count as different.
                if (!mOldPwdEdit.getText().toString().equals(mNewPwdEdit.getText().toString())) {

                    // No progress dialog is shown; only the callback decides whether the screen
                    // finishes.
                    UserModule.getInstance().updatePassword(oldPassword, newPassword, new OnPostListener<Boolean>() {
                                @Override
                                public void onSuccess(Boolean t) {
                                    Ln.v("修改密码成功");
                                    ToastUtil.showToast(UpdatePasswordActivity.this, "修改密码成功");
                                    finish();
                                }

                                @Override
                                public void onFailure(String msg) {
                                    // The server message is mapped through UiUtil.getErrorReason,
                                    // and the fields keep their values for another try.
                                    ToastUtil.showToast(UpdatePasswordActivity.this,
                                            "修改密码失败：" + UiUtil.getErrorReason(msg));
                                }
                            }
                    );

                } else {
                    // 旧密码与新密码不能一样
                    Ln.v("修改密码失败" + mNewPwdEdit);
                    ToastUtil.showToast(this, "新旧密码一致,请重新输入");
                    mNewPwdEdit.requestFocus();
                }

            } else {
                // 密码不符合要求密码
                Ln.v("修改密码失败" + mNewPwdEdit);
                ToastUtil.showToast(this, getResources().getString(R.string.tip_register_please_input_correct_password));
                mNewPwdEdit.requestFocus();
            }

        } else {
            // 密码不符合要求旧密码
            Ln.v("修改密码失败" + mOldPwdEdit);
            ToastUtil.showToast(this, getResources().getString(R.string.tip_register_please_input_correct_password));
            mOldPwdEdit.requestFocus();
        }
    }
}
