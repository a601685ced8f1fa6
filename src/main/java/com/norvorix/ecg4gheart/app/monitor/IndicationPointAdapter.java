/*
 * Binds DataModel items to indicator dots in a RecyclerView through BaseQuickAdapter. Each dot is
 * drawn cyan when its item is checked and gray otherwise.
 */
package com.norvorix.ecg4gheart.app.monitor;

import android.view.View;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.DataModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class IndicationPointAdapter extends BaseQuickAdapter<DataModel, BaseViewHolder> {
    public IndicationPointAdapter(List<DataModel> listBanner) {
        // The list passed in becomes the adapter's data, and a changed checked flag is redrawn
        // only after the adapter is notified.
        super(R.layout.layout_indication_point, listBanner);
    }

    @Override
    protected void convert(BaseViewHolder helper, DataModel item) {
        View viewById = helper.getView(R.id.pointView);
        if (item.checked) {
            viewById.setBackgroundResource(R.drawable.shape_indicator_cyan);
        } else {
            viewById.setBackgroundResource(R.drawable.shape_indicator_gray);
        }
    }
}
