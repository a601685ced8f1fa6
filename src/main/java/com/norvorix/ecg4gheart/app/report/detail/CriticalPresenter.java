/*
 * Implements the critical presenter by sending the two API requests and passing successful results
 * to the attached view. A response counts as successful only when its result code is the string
 * "200"; any other code still goes to the base subscriber's onNext and is then ignored here. Each
 * view call is guarded by a null check on mView, so a missing view simply skips the UI update.
 */
package com.norvorix.ecg4gheart.app.report.detail;

import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.CriticalInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class CriticalPresenter extends CriticalContract.Presenter {

    public CriticalPresenter(CriticalContract.View baseView) {
        super(baseView);
    }

    @Override
    void getAIPrejudge(String userId, String fileName) {
        ApiRequest.getAIPrejudge(userId, fileName, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if ("200".equals(httpResult.resultCode)) {
                    try {
                        // The generic resultData is turned back into JSON with Gson, checked to
                        // parse as a JSON object, then read into CriticalInfo. A null or
                        // non-object result raises JSONException, which is only logged, so the
                        // view gets no callback.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(httpResult.resultData));
                        CriticalInfo criticalInfo = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<CriticalInfo>() {
                        }.getType());

                        if (mView != null) {
                            mView.getAIPrejudgeSuccess(criticalInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void glossary(String field, String word) {
        ApiRequest.glossary(field, word, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if (mView != null) {
                    mView.hideLoading();
                }

                if ("200".equals(httpResult.resultCode)) {
                    // The cast expects resultData to be a String, and the word that was looked up
                    // becomes the title.
                    String content = (String) httpResult.resultData;
                    if (mView != null) {
                        mView.glossarySuccess(word, content);
                    }
                }
            }
        });
    }
}
