/*
 * Empty implementation of every DownloadUtil.OnDownloadListener callback, so a subclass can
 * override only the download events it needs.
 */
package com.norvorix.ecg4gheart.listener;

import com.norvorix.ecg4gheart.util.DownloadUtil;

import java.io.File;

public class DownloadListener implements DownloadUtil.OnDownloadListener {
    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onDownloading(int progress) {

    }

    @Override
    public void onDownloadSuccess(File file) {

    }

    @Override
    public void onDownloadFailed(Exception e) {

    }
}
