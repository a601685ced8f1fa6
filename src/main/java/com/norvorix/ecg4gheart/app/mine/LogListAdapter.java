/*
 * Binds a plain list of strings to BaseQuickAdapter rows: each row inflates item_log_list, and
 * convert puts the string into its log text view.
 */
package com.norvorix.ecg4gheart.app.mine;

import com.norvorix.ecg4gheart.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class LogListAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public LogListAdapter(List<String> data) {
        super(R.layout.item_log_list, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, String item) {
        holder.setText(R.id.log,item);
    }
}
