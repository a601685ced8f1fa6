/*
 * Binds examination records to a two-type list: type 0 rows show the examination department and
 * the date part of the examination time, with "--" for any missing value, while type 1 rows use
 * the add layout and get no data bound here.
 */
package com.norvorix.ecg4gheart.app.health;

import android.text.TextUtils;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.ExaminationModel;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class ExaminationAdapter extends BaseMultiItemQuickAdapter<ExaminationModel, BaseViewHolder> {

    public ExaminationAdapter(List<ExaminationModel> data) {
        super(data);
        addItemType(0, R.layout.item_examination_list);
        addItemType(1, R.layout.item_examination_add);
    }

    @Override
    protected void convert(BaseViewHolder helper, ExaminationModel item) {
        // Only type 0 has a case, so type 1 (add) rows keep their layout exactly as inflated.
        switch (item.itemType) {
            case 0:
                helper.setText(R.id.name, item.examinationDept == null ? "--" : item.examinationDept);
                if (!TextUtils.isEmpty(item.examinationTime)) {
                    // Keeps the text before the first space, which drops a time suffix such as the
                    // " 00:00:00" that the detail screen appends on save.
                    helper.setText(R.id.time, item.examinationTime.split(" ")[0]);
                } else {
                    helper.setText(R.id.time, "--");
                }
                break;
        }
    }
}
