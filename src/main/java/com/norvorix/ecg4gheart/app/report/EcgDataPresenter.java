/*
 * Runs the two report requests through ApiRequest and turns each HttpSubscriber callback into a
 * call on the view. Every view call is guarded by an mView null check. A list response becomes a
 * total plus parsed EcgDataModel rows. A purchase-check response is handed back unchanged with its
 * model, wrapped in showLoading and hideLoading.
 */
package com.norvorix.ecg4gheart.app.report;

import android.content.Context;

import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.EcgDataModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcgDataPresenter extends EcgDataContract.Presenter {

    public EcgDataPresenter(EcgDataContract.View view) {
        super(view);
    }


    @Override
    void getEcgFileList(Context context, String userId, int size, int isHolter, int currentPage, String startTime, String endTime) {
        // Only a 200 result is parsed, into total and the datas array. Each element is
        // deserialized into EcgDataModel with Gson, and a missing or empty array gives an empty
        // list that is still reported with total. Other codes reach neither view callback after
        // super.onNext.
        ApiRequest.getEcgFileList(context, userId, size, isHolter, currentPage, startTime, endTime, new HttpSubscriber() {
            @Override
            public void onError(Throwable t) {
                super.onError(t);
                if (mView != null) {
                    mView.loadDataError();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if ("200".equals(result.resultCode)) {
                    try {
                        List<EcgDataModel> dataList = new ArrayList<>();
                        // resultData is round-tripped through Gson JSON so optInt and optJSONArray
                        // can read it. A JSONException is reported as loadDataError, so the
                        // fragment still ends its refresh or load-more.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        int total = jsonObject.optInt("total");
                        JSONArray array = jsonObject.optJSONArray("datas");
                        if (null != array && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject js = array.optJSONObject(i);
                                EcgDataModel model = new Gson().fromJson(String.valueOf(js), new TypeToken<EcgDataModel>() {
                                }.getType());
                                dataList.add(model);
                            }
                        }
                        if (mView != null) {
                            mView.loadDataSuccess(total, dataList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mView != null) {
                            mView.loadDataError();
                        }
                    }
                }
            }
        });
    }

    /**
     * 是否购买过校验服务
     *
     * @param context
     */
    @Override
    void isBuyVerificationServiceLogs(Context context, EcgDataModel model) {
        // onStart shows the loading indicator, and both onError and onNext hide it.
        ApiRequest.isBuyVerificationServiceLogs(context, model.userId, model.device, model.fileName, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                // The base onNext runs only for codes other than 0 and 200, the two codes the
                // fragment interprets itself. hideLoading and the result callback run for every
                // code.
                if (!"0".equals(result.resultCode) && !"200".equals(result.resultCode))
                    super.onNext(result);
                if (mView != null) {
                    mView.hideLoading();
                }
                if (mView != null) {
                    mView.isBuyVerificationServiceLogsResult(result, model);
                }
            }
        });
    }
}
