/*
 * Downloads a file over HTTP with OkHttp, streams it into the target file and reports to the View.
 * The callbacks run on an OkHttp worker thread. A failed request or a non-2xx status reports
 * downloadError. A completed copy reports downloadFinish with the file's absolute path.
 */
package com.norvorix.ecg4gheart.app.account;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppVersionPresenter extends AppVersionContract.Presenter {
    public AppVersionPresenter(AppVersionContract.View view) {
        super(view);
    }

    @Override
    void downloadApk(String fileUrl, File targetFile) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(fileUrl).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(mView!=null){ mView.downloadError(); }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    if(mView!=null){ mView.downloadError(); }
                    return;
                }
                // contentLength is -1 when the server sends no length; progress reports are then
                // skipped, but the copy still runs.
                long length = response.body().contentLength();
                FileOutputStream fos = null;
                try {
                    InputStream is = response.body().byteStream();
                    fos = new FileOutputStream(targetFile);
                    byte[] buf = new byte[1024];
                    long total = 0;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        total += len;
                        if (length > 0) {
                            // Percent done in whole numbers, computed as a long before the cast:
                            // 512000 of 1024000 bytes gives 50.
                            int progress = (int) (total * 100 / length);
                            if(mView!=null){ mView.downloadProgress(progress); }
                        }
                    }
                    is.close();
                    fos.close();
                } catch (IOException e) {
                    // A read or write failure reports an error and returns before downloadFinish,
                    // while the finally block still closes the file and the response.
                    if(mView!=null){ mView.downloadError(); }
                    return;
                } finally {
                    if (fos != null) {
                        try { fos.close(); } catch (IOException ignored) { }
                    }
                    response.close();
                }
                if(mView!=null){ mView.downloadFinish(targetFile.getAbsolutePath()); }
            }
        });
    }
}
