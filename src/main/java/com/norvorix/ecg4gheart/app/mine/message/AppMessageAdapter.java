/*
 * Renders each MessageModel into an item_message row showing its title, content and creation time,
 * with "--" for any null field, plus an unread marker.
 */
package com.norvorix.ecg4gheart.app.mine.message;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.MessageModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class AppMessageAdapter extends BaseQuickAdapter<MessageModel, BaseViewHolder> {

    public AppMessageAdapter(List<MessageModel> data) {
        super(R.layout.item_message, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MessageModel item) {
        helper.setText(R.id.title, null == item.msgTitle ? "--" : item.msgTitle);
        helper.setText(R.id.desc, null == item.msgContent ? "--" : item.msgContent);
        helper.setText(R.id.time, null == item.createTime ? "--" : item.createTime);
        // The marker shows only when isRead is exactly "0"; any other value, null included, hides
        // it. Both branches set visibility because recycled rows would otherwise keep the previous
        // item's state.
        if ("0".equals(item.isRead))
            helper.setVisible(R.id.state, true);
        else
            helper.setVisible(R.id.state, false);
    }
}
