/*
 * Pairs the base info view with its presenter. The presenter loads the user model, uploads an
 * image file and submits field changes, and it reports each success through the matching view
 * callback.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.UserModel;

import java.io.File;
import java.util.HashMap;

public interface BaseInfoContract {

    interface View extends BaseView<Presenter> {
        void baseInfoSuccess(UserModel model);
        void uploadImageSuccess(String url);
        /**
         * Receives the same map that was submitted, so the view can apply the new values itself.
         */
        void uploadInfoSuccess(HashMap<String, String> params);
    }

    abstract class Presenter extends BasePresenter<BaseInfoContract.View> {

        public Presenter(View view) {
            super(view);
        }


        abstract void baseInfo(Context context);
        abstract void uploadImage(File file);
        abstract void updateInfo(Context context, HashMap<String, String> params);
    }


}
