/*
 * Fills each report row with a name and a date. The name depends on whether ecgType equals
 * "holter" in any letter case. The date is a collection-time label built from the part of the
 * upload time before the first space. The watch view is registered as a child click view, so taps
 * reach the owner's child click listener.
 */
package com.norvorix.ecg4gheart.app.report.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class EcgReportListAdapter extends BaseQuickAdapter<ReportModel, BaseViewHolder> {

    public EcgReportListAdapter(@Nullable List<ReportModel> data) {
        super(R.layout.item_report_list, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ReportModel model) {
        if ("holter".equalsIgnoreCase(model.ecgType)) {
            holder.setText(R.id.reportName, R.string.holter_report);
        } else {
            holder.setText(R.id.reportName, R.string.normal_report);
        }

        // The length check fails only when uploadTime is made of spaces alone, since splitting
        // such a string leaves no parts.
        String[] temp = model.uploadTime.split(" ");
        if (temp.length > 0) {
            holder.setText(R.id.reportTime, "采集时间 " + temp[0]);
        }

        addChildClickViewIds(R.id.reportWatch);
    }
}
