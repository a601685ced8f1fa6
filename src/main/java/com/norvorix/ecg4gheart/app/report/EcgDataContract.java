/*
 * Pairs the presenter and view for the ECG data list. The fragment implements View and calls
 * Presenter to fetch one page of records or to check whether a record's verification service was
 * bought, and the presenter answers through View's callbacks.
 */
package com.norvorix.ecg4gheart.app.report;

import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.model.EcgDataModel;

import java.util.List;

public interface EcgDataContract {

    /**
     * Abstract so the concrete presenter supplies both requests; the constructor passes the view
     * to BasePresenter, where subclasses reach it as mView.
     */
    abstract class Presenter extends BasePresenter<View> {
        public Presenter(View view) {
            super(view);
        }
        /**
         * 获取文件列表
         *
         * @param size
         * @param isHolter
         * @param currentPage
         */
        abstract void getEcgFileList(Context context, String userId, int size, int isHolter, int currentPage, String startTime, String endTime);

        /**
         * 是否购买过校验服务
         * @param context
         */
        abstract void isBuyVerificationServiceLogs(Context context, EcgDataModel model);


    }

    /**
     * Each callback answers one presenter request: a list load (success or error) or a purchase
     * check.
     */
    interface View extends BaseView<Presenter> {

        /**
         * 加载数据成功
         */
        void loadDataSuccess(int total, List<EcgDataModel> models);

        /**
         * 加载数据失败
         */
        void loadDataError();

        /**
         * 购买参数方法回调
         * @param result
         * @param model
         */
        void isBuyVerificationServiceLogsResult(HttpResult result, EcgDataModel model);

    }

}
