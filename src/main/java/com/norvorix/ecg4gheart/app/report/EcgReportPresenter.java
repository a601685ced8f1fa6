/*
 * Fetches one page of reports for the fragment through ApiRequest.reportList and turns the reply
 * into a total count and a list of ReportModel objects. The reply's resultData is serialized back
 * to JSON with Gson so org.json can read "total" and "datas", and each element of "datas" is
 * parsed again by Gson. Results go back to the view through reportList or reportError, each
 * guarded by a null check on mView.
 */
package com.norvorix.ecg4gheart.app.report;

import android.content.Context;

import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcgReportPresenter extends EcgReportContract.Presenter{

    public EcgReportPresenter(EcgReportContract.View view) {
        super(view);
    }

    @Override
    void reportList(Context context, int pageIndex, int type, String userId, String startTime, String endTime) {
        // type receives the fragment's isHolter flag unchanged.
        ApiRequest.reportList(context, pageIndex, type, userId, startTime, endTime, new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(mView != null) ((EcgReportContract.View) mView).reportError();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                // Only the string code "200" counts as success; any other code goes to
                // reportError.
                if("200".equals(result.resultCode)){//请求成功
                    List<ReportModel> reports = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));//data
                        // A missing total yields 0, which makes the view turn load more off.
                        int total = jsonObject.optInt("total");
                        JSONArray array = jsonObject.optJSONArray("datas");
                        // A missing or empty "datas" still reports success with an empty list, so
                        // the view clears page 1 or appends nothing.
                        if(array != null && array.length() > 0){
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);//获取子对象
                                ReportModel report = new Gson().fromJson(String.valueOf(object), new TypeToken<ReportModel>(){}.getType());
                                reports.add(report);
                            }
                        }
                        if(mView != null) ((EcgReportContract.View) mView).reportList(total, reports);
                    } catch (JSONException e) {
                        // A parse failure is reported like a failed request so the view still ends
                        // its refresh state.
                        e.printStackTrace();
                        if(mView != null) ((EcgReportContract.View) mView).reportError();
                    }

                } else {//请求失败
                    if(mView != null) ((EcgReportContract.View) mView).reportError();
                }
            }
        });
    }

}
