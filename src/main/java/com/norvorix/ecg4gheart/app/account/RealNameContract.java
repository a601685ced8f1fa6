/*
 * Pairs the real-name view and presenter: the presenter's package-private verify starts the check,
 * and the view's verifySuccess receives the submitted name, type code and number back once it
 * passes.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;

public interface RealNameContract {

    interface View extends BaseView<Presenter>{

        void verifySuccess(String realName, String idType, String idNumber);

    }

    abstract class Presenter extends BasePresenter<View>{
        public Presenter(View view) {
            super(view);
        }
        abstract void verify(Context context, String realName, String idType, String idNumber);
    }

}
