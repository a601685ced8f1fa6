/*
 * Draws each DataModel as a labelled chip whose style follows its checked flag. UHelperActivity
 * uses one instance for the symptom grid and another for the duration grid.
 */
package com.norvorix.ecg4gheart.app.monitor.uhelper;

import android.content.Context;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.DataModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class UHelperAdapter extends BaseQuickAdapter<DataModel, BaseViewHolder> {

    private Context context;

    public UHelperAdapter(Context context, List<DataModel> data) {
        super(R.layout.item_u_helper, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, DataModel item) {
        helper.setText(R.id.name, item.arg1);

        // Selection shows only through styling, with white text on bg1 for checked items and cyan
        // text on the plain background otherwise, so callers must notify the adapter after
        // flipping checked.
        if (item.checked) {
            helper.setTextColor(R.id.name, context.getResources().getColor(R.color.white));
            helper.setBackgroundResource(R.id.name, R.drawable.shape_report_view_bg1);
        } else {
            helper.setTextColor(R.id.name, context.getResources().getColor(R.color.cyan));
            helper.setBackgroundResource(R.id.name, R.drawable.shape_report_view_bg);
        }
    }
}
