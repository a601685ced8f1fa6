/*
 * Pairs the symptom helper screens with their presenter: the presenter issues a catalog lookup by
 * name or a symptom upload, and the view receives the results through three callbacks.
 */
package com.norvorix.ecg4gheart.app.monitor.uhelper;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.DataModel;

import java.util.List;

public interface UHelperContract {

    abstract class Presenter extends BasePresenter<View> {

        public Presenter(View view) {
            super(view);
        }

        abstract void catalogListByName(String name);

        /**
         * UHelperActivity passes the device's file name as deviceId and the chosen duration item's
         * index as duration.
         */
        abstract void addUserSymptom(String mac, String deviceId, String symptom, int duration, String remark);
    }

    interface View extends BaseView<Presenter> {

        void addUserSymptomSuccess();
        void addUserSymptomError(String error);

        void catalogListByNameSuccess(List<DataModel> list);
    }
}
