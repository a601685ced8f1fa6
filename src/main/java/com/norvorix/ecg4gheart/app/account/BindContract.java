/*
 * Pairs the account screen's callbacks with the presenter's server actions. The view asks the
 * presenter to send codes, bind, cancel or reset, and the presenter answers through the matching
 * View method once the server reports success.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.UserModel;

public interface BindContract {

    interface View extends BaseView<Presenter> {

        /**
         * false makes BindActivity open the image verification page.
         */
        void smsCode1Callback(boolean success);

        void codeSuccess();

        void bindSuccess(UserModel model);

        void cancelSuccess();

        void resetPwdSuccess();
    }

    abstract class Presenter extends BasePresenter<View> {

        public Presenter(View view) {
            super(view);
        }


        /**
         * The abstract methods are package-private, so only presenters in this package can
         * implement them.
         */
        abstract void smsCode1(String phone, String randomString);

        abstract void smsCode(String phone, String randstr, String ticket);

        abstract void bind(String openId, String source, String phone, String password, String code);

        abstract void cancel(Context context, String phone, String code);

        abstract void resetPassword(String phone, String pwd, String code);

    }

}
