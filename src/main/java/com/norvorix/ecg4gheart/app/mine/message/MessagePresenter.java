/*
 * Carries the message screen's two server calls and turns each response into a view callback. Each
 * call passes an HttpSubscriber whose onStart, onError and onNext show and hide the loading
 * indicator. Only a resultCode of "200" reaches the view, and mView is checked for null before
 * every use.
 */
package com.norvorix.ecg4gheart.app.mine.message;

import android.text.TextUtils;

import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.MessageModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagePresenter extends MessageContract.Presenter {
    public MessagePresenter(MessageContract.View baseView) {
        super(baseView);
    }

    @Override
    void messageState(MessageModel model, String userId) {
        // A null model is sent as id 0, which goes with the mark-all request.
        ApiRequest.messageState((model == null ? 0 : model.id), userId, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                // The loading indicator is used only when a user id is given, so marking a single
                // message after a tap stays silent. onError and onNext follow the same test, so
                // show and hide stay paired.
                if (!TextUtils.isEmpty(userId)) {
                    if (null != mView)
                        mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (!TextUtils.isEmpty(userId)) {
                    if (null != mView)
                        mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (!TextUtils.isEmpty(userId)) {
                    if (null != mView)
                        mView.hideLoading();
                }
                // The same model and user id are passed back, so the view can tell a
                // single-message update from a mark-all.
                if ("200".equals(result.resultCode)) {
                    if (null != mView)
                        mView.messageStateSuccess(model, userId);
                }
            }
        });
    }

    @Override
    void appMessagePage(String userId, int pageIndex) {
        ApiRequest.appMessagePage(userId, pageIndex, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (null != mView)
                    mView.showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (null != mView)
                    mView.hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (null != mView)
                    mView.hideLoading();
                if ("200".equals(result.resultCode)) {
                    try {
                        // resultData is turned back into JSON with Gson, so that org.json can read
                        // its "total" count and "datas" array by name.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        // optInt gives 0 when total is absent, and a missing datas array yields an
                        // empty list, so the view is still called.
                        int total = jsonObject.optInt("total");
                        JSONArray datas = jsonObject.optJSONArray("datas");
                        List<MessageModel> list = new ArrayList<>();
                        for (int i = 0; datas != null && i < datas.length(); i++) {
                            JSONObject obj = datas.optJSONObject(i);
                            // Each array element is parsed again into a MessageModel through its
                            // JSON string.
                            MessageModel model = new Gson().fromJson(String.valueOf(obj), new TypeToken<MessageModel>() {
                            }.getType());
                            list.add(model);
                        }
                        if (null != mView)
                            mView.loadMessageSuccess(total, list);

                    } catch (JSONException e) {
                        // On a payload that is not a JSON object, the view callback is skipped
                        // entirely.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
