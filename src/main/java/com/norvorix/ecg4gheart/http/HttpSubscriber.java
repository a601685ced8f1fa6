package com.norvorix.ecg4gheart.http;

import rx.Subscriber;

/**
 * 接口回调的基类，子类按需重写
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
    }
}
