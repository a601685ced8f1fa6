/*
 * Binds each cached report to a row: a type label, the date part of the upload time, the formatted
 * size, and a check box shown only in edit mode. setEdit only stores the flag, so the caller must
 * refresh the rows to see the change.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class CacheDataAdapter extends BaseQuickAdapter<ReportModel, BaseViewHolder> {

    private boolean isEdit = false;

    public CacheDataAdapter(List<ReportModel> data) {
        super(R.layout.item_report_cache_list, data);
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    @Override
    protected void convert(BaseViewHolder helper, ReportModel model) {
        // Any ecgType other than "holter", null included, gets the normal report label.
        if ("holter".equals(model.ecgType)) {
            helper.setText(R.id.reportName, R.string.holter_report);
        } else {
            helper.setText(R.id.reportName, R.string.normal_report);
        }
        if (!TextUtils.isEmpty(model.uploadTime)) {
            // Keeps the text before the first space, so "A B" shows "A"; an empty or null time
            // shows "--".
            helper.setText(R.id.reportTime, model.uploadTime.split(" ")[0]);
        } else {
            helper.setText(R.id.reportTime, "--");
        }
        helper.setText(R.id.reportSize, FileUtils.formatFileSize(model.size));
        CheckBox radio = helper.getView(R.id.radio);
        // The box is set from isChecked on every bind, so recycled rows do not keep stale checks.
        radio.setChecked(model.isChecked);
        if (isEdit) {
            radio.setVisibility(View.VISIBLE);
        } else {
            radio.setVisibility(View.GONE);
        }
    }
}
