/*
 * Pairs the firmware-update screen with its presenter: the presenter checks for updates, downloads
 * firmware and updates from a picked file, and reports results back through the View callbacks.
 */
package com.norvorix.ecg4gheart.dfu;

import android.app.Activity;
import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.VersionInfo;

import java.io.File;

public interface DfuContract {
    interface View extends BaseView<Presenter> {
        void versionSuccess(VersionInfo info);
        void versionError();
        void downloadProgress(int percent);
        void downloadError();
        void downloadFinish(String zipPath);
        void scanAndConnect();
    }

    /**
     * Bound to its View through the BasePresenter constructor; the three operations have no access
     * modifier, so they are package-private and only classes in this package call them.
     */
    abstract class Presenter extends BasePresenter<View> {
        public Presenter(View view) {
            super(view);
        }
        abstract void checkUpdate(Context context, String type, String version);//检查固件更新
        abstract void download(String url, File desFile);//下载固件
        abstract void firmwareUpdate(Activity activity, String filePath);//固件升级
    }
}
