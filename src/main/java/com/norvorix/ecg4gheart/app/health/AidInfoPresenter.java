/*
 * Fetches the first-aid record in one request and splits it for the view into the record itself,
 * emergency contacts, family diseases and current medication. Each list is taken from its own
 * array and converted item by item with Gson. The loading indicator is shown on start and hidden
 * on both error and reply, before the result code is checked. Every view call is guarded by a null
 * check on mView.
 */
package com.norvorix.ecg4gheart.app.health;

import android.content.Context;

import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.AidMessageModel;
import com.norvorix.ecg4gheart.model.CurrentMedication;
import com.norvorix.ecg4gheart.model.EmergencyContacts;
import com.norvorix.ecg4gheart.model.FamilyDiseases;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 急救信息
 */
public class AidInfoPresenter extends AidInfoContract.Presenter {

    public AidInfoPresenter(AidInfoContract.View view) {
        super(view);
    }

    @Override
    void firstAidMessage(Context context) {
        ApiRequest.firstAidMessage(context, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null){
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null){
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null){
                    mView.hideLoading();
                }
                // Only a result code of the string "200" is parsed; any other reply just hides the
                // loading indicator and leaves the screen as it was.
                if ("200".equals(result.resultCode)){
                    try {
                        // resultData is re-serialized with Gson and parsed as a JSONObject so the
                        // nested arrays can be read by key. If it is not an object, the
                        // JSONException is only printed and no view callback runs.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        /**
                         * 急救信息
                         */
                        AidMessageModel model = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<AidMessageModel>() {
                        }.getType());
                        // The whole object is mapped onto AidMessageModel first, so the card's
                        // top-level fields are set before any list arrives.
                        if (mView != null) {
                            mView.loadAidInfoSuccess(model);
                        }


                        /**
                         * 紧急联系人
                         */
                        JSONArray jsonArray = jsonObject.optJSONArray("emergencyContacts");
                        // optJSONArray gives null when the key is missing or not an array, and
                        // then loadContactSuccess is skipped and the old rows stay. An empty array
                        // still calls it and clears them.
                        if (jsonArray != null) {
                            List<EmergencyContacts> contacts = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject childObject = jsonArray.optJSONObject(i);
                                // optJSONObject returns null for a non-object element,
                                // String.valueOf turns that into the text null, and Gson then
                                // yields a null entry at that position.
                                EmergencyContacts contact = new Gson().fromJson(String.valueOf(childObject), new TypeToken<EmergencyContacts>() {
                                }.getType());
                                contacts.add(contact);
                            }

                            if (mView != null) {
                                mView.loadContactSuccess(contacts);
                            }
                        }

                        /**
                         * 家族疾病
                         */
                        JSONArray jsonArray1 = jsonObject.optJSONArray("familyDiseases");
                        // The same missing-key and empty-array rules apply to familyDiseases and,
                        // below, to visitingRecordMedications, which feeds the medication line.
                        if (jsonArray1 != null) {
                            List<FamilyDiseases> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                JSONObject childObject = jsonArray1.optJSONObject(i);
                                FamilyDiseases familyDiseases = new Gson().fromJson(String.valueOf(childObject), new TypeToken<FamilyDiseases>() {
                                }.getType());
                                list.add(familyDiseases);
                            }

                            if (mView != null) {
                                mView.loadDiseasesSuccess(list);
                            }
                        }

                        /**
                         * 当前用药
                         */
                        JSONArray jsonArray2 = jsonObject.optJSONArray("visitingRecordMedications");
                        if (jsonArray2 != null) {
                            List<CurrentMedication> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray2.length(); i++) {
                                JSONObject childObject = jsonArray2.optJSONObject(i);
                                CurrentMedication currentMedication = new Gson().fromJson(String.valueOf(childObject), new TypeToken<CurrentMedication>() {
                                }.getType());
                                list.add(currentMedication);
                            }

                            if (mView != null) {
                                mView.loadMedicationSuccess(list);
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void addEmergencyContact(Context context, Map<String, Object> params) {

    }

    @Override
    void updateEmergencyContact(Context context, Map<String, Object> params) {

    }
}
