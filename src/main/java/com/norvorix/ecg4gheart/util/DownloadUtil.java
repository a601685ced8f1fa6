/*
 * Downloads a URL to a file with one shared OkHttpClient and reports progress through a listener.
 * The download method only enqueues the request. OkHttp runs the callbacks on its own worker
 * threads, so listener methods are not called on the Android main thread and UI updates must be
 * posted. A successful run calls onDownloadStart, then onDownloading once per chunk read, then
 * onDownloadSuccess; network errors, non-2xx responses and write errors end in onDownloadFailed
 * instead.
 */
package com.norvorix.ecg4gheart.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载
 */
public class DownloadUtil {

    public static final int MESSAGE_STATE_PROGRESS = 1;
    public static final int MESSAGE_STATE_FINISH = 0;
    public static final int MESSAGE_STATE_FAILED = 2;
    public static final int MESSAGE_STATE_ERROR = 3;

    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Creates the instance on first use, so all downloads share one client and its connection
     * pool.
     */
    public static DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * @param url             下载连接
     * @param destFileDir     下载的文件储存目录
     * @param destFileName    下载文件名称
     * @param listener        下载监听
     */
    public void download(final String url,
                         final String destFileDir,
                         final String destFileName,
                         final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        // Returns at once; the file is written later on an OkHttp thread.
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                File dir = new File(destFileDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Missing directories are created first, and an existing file with this name is
                // overwritten when the output stream opens.
                File file = new File(dir, destFileName);
                try {
                    if (listener != null) {
                        listener.onDownloadStart();
                    }
                    is = response.body().byteStream();
                    // An HTTP error status throws here before the output file is opened, and the
                    // error reaches onDownloadFailed.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response.code());
                    }

                    // contentLength is -1 when the server sends no length, and then progress stays
                    // at 0.
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Reports the percentage of bytes received: 512000 of 1024000 gives 50.
                        // Chunks are at most 2048 bytes, so the same percentage is usually
                        // reported many times.
                        int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        // 下载中
                        listener.onDownloading(progress);
                    }
                    // The flush happens before onDownloadSuccess so that the listener sees the
                    // complete file.
                    fos.flush();
                    // 下载完成
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    // 下载异常
                    listener.onDownloadFailed(e);
                } finally {
                    // Both streams are closed whatever the outcome; a failure while closing is
                    // only printed.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * All of these callbacks run on OkHttp worker threads.
     */
    public interface OnDownloadListener {
        /**
         * 下载开始
         */
        void onDownloadStart();
        /**
         * 下载成功
         */
        void onDownloadSuccess(File file);

        /**
         * 下载进度
         *
         * @param progress
         */
        void onDownloading(int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed(Exception e);
    }

}
