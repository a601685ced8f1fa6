/*
 * Binds each log File to an item_log_list1 row that shows only the file's name, not its full path.
 */
package com.norvorix.ecg4gheart.app.mine.log;

import com.norvorix.ecg4gheart.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.io.File;
import java.util.List;

public class LogInfoAdapter extends BaseQuickAdapter<File, BaseViewHolder> {
    public LogInfoAdapter(List<File> data) {
        super(R.layout.item_log_list1, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, File item) {
        helper.setText(R.id.log, item.getName());
    }
}
