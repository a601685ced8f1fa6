/*
 * Pairs the family info presenter with its view. The presenter declares the family info,
 * interpretation count and unbind requests, and the view declares the callbacks each request
 * reports to, including the error callback for family info.
 */
package com.norvorix.ecg4gheart.app.family;

import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.FamilyInfoModel;
import com.norvorix.ecg4gheart.model.UserModel;

import java.util.List;

public interface FamilyInfoContract {

    abstract class Presenter extends BasePresenter<View> {
        public Presenter(View view) {
            super(view);
        }

        abstract void familyInfo(Context context);

        abstract void dataInterpret(Context context, List<String> userIds);

        abstract void unbind(Context context, UserModel model);
    }

    interface View extends BaseView<Presenter> {
        void loadFamilyInfoSuccess(FamilyInfoModel infoModel, List<UserModel> users);

        void loadFamilyInfoError();

        void interpretSuccess(int total, int count, int left);

        void unbidSuccess(UserModel model);
    }
}
