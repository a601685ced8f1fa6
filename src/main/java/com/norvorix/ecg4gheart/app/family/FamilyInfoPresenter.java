/*
 * Runs the three family requests through ApiRequest and reports the results to the view. Each
 * request treats only the string result code "200" as success. The untyped resultData is
 * serialized back to JSON with Gson and read with org.json before it is mapped to models. Every
 * view call is skipped when mView is null. familyInfo and unbind show a loading indicator at start
 * and hide it on error or on any response, while dataInterpret shows none and reports nothing when
 * it fails.
 */
package com.norvorix.ecg4gheart.app.family;

import android.content.Context;

import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.FamilyInfoModel;
import com.norvorix.ecg4gheart.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyInfoPresenter extends FamilyInfoContract.Presenter {
    public FamilyInfoPresenter(FamilyInfoContract.View view) {
        super(view);
    }

    @Override
    void familyInfo(Context context) {
        ApiRequest.familyInfo(context, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null)
                    ((FamilyInfoContract.View) mView).showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null)
                    ((FamilyInfoContract.View) mView).hideLoading();
            }

            @Override
            public void onNext(HttpResult httpResult) {
                if (mView != null)
                    ((FamilyInfoContract.View) mView).hideLoading();
                if ("200".equals(httpResult.resultCode)) {
                    try {
                        // resultData arrives untyped, so it is turned into a JSON string and
                        // parsed again. A JSONException, for example when resultData is not an
                        // object, is reported through loadFamilyInfoError.
                        JSONObject object = new JSONObject(new Gson().toJson(httpResult.resultData));
                        // The whole result object is mapped to FamilyInfoModel, and members are
                        // read separately from its users array.
                        FamilyInfoModel infoModel = new Gson().fromJson(String.valueOf(object), new TypeToken<FamilyInfoModel>() {
                        }.getType());
                        JSONArray array = object.optJSONArray("users");
                        List<UserModel> users = new ArrayList<>();
                        // A missing or empty users array gives an empty member list, and that
                        // still counts as success.
                        if (null != array && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject data = array.optJSONObject(i);
                                UserModel model = new Gson().fromJson(String.valueOf(data), new TypeToken<UserModel>() {
                                }.getType());
                                users.add(model);
                            }
                        }
                        if (mView != null)
                            ((FamilyInfoContract.View) mView).loadFamilyInfoSuccess(infoModel, users);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mView != null)
                            ((FamilyInfoContract.View) mView).loadFamilyInfoError();
                    }
                } else {
                    if (mView != null)
                        ((FamilyInfoContract.View) mView).loadFamilyInfoError();
                }
            }
        });
    }

    @Override
    void dataInterpret(Context context, List<String> userIds) {
        ApiRequest.interpret(context, userIds, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if ("200".equals(httpResult.resultCode)) {
                    try {
                        JSONObject object = new JSONObject(new Gson().toJson(httpResult.resultData));
                        // optInt gives 0 for absent keys, so a partial response shows zeros
                        // instead of failing. The values reach the view in the order total, used,
                        // remaining.
                        int monthNum = object.optInt("totalMonthNum");
                        int used = object.optInt("totalUseNum");
                        int left = object.optInt("remainingNum");
                        if (mView != null)
                            ((FamilyInfoContract.View) mView).interpretSuccess(monthNum, used, left);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void unbind(Context context, UserModel model) {
        ApiRequest.memberUnbid(context, model.userId, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null)
                    ((FamilyInfoContract.View) mView).showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null)
                    ((FamilyInfoContract.View) mView).hideLoading();
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if (mView != null)
                    ((FamilyInfoContract.View) mView).hideLoading();
                // On success the same model object passed in is handed back, so the view can
                // remove it from its list. Other codes only hide the loading indicator.
                if ("200".equals(httpResult.resultCode))
                    if (mView != null)
                        ((FamilyInfoContract.View) mView).unbidSuccess(model);
            }
        });
    }
}
