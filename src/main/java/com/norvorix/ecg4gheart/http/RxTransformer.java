/*
 * Supplies a reusable compose() step. One call moves the subscription work to the io scheduler and
 * delivers the results on the Android main thread.
 */
package com.norvorix.ecg4gheart.http;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 线程切换：io 线程请求，主线程回调
 */
public class RxTransformer {

    public static <T> Observable.Transformer<T, T> defaultSchedulers() {
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
