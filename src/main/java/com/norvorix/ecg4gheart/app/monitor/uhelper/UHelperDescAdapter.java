/*
 * Renders catalog entries as rows with a title and a description for UHelpDescActivity.
 */
package com.norvorix.ecg4gheart.app.monitor.uhelper;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.DataModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class UHelperDescAdapter extends BaseQuickAdapter<DataModel, BaseViewHolder> {

    public UHelperDescAdapter(List<DataModel> data) {
        super(R.layout.item_u_helper_desc, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DataModel item) {
        // Each row shows the item's arg1 as the title and arg2 as the description.
        helper.setText(R.id.title, item.arg1);
        helper.setText(R.id.desc, item.arg2);
    }
}
