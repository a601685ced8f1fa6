/*
 * Pairs the first-aid screen with its presenter. The Presenter is built around a View and fetches
 * data, and the View receives each section of the result through its own load callback.
 */
package com.norvorix.ecg4gheart.app.health;

import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.AidMessageModel;
import com.norvorix.ecg4gheart.model.CurrentMedication;
import com.norvorix.ecg4gheart.model.EmergencyContacts;
import com.norvorix.ecg4gheart.model.FamilyDiseases;

import java.util.List;
import java.util.Map;

/**
 * 急救信息
 */
public interface AidInfoContract {

    abstract class Presenter extends BasePresenter<View> {

        public Presenter(View view) {
            super(view);
        }

        /**
         * Loads every section in one request and reports them through the View callbacks below.
         */
        abstract void firstAidMessage(Context context);



        abstract void addEmergencyContact(Context context, Map<String,Object> params);
        abstract void updateEmergencyContact(Context context, Map<String,Object> params);
    }

    interface View extends BaseView<Presenter> {
        void loadAidInfoSuccess( AidMessageModel model);
        void loadContactSuccess(List<EmergencyContacts> contacts);
        void loadDiseasesSuccess(final List<FamilyDiseases> list);
        void loadMedicationSuccess(final List<CurrentMedication> list);
    }
}
