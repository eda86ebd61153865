/*
 * Drives QQ sign-in through the Tencent auth SDK in two steps: authorise the app, then fetch the
 * user's profile and hand it back as a NetUserObject together with the QQ openId. One QQAuth
 * instance, made in the constructor from Constant.QQ_APP_ID, holds the session and token shared by
 * both steps. loginQQ wires the two IUiListener callbacks to a single QQLoginListener. The hosting
 * Activity is expected to pass its results to onActivityResult so the authorisation step can
 * complete.
 */
package com.valnofen.usermodule.business;

import android.app.Activity;
import android.content.Intent;

import com.valnofen.usermodule.business.net.obj.NetUserObject;
import com.valnofen.usermodule.business.util.Constant;
import com.google.gson.Gson;
import com.goyourfly.ln.Ln;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin {
    private QQAuth mQQAuth;
    private Activity mActivity;

    public QQLogin(Activity context) {
        mActivity = context;
        // QQAuth gets the application context, while the Activity itself is kept for the login
        // screen and the UserInfo requests.
        mQQAuth = QQAuth.createInstance(Constant.QQ_APP_ID, context.getApplicationContext());
    }

    public interface QQLoginListener {

        /**
         * 授权成功
         */
        void onLoginSuccess();

        /**
         * 授权失败
         */
        void onLoginFail(String error);

        /**
         * 授权取消
         */
        void onLoginCancel();

        /**
         * 获取第三方账号，注册用户
         *
         * @param openId
         */
        void onGetUserInfoSuccess(String openId, NetUserObject userInfo);

        /**
         * 获取第三方账号信息失败
         */
        void onGetUserInfoFail(String error);

        /**
         * 取消获取第三方账号
         */
        void onGetUserInfoCancel();
    }

    public void loginQQ(final QQLoginListener loginListener) {
        Ln.v("qq登录");
        // 获取QQ用户信息的回调(第二次跳转)
        final IUiListener getUserInfoIuiListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                Ln.v("获取用户信息：" + new Gson().toJson(response));
                try {
                    // A missing or empty response ends the flow with a fixed message rather than a
                    // JSON parse error.
                    if (response == null || response.toString().isEmpty()) {
                        Ln.v("用户信息为空");
                        loginListener.onGetUserInfoFail("用户信息为空");
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(response.toString());
                    // getInt throws JSONException when ret is absent, and the catch below turns
                    // that into onGetUserInfoFail; only ret 0 counts as success.
                    int ret = jsonObject.getInt("ret");
                    if (ret == 0) {
                        NetUserObject userInfo = new NetUserObject();
                        String nickName = jsonObject.optString("nickname");
                        String iconUrl = jsonObject.optString("figureurl_qq_2");
                        String sex = jsonObject.optString("gender");
                        Ln.v("第三方信息,性别:" + sex);
                        // Gender text maps to sex codes: "男" gives 1, "女" gives 2, and anything
                        // else, including the empty string optString returns for a missing field,
                        // leaves sex unset.
                        if ("男".equals(sex.trim())) {
                            userInfo.setSex(1);
                        } else if ("女".equals(sex.trim())) {
                            userInfo.setSex(2);
                        }
                        userInfo.setNickname(nickName);
                        userInfo.setAvatarUrl(iconUrl);
                        Ln.v("从qq中获取到的数据:" + userInfo.toString());
                        // The openId is read from the shared QQAuth token, not from this response.
                        loginListener.onGetUserInfoSuccess(mQQAuth.getQQToken().getOpenId(), userInfo);
                    } else {
                        Ln.v("QQ getUserInfo 返回码："+ret+" 错误描述： "+ jsonObject.optString("msg"));
                        // Non-zero codes are reported as "ret,msg", for example ret 5 with msg "m"
                        // gives "5,m".
                        loginListener.onGetUserInfoFail(ret+","+jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    Ln.e(e);
                    loginListener.onGetUserInfoFail(e.getMessage());
                }
            }

            @Override
            public void onError(UiError uiError) {
                Ln.v("获取用户信息：" + new Gson().toJson(uiError));
                // The UiError is serialised with Gson so the listener gets all of its fields as
                // one string.
                loginListener.onGetUserInfoFail(new Gson().toJson(uiError));
            }

            @Override
            public void onCancel() {
                loginListener.onGetUserInfoCancel();
            }
        };

        // 授权回调(第一次跳转)
        IUiListener loginUiListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // onLoginSuccess fires before the openId check, so a missing openId ends the flow
                // after this call with no further callback.
                loginListener.onLoginSuccess();
                Ln.v("登录成功：" + response.toString());
                if (mQQAuth == null || mQQAuth.getQQToken().getOpenId() == null) return;
                Ln.v("获取用户信息");
                UserInfo userInfo = new UserInfo(mActivity, mQQAuth, mQQAuth.getQQToken());
                userInfo.getUserInfo(getUserInfoIuiListener);
            }

            @Override
            public void onError(UiError result) {
                Ln.v("登录失败 result:" + result.toString());
                loginListener.onLoginFail(new Gson().toJson(result));
            }

            @Override
            public void onCancel() {
                //cancel表示取消登陆
                Ln.v("取消登录");
                loginListener.onLoginCancel();
            }
        };

        // A still-valid session skips authorisation and onLoginSuccess entirely and goes straight
        // to fetching user info; with a null mQQAuth nothing happens and no callback fires.
        if (mQQAuth != null && !mQQAuth.isSessionValid()) {
            mQQAuth.login(mActivity, "get_user_info,get_simple_userinfo", loginUiListener);
        } else if (mQQAuth != null) {
            // 授权仍有效,直接获取用户信息
            new UserInfo(mActivity, mQQAuth, mQQAuth.getQQToken()).getUserInfo(getUserInfoIuiListener);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mQQAuth != null) {
            mQQAuth.onActivityResult(requestCode, resultCode, data);
        }
    }

}
