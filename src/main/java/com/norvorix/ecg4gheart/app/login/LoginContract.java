package com.norvorix.ecg4gheart.app.login;

import android.app.Activity;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.UserModel;

/**
 * 登录契约类
 */
public interface LoginContract {

    /**
     * View
     */
    interface View extends BaseView<Presenter> {

        /**
         * 登录成功
         */
        void loginSuccess(UserModel data);

        /**
         * 验证码获取成功
         */
        void codeSuccess();

        /**
         * 获取验证码结果回调
         *
         * @param success
         */
        void smsCode1Callback(boolean success);

        /**
         * 手机号与WeChat或QQ号码未绑定
         *
         * @param openId
         * @param source
         */
        void userNotExist(String openId, String source);
    }

    /**
     * Presenter
     */
    abstract class Presenter extends BasePresenter<LoginContract.View> {
        public Presenter(LoginContract.View view) {
            super(view);
        }

        /**
         * 获取验证码
         *
         * @param phone
         * @param randStr
         * @param ticket
         */
        abstract void smsCode(String phone, String randStr, String ticket);

        /**
         * 获取验证码
         *
         * @param phone
         * @param randomKey
         */
        abstract void smsCode1(String phone, String randomKey);

        /**
         * 登录
         *
         * @param type
         * @param name
         * @param pwd
         */
        abstract void login(boolean type, String name, String pwd);

        /**
         * 微信认证登录
         */
        abstract void wxOAuth();

        /**
         * QQ认证登录
         */
        abstract void qqOAuth(Activity activity);

        /**
         * 获取第三方微信Token
         *
         * @param code
         */
        abstract void getAccessToken(String code);

        abstract void otherLogin(String openId, String source);

    }
}
