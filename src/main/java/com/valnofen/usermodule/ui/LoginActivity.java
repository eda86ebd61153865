/*
 * Signs the user in with a username and password, or through QQ or WeiBo, using the UserModule
 * singleton, and reports the outcome to the calling screen as RESULT_OK or RESULT_CANCELED. Each
 * login handler puts a new ProgressDialog into mDialog and starts an asynchronous login. The login
 * callbacks either show a failure toast or call finishSelf, which closes the screen only when
 * autoFinish is set. QQ and WeiBo results come back through onActivityResult, which forwards them
 * to the helper objects kept from loginQQ and loginWeiBo. Two broadcast receivers, registered in
 * onCreate and unregistered in onDestroy, let other components close the screen or just hide its
 * dialog.
 */
package com.valnofen.usermodule.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.business.QQLogin;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.UserModule.OnLoginListener;
import com.valnofen.usermodule.business.UserModule.OnPostListener;
import com.valnofen.usermodule.business.UserModule.UserSettings.LOGIN_PLATFORM;
import com.valnofen.usermodule.business.weibo.WeiBoLogin;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.valnofen.usermodule.ui.view.ClearEditText;
import com.goyourfly.ln.Ln;

/**
 *
 * 类描述：登陆界面
 */
public class LoginActivity extends ActionBarActivity {
    /**请求码**/
    public static final int INTENT_REQUEST_CODE = 36;
    /**登录成功自动关闭**/
    public static final String BUNDLE_AUTO_FINISH = "BUNDLE_AUTO_FINISH";
    /**
     * Action of the broadcast that makes an open login screen dismiss its dialog, set RESULT_OK
     * and finish, whatever autoFinish says.
     */
    public static final String BROADCAST_FINISH = "com.valnofen.usermodule.BROADCAST_FINISH";
    /**
     * Action of the broadcast that only hides the progress dialog and leaves the screen open.
     */
    public static final String BROADCAST_HIDE_PROGRESS_DIALOG = "com.valnofen.usermodule.BROADCAST_HIDE_PROGRESS_DIALOG";
    /**是否自动关闭**/
    private boolean autoFinish = true;
    private ClearEditText mEmailEdit;
    private ClearEditText mPwdEdit;
    /**
     * Back presses counted inside the 2-second window of onBackPressed, reset to 0 by a delayed
     * Handler task.
     */
    private int mBackKeyClickedNum;
    /**
     * The one progress dialog shared by all login paths; each click replaces it with a new
     * instance, so callbacks and receivers always act on the most recent one.
     */
    private ProgressDialog mDialog;
    private InputMethodManager mImm;
    /**
     * Kept so onActivityResult can forward results to it; null until the QQ button is pressed.
     */
    private QQLogin mQQLogin;
    /**
     * Kept for onActivityResult like mQQLogin; null until the WeiBo button is pressed.
     */
    private WeiBoLogin mWeiboLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is shown only when the user settings allow backing out of the login screen.
        actionBar.setDisplayHomeAsUpEnabled(UserModule.getInstance().userSettings().isBackOnLogin());
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.user_color_actionbar_color)));
        setContentView(R.layout.act_1_login);
        
        // The extra defaults to the field's current value, true, so a caller must pass false to
        // keep the screen open after a login.
        autoFinish = getIntent().getBooleanExtra(BUNDLE_AUTO_FINISH, autoFinish);
        
        initView();
        // When a user is already logged in, the screen returns RESULT_OK at once; finish() does
        // not stop onCreate, so the receivers below still get registered, which keeps the
        // unregister calls in onDestroy matched.
        if (UserModule.getInstance().isLogin()) {
            // 如果已保存了用户信息，则直接登入
            setResult(RESULT_OK);
            finish();
        }
        mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        registerReceiver(mFinishBroadcast, new IntentFilter(BROADCAST_FINISH));
        registerReceiver(mHideDialogReceiver, new IntentFilter(BROADCAST_HIDE_PROGRESS_DIALOG));
    }

    private void initView() {
        mEmailEdit = (ClearEditText) this.findViewById(R.id.et_1_login_email);
        mPwdEdit = (ClearEditText) this.findViewById(R.id.et_1_login_pwd);
        // QQ hides the WeiBo button, WEI_BO hides the QQ button and NONE hides both; any other
        // value leaves both visible.
        if (UserModule.getInstance().userSettings().getLoginPlatformSwitch() == LOGIN_PLATFORM.QQ) {
            findViewById(R.id.btn_login_WeiBo).setVisibility(View.GONE);
        } else if (UserModule.getInstance().userSettings().getLoginPlatformSwitch() == LOGIN_PLATFORM.WEI_BO) {
            findViewById(R.id.btn_login_QQ).setVisibility(View.GONE);
        } else if (UserModule.getInstance().userSettings().getLoginPlatformSwitch() == LOGIN_PLATFORM.NONE) {
            findViewById(R.id.btn_login_WeiBo).setVisibility(View.GONE);
            findViewById(R.id.btn_login_QQ).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 实现点击屏幕其他地方关闭输入法
        if (mImm.isActive()) {
            // Reached for touches that no child view consumes, so tapping empty space closes the
            // soft keyboard.
            mImm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without calling setResult, so the caller receives the default
            // RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle registerLayout
     *
     * @param view
     */
    public void onRegisterClick(View view) {
        // 跳转到注册界面
        Intent intent = new Intent(this, RegisterActivity.class);
        // onActivityResult treats request code 14 with RESULT_OK as a finished registration and
        // closes this screen as logged in.
        startActivityForResult(intent, 14);
    }

    /**
     * Handle forgetPasswordLayout
     *
     * @param view
     */
    public void onForgetPasswordClick(View view) {
        // 跳转到找回密码界面
        Intent intent = new Intent(this, FindPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Handle loginLayout
     *
     * @param view
     */
    public void onLoginClick(View view) {
        if (mImm.isActive()) {
            mImm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        // The dialog is created before validation but shown only when both checks pass.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("正在登录，请稍候");
        mDialog.setCancelable(true);

        // 获取用户输入的用户名和密码
        String username = mEmailEdit.getText().toString();
        String password = mPwdEdit.getText().toString();

        // The password is checked only after the username passes, so at most one validation toast
        // appears.
        if (UiUtil.isUsernameCorrect(username)) {
            if (UiUtil.isPassword(password)) {
                mDialog.show();
                UserModule.getInstance().login(username,
                        password, new OnPostListener<Boolean>() {

                            @Override
                            public void onSuccess(Boolean t) {
                                // finishSelf shows the toast, dismisses the dialog and returns
                                // RESULT_OK, but only when autoFinish is set.
                                finishSelf(getResources().getString(R.string.login_success));

                            }

                            @Override
                            public void onFailure(String msg) {
                                mDialog.dismiss();
                                // Connectivity is checked after the failure, so an offline device
                                // gets a fixed network message instead of the server's reason.
                                if (!UiUtil.isConnect(getApplicationContext())) {
                                    // 没有连接网络
                                    ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.login_fail)
                                            + ":" + "当前网络没有连接，请检查你的网络");
                                    return;
                                }
                                // The failure message is mapped through UiUtil.getErrorReason and
                                // appended after ":" to the login_fail text.
                                ToastUtil.showToast(LoginActivity.this,
                                        getResources().getString(R.string.login_fail) + ":" + UiUtil.getErrorReason(msg));

                            }
                        });
            } else {
                // 密码不规范
                ToastUtil.showToast(LoginActivity.this,
                        getResources().getString(R.string.tip_register_please_input_correct_password));
                mPwdEdit.requestFocus();

            }
        } else {
            // 用户名既不是手机号码也不是邮箱
            Ln.d("Username is neither phone nor email");
            ToastUtil.showToast(LoginActivity.this,
                    getResources().getString(R.string.please_input_correct_email_or_phone_number));

        }

    }

    public void onQQLoginClick(View view) {

        // Unlike password login, the dialog is shown at once, before the QQ flow starts.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("QQ登录中");
        mDialog.show();

        // The returned helper is kept so onActivityResult can hand it the QQ screen's result.
        mQQLogin = UserModule.getInstance().loginQQ(this, new OnLoginListener<Boolean>() {

                    @Override
                    public void onSuccess(Boolean t) {
                        mDialog.dismiss();
                        finishSelf(getResources().getString(R.string.login_success));
                    }

                    @Override
                    public void onFailure(String msg) {
                        mDialog.dismiss();
                        if (!UiUtil.isConnect(getApplicationContext())) {
                            // 没有连接网络
                            ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.login_fail)
                                    + ":" + "当前网络没有连接，请检查你的网络");
                            return;
                        }
                        ToastUtil.showToast(LoginActivity.this,
                                getResources().getString(R.string.login_fail) + ":" + UiUtil.getErrorReason(msg));
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling only dismisses the dialog; the login screen stays open for
                        // another attempt.
                        mDialog.dismiss();
                    }
                });

    }

    /**
     * Handle weibo login click.
     *
     * @param view the view
     */
    public void onWeiBoLoginClick(View view) {
        // 微博登入操作
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("微博登录中");
        mDialog.show();
        // The returned helper is kept for onActivityResult, as with QQ.
        mWeiboLogin = UserModule.getInstance().loginWeiBo(this,
                new OnLoginListener<Boolean>() {
            @Override
            public void onSuccess(Boolean t) {
                // WeiBo success uses its own success string; the dialog is dismissed inside
                // finishSelf.
                finishSelf(getResources().getString(R.string.login_wei_bo_success));
            }

            @Override
            public void onFailure(final String msg) {
                mDialog.dismiss();
                if (!UiUtil.isConnect(getApplicationContext())) {
                    // 没有连接网络
                    ToastUtil.showToast(LoginActivity.this, getResources().getString(R.string.login_fail) + ":"
                            + "当前网络没有连接，请检查你的网络");
                    return;
                }
                ToastUtil.showToast(LoginActivity.this,
                        getResources().getString(R.string.login_fail) + ":" + UiUtil.getErrorReason(msg));
            }

            @Override
            public void onCancel() {
                mDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 微博onActivityResult方法
        if (null != mWeiboLogin) {
            // Every result is forwarded to whichever helper exists, whatever its request code.
            mWeiboLogin.onActivityResult(requestCode, resultCode, data);
        }
        // QQonActivityResult方法：
        if (mQQLogin != null) {
            mQQLogin.onActivityResult(requestCode, resultCode, data);
        }
        // A cancelled result from any started activity clears a dialog still showing, for example
        // when the user backs out of the QQ or WeiBo screen.
        if (resultCode == RESULT_CANCELED && mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // After a successful registration, a non-cancelable dialog is shown and finishSelf(null)
        // closes the screen with RESULT_OK and no toast when autoFinish is set.
        if (14 == requestCode && RESULT_OK == resultCode) {

            mDialog = new ProgressDialog(this);
            mDialog.setMessage("正在登录，请稍候");
            mDialog.setCancelable(false);
            mDialog.show();
            // 注册完成,注册完成后回调过来。
            finishSelf(null);
        }

    }

    @Override
    public void onBackPressed() {
        // With confirmation on, the first press shows a toast and schedules a reset after 2000 ms.
        // Example: presses at 0 s and 1.5 s give a count of 2, which is above 1, so the screen
        // exits; a press at 2.5 s comes after the reset and counts as 1 again.
        if (UserModule.getInstance().userSettings().isConformOnBack()) {
            mBackKeyClickedNum++;
            if (mBackKeyClickedNum > 1) {
                // 点击两次后回到上一级
                setResult(RESULT_CANCELED);
                super.onBackPressed();
                return;
            }
            // 退出时显示toast提示，2s后重置
            ToastUtil.showToast(getApplicationContext(), "再点一次退出");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBackKeyClickedNum = 0;
                }
            }, 2000);
        } else {
            // Without confirmation, a single press leaves the screen with RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered unconditionally in onCreate, so both must be unregistered
        // here.
        unregisterReceiver(mFinishBroadcast);
        unregisterReceiver(mHideDialogReceiver);
    }

    /**
     * finish自己.
     */
    private void finishSelf(String toast) {
        // When autoFinish is false the method does nothing: no toast, no result and no finish.
        if (autoFinish) {
            if (toast != null) {
                ToastUtil.showToast(this, toast);
            }
            // mDialog is non-null here because every caller creates it before finishSelf can run.
            mDialog.dismiss();
            setResult(RESULT_OK);
            finish();
        }

    }

    /**
     * 关闭自己的广播.
     */
    private BroadcastReceiver mFinishBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike finishSelf, this ignores autoFinish and null-checks the dialog, because the
            // broadcast can arrive before any login attempt.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            LoginActivity.this.setResult(RESULT_OK);
            finish();
        }
    };
    /**
     * Hides a showing dialog but keeps the screen and its result unchanged.
     */
    private BroadcastReceiver mHideDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    };

}
