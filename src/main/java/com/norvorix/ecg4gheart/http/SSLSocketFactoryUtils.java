/*
 * Builds the TLS socket factory and trust manager used by https API clients. The constructor fills
 * both from the system trust store alone. loadCertificate later downloads an X.509 certificate
 * from the API's certificate endpoint on a background thread and re-runs init with it. init
 * replaces both fields under the instance lock, so the getters return a matching pair. From then
 * on, a server chain is accepted if it verifies against the downloaded certificate or, failing
 * that, against the system store. Clients built before a successful load keep the factory they
 * were given.
 */
package com.norvorix.ecg4gheart.http;

import android.os.Handler;
import android.os.Looper;

import com.norvorix.ecg4gheart.AppConfig;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * https 证书：从服务器下载证书（PEM），与系统证书一起作为信任证书
 */
public class SSLSocketFactoryUtils {
    private static SSLSocketFactoryUtils instance;
    private X509TrustManager trustManager;
    private SSLSocketFactory sslSocketFactory;

    public interface CertificateCallback {
        void onResult(boolean success);
    }

    private SSLSocketFactoryUtils() {
        try {
            // If this fails, both fields stay null until a later init succeeds.
            init(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SSLSocketFactoryUtils getInstance() {
        if (instance == null) {
            instance = new SSLSocketFactoryUtils();
        }
        return instance;
    }

    /**
     * 后台下载证书，结果在主线程回调
     */
    public void loadCertificate(CertificateCallback callback) {
        // The request uses its own OkHttpClient with default platform trust and 10-second
        // timeouts, not the factory being built here.
        new Thread(() -> {
            boolean ok = false;
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder().url(AppConfig.apiBase() + "api/certificate").build();
                try (Response response = client.newCall(request).execute()) {
                    // The certificate is used only when the request went over https and got a 2xx
                    // answer with a body; an http base URL therefore leaves ok false.
                    if (request.isHttps() && response.isSuccessful() && response.body() != null) {
                        try (InputStream in = response.body().byteStream()) {
                            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                                    .generateCertificate(in);
                            init(cert);
                            ok = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into an effectively final local, because the lambda below cannot capture the
            // reassigned ok.
            boolean result = ok;
            // The callback runs on the main thread whether or not the download succeeded.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }).start();
    }

    private synchronized void init(X509Certificate serverCert) throws Exception {
        TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's default trusted CAs.
        systemFactory.init((KeyStore) null);
        X509TrustManager system = firstX509(systemFactory.getTrustManagers());
        X509TrustManager server = null;
        if (serverCert != null) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty in-memory store, which must happen before
            // setCertificateEntry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", serverCert);
            TrustManagerFactory serverFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            serverFactory.init(keyStore);
            server = firstX509(serverFactory.getTrustManagers());
        }
        // Without a downloaded certificate, the system manager is used directly.
        X509TrustManager combined = server == null ? system : new CombinedTrustManager(server, system);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source let SSLContext use its defaults, so no client
        // certificate is presented.
        context.init(null, new TrustManager[]{combined}, null);
        trustManager = combined;
        sslSocketFactory = context.getSocketFactory();
    }

    private static X509TrustManager firstX509(TrustManager[] managers) {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        // Thrown when a factory yields no X.509 manager; init passes it on to its caller.
        throw new IllegalStateException("no X509TrustManager");
    }

    public synchronized SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public synchronized X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Uses the platform default hostname check, whichever trust manager is active.
     */
    public HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    private static class CombinedTrustManager implements X509TrustManager {
        private final X509TrustManager server;
        private final X509TrustManager system;

        CombinedTrustManager(X509TrustManager server, X509TrustManager system) {
            this.server = server;
            this.system = system;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A CertificateException from the downloaded certificate is not final. The chain is
            // retried against the system store, and only the system manager's exception reaches
            // the caller.
            try {
                server.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                system.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> list = new ArrayList<>();
            for (X509Certificate c : server.getAcceptedIssuers()) list.add(c);
            for (X509Certificate c : system.getAcceptedIssuers()) list.add(c);
            // Returns the issuers of both managers, the downloaded certificate first; duplicates
            // are kept.
            return list.toArray(new X509Certificate[0]);
        }
    }
}
