/*
 * Defines how the ECG report list screen and its presenter talk to each other. The presenter loads
 * one page of reports filtered by time range and device. The view then receives the total count
 * with that page's records, or a failure callback.
 */
package com.norvorix.ecg4gheart.app.report;

import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.ReportModel;

import java.util.List;

public interface EcgReportContract {

    /**
     * Abstract so each implementation supplies reportList; the view is handed to BasePresenter
     * when the presenter is constructed.
     */
    abstract class Presenter extends BasePresenter<View> {

        public Presenter(View view) {
            super(view);
        }

        /**
         * 获取报告列表
         *
         * @param context
         * @param page
         * @param pageSize
         * @param startTime
         * @param endTime
         * @param device
         */
        abstract void reportList(Context context, int page, int pageSize, String startTime, String endTime, String device);
    }

    interface View extends BaseView<EcgReportContract.Presenter> {

        /**
         * 报告列表
         *
         * @param total
         * @param records
         */
        void reportList(int total, List<ReportModel> records);


        /**
         * 获取列表数据失败
         */
        void reportError();
    }


}
