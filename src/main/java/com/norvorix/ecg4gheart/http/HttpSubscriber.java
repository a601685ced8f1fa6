package com.norvorix.ecg4gheart.http;

import android.text.TextUtils;

import com.norvorix.ecg4gheart.util.ToastUtil;

import rx.Subscriber;

/**
 * 接口回调的基类，子类按需重写。A result other than "200" shows the server's message; callers that
 * expect other codes as a normal answer (smsCode1, isServerFileExists) do not call super.onNext.
 */
public class HttpSubscriber extends Subscriber<HttpResult> {

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onNext(HttpResult httpResult) {
        if (!"200".equals(httpResult.resultCode) && !TextUtils.isEmpty(httpResult.resultMsg)) {
            ToastUtil.showToast(httpResult.resultMsg);
        }
    }
}
