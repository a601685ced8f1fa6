/*
 * Follows the same cached-Retrofit pattern as ServiceFactory, but with 60-second timeouts and a
 * main-thread callback executor. Its cache tracks the base URL separately from ServiceFactory's.
 */
package com.norvorix.ecg4gheart.http;

import android.os.Handler;
import android.os.Looper;

import com.norvorix.ecg4gheart.AppConfig;

import retrofit2.Retrofit;

/**
 * 图片上传服务（单例），超时时间较长。回调在主线程执行。
 */
public class ServiceUpload {
    private static ServiceUpload instance;
    private Retrofit retrofit;
    private String baseUrl;

    private ServiceUpload() {
    }

    public static synchronized ServiceUpload getInstance() {
        if (instance == null) {
            instance = new ServiceUpload();
        }
        return instance;
    }

    public synchronized <S> S createService(Class<S> serviceClass) {
        String base = AppConfig.apiBase();
        if (retrofit == null || !base.equals(baseUrl)) {
            baseUrl = base;
            // A new Handler is created for each callback. Each one only posts to the main looper,
            // so callbacks run in the order they were posted.
            retrofit = ServiceFactory.builder(base, 60)
                    // Callbacks on the main thread, as Retrofit does on Android (the callers touch views).
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
        }
        return retrofit.create(serviceClass);
    }
}
