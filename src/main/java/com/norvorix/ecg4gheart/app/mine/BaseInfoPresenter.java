/*
 * Carries out the three base info requests through ApiRequest and turns each reply into a view
 * callback. Profile loads and updates go through HttpSubscriber and count only result code "200"
 * as success. The image upload uses a plain Retrofit callback and parses the body by hand. Every
 * callback checks mView for null first, and only updateInfo drives the loading indicator.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.content.Context;

import androidx.annotation.NonNull;

import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseInfoPresenter extends BaseInfoContract.Presenter {


    public BaseInfoPresenter(BaseInfoContract.View view) {
        super(view);
    }

    @Override
    void baseInfo(Context context) {
        ApiRequest.baseInfo(context, new HttpSubscriber() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(HttpResult result) {
                // Any other result code is ignored here, so the view gets no callback at all.
                if ("200".equals(result.resultCode)) {
                    try {
                        // resultData is serialized back to JSON and then parsed into UserModel
                        // with a TypeToken. If resultData is not a JSON object, the JSONObject
                        // step throws JSONException, which is only logged.
                        String dataString = new Gson().toJson(result.resultData);
                        JSONObject jsonObject = new JSONObject(dataString);
                        Gson gson = new Gson();
                        UserModel model = gson.fromJson(String.valueOf(jsonObject), new TypeToken<UserModel>() {
                        }.getType());
                        if (mView != null) {
                            mView.baseInfoSuccess(model);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void uploadImage(File file) {
        ApiRequest.uploadImage(file, new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Retrofit leaves body() null for non-2xx replies, so those skip the callback
                // entirely.
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        // string() consumes the body, so it is read once and the text is reused
                        // for printing and parsing.
                        String string = body.string();
                        System.out.println(string);
                        JSONObject result = new JSONObject(string);
                        // getJSONObject throws if resultData is missing. optString returns an
                        // empty string when headPic is absent, so the view can receive "".
                        JSONObject resultData = result.getJSONObject("resultData");
                        String headPic = resultData.optString("headPic");
                        if (mView != null) {
                            mView.uploadImageSuccess(headPic);
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Transport failures are only logged; the view is not told.
                t.printStackTrace();
            }
        });
    }

    @Override
    void updateInfo(Context context, HashMap<String, String> map) {

        ApiRequest.updateInfo(context, map, new HttpSubscriber() {

            // Shows the loading indicator when the request starts; onError and onNext both hide it
            // again.
            @Override
            public void onStart() {
                super.onStart();

                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null) {
                    mView.hideLoading();
                }
                // The indicator is hidden for any reply, but success feedback and the map echo
                // happen only on code "200".
                if ("200".equals(result.resultCode)) {
                    if (mView != null) {
                        mView.showSuccess();
                        mView.uploadInfoSuccess(map);
                    }
                }
            }
        });
    }
}
