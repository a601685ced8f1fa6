/*
 * Pairs a presenter that downloads an APK into a given file with a view that receives percent
 * progress, an error signal, or the finished file's absolute path.
 */
package com.norvorix.ecg4gheart.app.account;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;

import java.io.File;

public interface AppVersionContract {
    abstract class Presenter extends BasePresenter<AppVersionContract.View> {
        public Presenter(AppVersionContract.View view) {
            super(view);
        }
        abstract void downloadApk(String fileUrl, File targetFile);
    }
    interface View extends BaseView<AppVersionContract.Presenter> {
        void downloadProgress(int progress);
        void downloadError();
        void downloadFinish(String file);
    }
}
