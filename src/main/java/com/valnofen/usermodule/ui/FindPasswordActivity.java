/*
 * Password reset screen built on two requests. The get-code button validates the username, starts
 * the button's delay(120) countdown, checks with UserModule that the username exists, then asks
 * for a phone or email code. The OK button sends the username, the new password, the typed code
 * and the stored reply's identifier to resetPassword. mVerifyCodeObject links the two: it is set
 * only by a successful send and read only by onOkClick, so OK is refused until a code has been
 * sent. The username field is locked while the countdown runs, any failure stops the countdown
 * early, and a successful reset closes the activity.
 */
package com.valnofen.usermodule.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.UserModule.OnPostListener;
import com.valnofen.usermodule.business.net.obj.NetGetVerifyCode;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.valnofen.usermodule.ui.view.ClearEditText;
import com.valnofen.usermodule.ui.view.DelayButton;
import com.goyourfly.ln.Ln;

/**
 * 类描述：找回密码，用手机号或邮箱收到的验证码重设密码
 */
public class FindPasswordActivity extends ActionBarActivity implements DelayButton.OnDelayListener {

    private ClearEditText mEmailEdit;
    private ClearEditText mPwdEdit;
    private EditText mVerificationEdit;
    private DelayButton mGetVerificationBtn;
    private Button mOkBtn;
    /**最近一次成功获取的验证码应答，重设密码时要用它的identifier**/
    private NetGetVerifyCode mVerifyCodeObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_find_pwd);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.user_color_actionbar_color)));
        initView();
        setListener();
    }

    private void initView() {
        mEmailEdit = (ClearEditText) findViewById(R.id.et_1_email);
        mGetVerificationBtn = (DelayButton) findViewById(R.id.btn_1_get_verification_code);
        mVerificationEdit = (EditText) findViewById(R.id.et_1_verification);
        mPwdEdit = (ClearEditText) findViewById(R.id.et_1_pwd);
        mOkBtn = (Button) findViewById(R.id.btn_1_ok);
    }

    private void setListener() {
        // The activity acts as the delay listener, and through mOnClickListener it also handles
        // clicks on both buttons.
        mGetVerificationBtn.setDelayListener(this);
        mGetVerificationBtn.setOnClickListener(mOnClickListener);
        mOkBtn.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.btn_1_get_verification_code == v.getId()) {
                onGetVerifyCodeClick();
            } else if (R.id.btn_1_ok == v.getId()) {
                onOkClick();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, but the call still falls through to super, whose result is what
        // gets returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 倒计时先开始，任何失败都stop()，以便马上重试；发送成功则倒计时继续。
     */
    private void onGetVerifyCodeClick() {
        final String username = mEmailEdit.getText().toString();
        // What counts as a valid username follows the configured login way, so under EMAIL a phone
        // number is turned away here.
        if (!UiUtil.isUsernameCorrect(username)) {
            Ln.d("Username is neither phone nor email");
            ToastUtil.showToast(this, getResources().getString(R.string.please_input_correct_email_or_phone_number));
            mEmailEdit.requestFocus();
            return;
        }
        mGetVerificationBtn.delay(120);
        // Built once and shared by the phone and email requests; it also serves as the failure
        // path of the existence check.
        final OnPostListener<NetGetVerifyCode> verifyCodeListener = new OnPostListener<NetGetVerifyCode>() {
            @Override
            public void onSuccess(NetGetVerifyCode body) {
                // Overwrites any earlier reply, so the identifier used later belongs to the latest
                // successful send.
                mVerifyCodeObject = body;
                Ln.d("验证码已发送，请查收");
                ToastUtil.showToast(FindPasswordActivity.this, "验证码已发送，请查收");
            }

            @Override
            public void onFailure(String err) {
                Ln.d("验证码发送失败，请重试:" + err);
                ToastUtil.showToast(FindPasswordActivity.this, "验证码发送失败，请重试");
                mGetVerificationBtn.stop();
            }
        };
        // 找回密码要求用户名已存在
        UserModule.getInstance().isUsernameExist(username, new OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Boolean.TRUE.equals treats a null result the same as false, so the countdown
                // stops and no code is requested.
                if (!Boolean.TRUE.equals(result)) {
                    mGetVerificationBtn.stop();
                    ToastUtil.showToast(FindPasswordActivity.this, "用户名不存在");
                } else if (UiUtil.isPhoneNumber(username)) {
                    UserModule.getInstance().getPhoneVerifyCode(username, verifyCodeListener);
                } else {
                    UserModule.getInstance().getEmailVerifyCode(username, verifyCodeListener);
                }
            }

            @Override
            public void onFailure(String err) {
                verifyCodeListener.onFailure(err);
            }
        });
    }

    /**
     * 检查顺序同注册：用户名、密码、是否已获取验证码、验证码格式。
     */
    private void onOkClick() {
        String username = mEmailEdit.getText().toString();
        String password = mPwdEdit.getText().toString();
        String verifyCode = mVerificationEdit.getText().toString();

        if (!UiUtil.isUsernameCorrect(username)) {
            Ln.d("Username is neither phone nor email");
            ToastUtil.showToast(this, getResources().getString(R.string.please_input_correct_email_or_phone_number));
            mEmailEdit.requestFocus();
            return;
        }
        if (!UiUtil.isPassword(password)) {
            ToastUtil.showToast(this, getResources().getString(R.string.tip_register_please_input_correct_password));
            mPwdEdit.requestFocus();
            return;
        }
        // mVerifyCodeObject is never cleared in this class. After the countdown ends and the
        // username is edited, this check still passes using the earlier reply.
        if (null == mVerifyCodeObject) {
            ToastUtil.showToast(this, "请先获取验证码");
            mVerificationEdit.requestFocus();
            return;
        }
        // Checks the format only, exactly six digits; the code itself is not compared with
        // anything locally.
        if (!UiUtil.isVerifyCode(verifyCode)) {
            ToastUtil.showToast(this, "请输入正确的验证码");
            mVerificationEdit.requestFocus();
            return;
        }
        UserModule.getInstance().resetPassword(username, password, verifyCode, mVerifyCodeObject.getIdentifier(),
                new OnPostListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Ln.d("密码重置成功");
                        ToastUtil.showToast(FindPasswordActivity.this, "密码重置成功");
                        finish();
                    }

                    @Override
                    public void onFailure(String err) {
                        Ln.d("密码重置失败:" + err);
                        // The raw error is mapped to display text through UiUtil.getErrorReason,
                        // and unknown codes are shown as they came.
                        ToastUtil.showToast(FindPasswordActivity.this, "密码重置失败:" + UiUtil.getErrorReason(err));
                    }
                });
    }

    /**
     * 倒计时期间锁定用户名，使验证码对应发送时的用户名
     */
    @Override
    public void onStartDelay(int second) {
        mEmailEdit.setEnabled(false);
        mEmailEdit.setClearVisible(false);
    }

    @Override
    public void onRun(int second) {
    }

    @Override
    public void onFinish() {
        // Reverses onStartDelay once the countdown finishes, making the username editable again.
        mEmailEdit.setEnabled(true);
        mEmailEdit.setClearVisible(true);
    }
}
