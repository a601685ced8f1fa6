/*
 * Binds DataModel items to item_taste_content rows, showing arg1 as the time text. Checked items
 * get a cyan row border and cyan text, and others get black7.
 */
package com.norvorix.ecg4gheart.app.health;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.DataModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.layout.QMUILinearLayout;

import java.util.List;

public class TasteListAdapter extends BaseQuickAdapter<DataModel, BaseViewHolder> {

    public TasteListAdapter(List<DataModel> data) {
        super(R.layout.item_taste_content, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, DataModel item) {
        holder.setText(R.id.textTime, item.arg1);
        QMUILinearLayout rootView = holder.findView(R.id.rootView);
        // The colours are worked out again on every bind, so changing item.checked and notifying
        // the adapter is enough to redraw the row.
        rootView.setBorderColor(item.checked ? getContext().getResources().getColor(R.color.cyan) : getContext().getResources().getColor(R.color.black7));
        holder.setTextColor(R.id.textTime, item.checked ? getContext().getResources().getColor(R.color.cyan) : getContext().getResources().getColor(R.color.black7));
    }
}
