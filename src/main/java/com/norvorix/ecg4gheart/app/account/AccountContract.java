/*
 * Declares the account screen's presenter and view contract. The Presenter loads bind status,
 * binds or unbinds a third-party login source, logs out, and trades an auth code for a token. The
 * View receives each outcome.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.BindInfoModel;

public interface AccountContract {

    abstract class Presenter extends BasePresenter<AccountContract.View> {

        public Presenter(AccountContract.View view) {
            super(view);
        }

        abstract void bindList();
        abstract void bind(Context context,String source,String openId);
        abstract void unbind(Context context,String source);
        abstract void logout(Context context);
        abstract void getAccessToken(String code);
    }

    interface View extends BaseView<AccountContract.Presenter> {

        void bindListData(BindInfoModel model);
        void bindListError();
        /**
         * The source string is passed back unchanged, so the View knows which switch to update.
         */
        void bindSuccess(String source,boolean success);
        void unbindSuccess(String source,boolean success);

    }

}
