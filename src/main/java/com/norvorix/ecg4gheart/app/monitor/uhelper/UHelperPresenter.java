/*
 * Implements the helper presenter over ApiRequest: each method starts one request and turns its
 * HttpSubscriber callbacks into calls on the attached view. catalogListByName builds a DataModel
 * list from each entry's name and description, and addUserSymptom reports either success or an
 * error message. Each view call is skipped when mView is null.
 */
package com.norvorix.ecg4gheart.app.monitor.uhelper;

import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.DataModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UHelperPresenter extends UHelperContract.Presenter {

    public UHelperPresenter(UHelperContract.View view) {
        super(view);
    }

    @Override
    void catalogListByName(String name) {
        ApiRequest.catalogListByName(name, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                // Only a resultCode of "200" is handled, and any other code leaves the view
                // without a callback.
                if ("200".equals(result.resultCode)) {
                    try {
                        // resultData is serialized back to JSON with Gson so that org.json can
                        // walk it as an array. If it is not an array, the JSONException is only
                        // printed and the view is not called.
                        JSONArray jsonArray = new JSONArray(new Gson().toJson(result.resultData));
                        List<DataModel> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.optJSONObject(i);
                            // optString returns an empty string for a missing key, so entries
                            // without these fields still produce a row.
                            String name = jo.optString("name");
                            String description = jo.optString("description");
                            DataModel model = new DataModel(name, description);
                            list.add(model);
                        }
                        if (mView != null) {
                            mView.catalogListByNameSuccess(list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void addUserSymptom(String mac, String deviceId, String symptom, int duration, String remark) {
        ApiRequest.addUserSymptom(mac, deviceId, symptom, duration, remark, new HttpSubscriber(){

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Transport failures are passed on as the exception message, which may be null,
                // and in that case UHelperActivity shows no toast.
                if (mView != null) {
                    mView.addUserSymptomError(e.getMessage());
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);

                // Any code other than "200" is reported as an error carrying the server's
                // resultMsg.
                if ("200".equals(result.resultCode)) {
                    if (mView != null) {
                        mView.addUserSymptomSuccess();
                    }
                } else {
                    if (mView != null) {
                        mView.addUserSymptomError(result.resultMsg);
                    }
                }
            }
        });
    }
}
