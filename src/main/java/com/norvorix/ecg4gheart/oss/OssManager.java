/*
 * Uploads files to an OSS bucket through one shared client. getOssToken fetches temporary STS
 * credentials, stores them in ACache under "oss_config" and builds the client. asyncUploadEcgFile
 * reuses that client, or rebuilds one from the cached config when none exists yet or destroy has
 * cleared it. Each upload reports its lifecycle only through EventBus, using event codes the
 * caller chooses, so the caller's subscribers must listen for those codes and for 904.
 */
package com.norvorix.ecg4gheart.oss;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.norvorix.ecg4gheart.AppConfig;
import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.event.EventErrorMessage;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.EcgFileModel;
import com.norvorix.ecg4gheart.model.OssConfigModel;
import com.norvorix.ecg4gheart.util.ACache;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 心电文件上传到 OSS：凭证来自 getOssToken（STS），缓存在 ACache "oss_config"；
 * 上传开始、进度、成功、失败分别发送调用方给出的事件号，失败信息发送 904。
 * Endpoint AppConfig.apiBase()+"oss", bucket "ecg": the object goes to PUT {endpoint}/ecg/{key}
 * (the SDK drops the bucket from the path when the host is a name rather than an IP).
 */
public class OssManager {

    public static final String BUCKET = "ecg";

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
     * instance.
     */
    private static OssManager instance;
    /**
     * Client built from the latest credentials; it is null until getOssToken succeeds or an upload
     * rebuilds it from the cache.
     */
    private OSSClient oss;

    public static synchronized OssManager getInstance() {
        if (instance == null) {
            instance = new OssManager();
        }
        return instance;
    }

    /**
     * 获取 OSS 临时凭证并缓存
     */
    public void getOssToken() {
        ApiRequest.getOssToken(new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                if ("200".equals(result.resultCode) && result.resultData != null) {
                    Gson gson = new Gson();
                    // resultData arrives untyped, so it is written back to JSON and parsed again
                    // as OssConfigModel.
                    OssConfigModel config = gson.fromJson(gson.toJson(result.resultData), OssConfigModel.class);
                    ACache.get(BaseApp.getInstance()).put("oss_config", config);
                    // Replaces the client so later uploads use the new token; a response that is
                    // not "200" leaves both the old client and the cache unchanged.
                    oss = createClient(config);
                }
            }
        });
    }

    private OSSClient createClient(OssConfigModel config) {
        OSSStsTokenCredentialProvider provider = config == null
                ? new OSSStsTokenCredentialProvider("", "", "")
                : new OSSStsTokenCredentialProvider(config.accessKeyId, config.accessKeySecret, config.securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // endpoint 带路径 /oss
        conf.setCustomPathPrefixEnable(true);
        // No automatic retries: a failed put goes straight to onFailure, and any retry is up to
        // the caller.
        conf.setMaxErrorRetry(0);
        return new OSSClient(BaseApp.getInstance(), AppConfig.apiBase() + "oss", provider, conf);
    }

    /**
     * 异步上传文件，事件：start(File)、progress(EcgFileModel{file, progress})、success(File)、
     * fail(File)，失败原因 904(EventErrorMessage)。
     */
    public OSSAsyncTask asyncUploadEcgFile(String objectKey, File file, int start, int progress, int success, int fail) {
        if (oss == null) {
            // Fallback when no client exists; the cached object is null if nothing was stored or
            // it cannot be read back.
            oss = createClient((OssConfigModel) ACache.get(BaseApp.getInstance()).getAsObject("oss_config"));
        }
        PutObjectRequest request = new PutObjectRequest(BUCKET, objectKey, file.getAbsolutePath());
        request.setProgressCallback((req, current, total) -> {
            EcgFileModel model = new EcgFileModel();
            model.file = file;
            // Integer percent, e.g. 512 of 2048 bytes gives 25; a zero total gives 0 instead of
            // dividing by zero.
            model.progress = total > 0 ? (int) (current * 100 / total) : 0;
            EventBus.getDefault().post(new MsgEvent<>(progress, model));
        });
        // Posted before the put is queued, so subscribers get the start event ahead of any
        // progress event.
        EventBus.getDefault().post(new MsgEvent<>(start, file));
        return oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest req, PutObjectResult result) {
                EventBus.getDefault().post(new MsgEvent<>(success, file));
            }

            @Override
            public void onFailure(PutObjectRequest req, ClientException clientException, ServiceException serviceException) {
                EventErrorMessage message = new EventErrorMessage();
                message.file = file;
                // A client-side error message takes priority; otherwise the service's error code
                // and raw message are joined by a space; if neither exception is present the text
                // is empty.
                message.errorMsg = clientException != null ? clientException.getMessage()
                        : serviceException != null ? serviceException.getErrorCode() + " " + serviceException.getRawMessage() : "";
                // The fail event carries only the file; the reason follows separately as event 904
                // with an EventErrorMessage.
                EventBus.getDefault().post(new MsgEvent<>(fail, file));
                EventBus.getDefault().post(new MsgEvent<>(904, message));
            }
        });
    }

    public void destroy() {
        // Drops the client; the next upload rebuilds it from the cached config.
        oss = null;
    }
}
