/*
 * Sends the real-name check through ApiRequest.verify and turns the subscriber callbacks into view
 * calls: loading is shown on start and hidden on an error or on any response.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Context;

import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;

public class RealNamePresenter extends RealNameContract.Presenter {

    public RealNamePresenter(RealNameContract.View view) {
        super(view);
    }

    @Override
    void verify(Context context, String realName, String idType, String idNumber) {
        ApiRequest.verify(context, realName, idType, idNumber, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                // mView is checked before each call so that a null view is skipped.
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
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
                // Only a resultCode of "200" counts as success; the view then gets back the
                // arguments it sent, not data from the response, and any other code only hides the
                // loading here.
                if ("200".equals(httpResult.resultCode)) {
                    if (mView != null) {
                        mView.verifySuccess(realName, idType, idNumber);
                    }
                }
            }
        });
    }

}
