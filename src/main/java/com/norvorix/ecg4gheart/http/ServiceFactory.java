/*
 * Hands out API service proxies from one cached Retrofit instance. The instance is rebuilt
 * whenever AppConfig.apiBase() returns a different base URL from the one it was built for. builder
 * and buildClient are shared with ServiceUpload, so both get the same converter, call adapter and
 * TLS setup.
 */
package com.norvorix.ecg4gheart.http;

import com.norvorix.ecg4gheart.AppConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 接口服务工厂（单例），地址取 AppConfig.apiBase()
 */
public class ServiceFactory {
    private static ServiceFactory instance;
    private Retrofit retrofit;
    private String baseUrl;

    private ServiceFactory() {
    }

    public static synchronized ServiceFactory getInstance() {
        if (instance == null) {
            instance = new ServiceFactory();
        }
        return instance;
    }

    public synchronized <S> S createService(Class<S> serviceClass) {
        String base = AppConfig.apiBase();
        // For example, after the base changes, the next call builds a fresh client with 15-second
        // connect, read and write timeouts. Proxies created earlier keep using the old instance.
        if (retrofit == null || !base.equals(baseUrl)) {
            baseUrl = base;
            retrofit = builder(base, 15).build();
        }
        return retrofit.create(serviceClass);
    }

    /** Retrofit on the API base with the RxJava 1 adapter and Gson, as ServiceUpload uses it too. */
    static Retrofit.Builder builder(String base, int timeoutSeconds) {
        return new Retrofit.Builder()
                .baseUrl(base)
                .client(buildClient(base, timeoutSeconds))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());
    }

    static OkHttpClient buildClient(String base, int timeoutSeconds) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
        // Only https bases take the socket factory and trust manager from SSLSocketFactoryUtils,
        // as they stand when the client is built.
        if (base.startsWith("https")) {
            SSLSocketFactoryUtils ssl = SSLSocketFactoryUtils.getInstance();
            builder.sslSocketFactory(ssl.getSslSocketFactory(), ssl.getTrustManager());
            builder.hostnameVerifier(ssl.getHostnameVerifier());
        }
        return builder.build();
    }
}
