package com.valnofen.usermodule.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.net.obj.NetGetVerifyCode;
import com.valnofen.usermodule.business.util.Constant;
import com.valnofen.usermodule.ui.util.DialogUtil;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.valnofen.usermodule.ui.view.ClearEditText;
import com.valnofen.usermodule.ui.view.DelayButton;
import com.goyourfly.ln.Ln;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * First registration step: the user enters a phone number or email, a password and a verification
 * code. It listens to the countdown button so the username field stays locked while a code is
 * pending.
 */
public class RegisterEmailFragment extends Fragment implements DelayButton.OnDelayListener{


    private DelayButton mGetVerificationBtn;
    private CheckBox mVisiblePwdImage,mCheck;
    public ClearEditText mEmailEdit, mPwdEdit;
    public EditText mVerificationEdit;
    private Button mNextBtn;
    private TextView mRegisterProtocolText;
    private LinearLayout mLinearLayout;

    private View view;
    private NetGetVerifyCode mVerifyCodeObject;
    private SmsContent mSmsContent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // 监听短信,收到验证码短信时自动填入
        mSmsContent = new SmsContent(getActivity(), new Handler());
        getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, mSmsContent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_1_phone_validation, null);
        init(view);
        setListener();
        return view;
    }

    public void init(View view) {
        mEmailEdit = (ClearEditText) view.findViewById(R.id.et_1_email);
        mPwdEdit = (ClearEditText) view.findViewById(R.id.et_1_pwd);
        mVerificationEdit = (EditText) view.findViewById(R.id.et_1_verification);
        mVisiblePwdImage = (CheckBox) view.findViewById(R.id.iv_1_visible_pwd);
        mNextBtn = (Button) view.findViewById(R.id.btn_1_next);
        mGetVerificationBtn = (DelayButton) view.findViewById(R.id.btn_1_get_verification_code);
        mCheck = (CheckBox) view.findViewById(R.id.cb_1_register_agree);
        mRegisterProtocolText = (TextView) view.findViewById(R.id.tv_1_register_user_protocol);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.ll_1_register_validation);
    }

    private void setListener() {
        mVisiblePwdImage.setOnClickListener(mOnClickListener);
        mGetVerificationBtn.setOnClickListener(mOnClickListener);
        mGetVerificationBtn.setDelayListener(this);
        mNextBtn.setOnClickListener(mOnClickListener);
        mRegisterProtocolText.setOnClickListener(mOnClickListener);
        mLinearLayout.setOnClickListener(mOnClickListener);

        mEmailEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is enabled only while the username has non-whitespace text.
                if(s.toString().trim().length() > 0){
                    mGetVerificationBtn.setEnabled(true);
                }else {
                    mGetVerificationBtn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPwdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The visibility toggle is shown whenever the password is non-empty; unlike the
                // username check, whitespace counts here.
                if (s.length() > 0){
                    mVisiblePwdImage.setVisibility(View.VISIBLE);
                } else {
                    mVisiblePwdImage.setVisibility(View.GONE);
                }
            }

        });
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.iv_1_visible_pwd == v.getId()) {
                playVisiblePwd();
            } else if (R.id.btn_1_next == v.getId()) {
                onNextStepClick();
            } else if (R.id.btn_1_get_verification_code == v.getId()) {
                onGetVerifyCodeClick(mGetVerificationBtn);
            }else if(R.id.tv_1_register_user_protocol == v.getId()){
                DialogUtil.getConfirmDialog(getActivity(),"用户条款",getResources().getString(R.string.user_protocol),"确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }else if(R.id.ll_1_register_validation == v.getId()){
                // A tap on the surrounding layout, outside the inputs, hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
            }
        }
    };

    private void playVisiblePwd() {
        // Switching the transformation method can move the caret, so the position is read first
        // and restored afterwards.
        int selection = mPwdEdit.getSelectionStart();
        // Checked shows the password as plain text; unchecked masks it again.
        if (mVisiblePwdImage.isChecked()) {
            mPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mPwdEdit.setSelection(selection);
        } else {
            mPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mPwdEdit.setSelection(selection);
        }
    }

    /**
     * Starts a 120-second countdown on the button before any network call. Every failure path
     * calls stop() so the user can ask again at once. A successful send leaves the countdown
     * running.
     */
    public void onGetVerifyCodeClick(final View view) {
        final String username = mEmailEdit.getText().toString();
        if (null == username || username.trim().isEmpty()) {
            ToastUtil.showToast(getActivity(), "请输入用户名");
            return;
        }

        if (!UiUtil.isUsernameCorrect(username)) {
            Ln.d("Username is neither phone nor email");
            ToastUtil.showToast(getActivity(), "用户名不正确");
            return;
        }
        ((DelayButton) view).delay(120);
        // 判断用户名是否存在
        UserModule.getInstance().isUsernameExist(username, new UserModule.OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // True means the username is already registered, so the countdown is stopped and
                // no code is requested.
                if (result) {
                    ((DelayButton) view).stop();
                    ToastUtil.showToast(getActivity(), "用户名已存在");
                    return;
                } else if (UiUtil.isPhoneNumber(username)) {
                    Ln.d("Username is phone");
                    UserModule.getInstance().getPhoneVerifyCode(username, new UserModule.OnPostListener<NetGetVerifyCode>() {
                                @Override
                                public void onSuccess(NetGetVerifyCode body) {
                                    // Keeping this response is what later lets the Next step
                                    // proceed. A newer successful send replaces it.
                                    mVerifyCodeObject = body;
                                    Ln.d("验证码已发送，请查收");
                                    ToastUtil.showToast(getActivity(), "验证码已发送，请查收");
                                }

                                @Override
                                public void onFailure(String err) {
                                    Ln.d("验证码发送失败，请重试:" + err);
                                    ToastUtil.showToast(getActivity(), "验证码发送失败，请重试");
                                    ((DelayButton) view).stop();
                                }
                            }

                    );
                } else if (UiUtil.isEmail(username)) {
                    Ln.d("Username is email");
                    UserModule.getInstance().getEmailVerifyCode(username, new UserModule.OnPostListener<NetGetVerifyCode>() {
                        @Override
                        public void onSuccess(NetGetVerifyCode body) {
                            mVerifyCodeObject = body;
                            Ln.d("验证码已发送，请查收");
                            ToastUtil.showToast(getActivity(), "验证码已发送，请查收");
                        }

                        @Override
                        public void onFailure(String err) {
                            Ln.d("验证码发送失败，请重试:" + err);
                            ToastUtil.showToast(getActivity(), "验证码发送失败，请重试");
                            ((DelayButton) view).stop();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String err) {
               Ln.d("验证码发送失败，请重试");
               ToastUtil.showToast(getActivity(), "验证码发送失败，请重试");
               ((DelayButton) view).stop();
            }
        });
    }

    private void onNextStepClick() {
        String username = mEmailEdit.getText().toString();
        String password = mPwdEdit.getText().toString();
        String verifyCode = mVerificationEdit.getText().toString();

        if (mVerificationEdit == null) {
            ToastUtil.showToast(getActivity(), "请输入验证码");
            mVerificationEdit.requestFocus();
            return;
        }

        // Checks run in this order: username, password, code requested, code format, agreement
        // ticked. The first failure shows a toast and focuses the matching field.
        if(UiUtil.isUsernameCorrect(username)){
            if(UiUtil.isPassword(password)){
                // Non-null only after at least one code was sent successfully; its identifier goes
                // to register() together with the typed code.
                if(null != mVerifyCodeObject){
                    if(UiUtil.isVerifyCode(verifyCode)){
                        if(!mCheck.isChecked()){
                            ToastUtil.showToast(getActivity(), "请同意aigo使用条款");
                        }else{
                            // The identifier ties this request to the code response stored
                            // earlier.
                            UserModule.getInstance().register(username, password, verifyCode, mVerifyCodeObject.getIdentifier(),
                                    new UserModule.OnPostListener<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean result) {
                                            Ln.d("注册成功");
                                            ToastUtil.showToast(getActivity(), "注册成功");
                                            // 跳转到下一步
                                            startRegisterInfoFragment();
                                        }

                                        @Override
                                        public void onFailure(String err) {
                                            Ln.d("注册失败：" + err);
                                            ToastUtil.showToast(getActivity(), "注册失败:" + UiUtil.getErrorReason(err));
                                        }
                                    });
                        }
                    }else{
                        ToastUtil.showToast(getActivity(), "请输入正确的验证码");
                        mVerificationEdit.requestFocus();
                    }
                }else{
                    ToastUtil.showToast(getActivity(), "请先获取验证码");
                    mVerificationEdit.requestFocus();
                }
            }else{
                ToastUtil.showToast(getActivity(), getResources().getString(R.string.tip_register_please_input_correct_password));
                mPwdEdit.requestFocus();
            }
        }else{
            Ln.d("Username is neither phone nor email");
            ToastUtil.showToast(getActivity(), getResources().getString(R.string.please_input_correct_email_or_phone_number));
            mEmailEdit.requestFocus();
        }

    }

    private void startRegisterInfoFragment(){
        RegisterInfoFragment rif = new RegisterInfoFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // The first two animations play going forward; the last two play when Back pops this
        // transaction.
        tx.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        tx.replace(R.id.fl_1_register, rif,"PhoneValidationFragment");
        // Adding to the back stack lets Back return to this form.
        tx.addToBackStack(null);
        tx.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 自定义标题
        SpannableStringBuilder ssb = new SpannableStringBuilder(getResources()
                .getString(R.string.register));
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(
                R.color.apptheme_color));
        // The colour span covers the whole title. EXCLUSIVE_INCLUSIVE means text appended at the
        // end also takes the colour.
        ssb.setSpan(fcs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(ssb);
    }

    /**
     * Inner class so it can reach this fragment's edit fields. It only acts once it is registered
     * as an observer.
     */
    public class SmsContent extends ContentObserver {

        public final static String SMS_URI_INBOX = "content://sms/inbox";

        private Activity activity = null;
        private String smsContent = "";

        public SmsContent(Activity activity, Handler handler) {
            super(handler);
            this.activity = activity;

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Reads unread messages from Constant.RECEIVER_SMS_NUMBER, newest first, so the first
            // row is the latest one.
            // 读取收件箱中指定号码的短信
            Cursor cursor = activity.managedQuery(Uri.parse(SMS_URI_INBOX), new String[] { "_id", "address", "body", "read" }, "address=? and read=?",
                    new String[] { Constant.RECEIVER_SMS_NUMBER, "0" }, "date desc");

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    String smsbody = cursor.getString(cursor.getColumnIndex("body"));
                    Log.d("smsbody","smsbody received");
                    // Every non-digit is removed, so all digits in the body are joined. For
                    // example, "code 4821, valid 5 min" becomes "48215".
                    String regEx = "[^0-9]";
                    Pattern p = Pattern.compile(regEx);
                    Matcher m = p.matcher(smsbody);

                    smsContent = m.replaceAll("").trim();
                    // The code is filled in only when both email and password are non-blank.
                    if(!( mEmailEdit.getText().toString().trim().isEmpty()) && !(mPwdEdit.getText().toString().trim().isEmpty())){
                        mVerificationEdit.setText(smsContent);
                    }
                }
            }
        }
    }

    /**
     * While the countdown runs, the username cannot be edited or cleared, so the pending code
     * stays bound to the username it was sent for. onFinish undoes both.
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
        mEmailEdit.setEnabled(true);
        mEmailEdit.setClearVisible(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(mSmsContent);
    }

}
