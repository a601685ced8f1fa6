/*
 * Draws two kinds of row from VisitingRecordModel.itemType: type 0 shows a visit's institution and
 * date under fixed labels, and type 1 shows the add prompt.
 */
package com.norvorix.ecg4gheart.app.health;

import android.text.TextUtils;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.VisitingRecordModel;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class VisitRecordsAdapter extends BaseMultiItemQuickAdapter<VisitingRecordModel, BaseViewHolder> {

    public VisitRecordsAdapter(List<VisitingRecordModel> data) {
        super(data);
        // itemType selects the layout, so each model's itemType must be 0 or 1 to have a layout.
        addItemType(0, R.layout.item_examination_list);
        addItemType(1, R.layout.item_examination_add);
    }

    @Override
    protected void convert(BaseViewHolder helper, VisitingRecordModel item) {
        if (item.itemType == 0){
            helper.setText(R.id.title1, "就诊机构：");
            helper.setText(R.id.title2, "就诊时间：");
            helper.setText(R.id.name, item.visitingInstitution);
            // Only the date part before the first space is shown. An empty time clears the view.
            if (!TextUtils.isEmpty(item.visitingTime)){
                String[] array = item.visitingTime.split(" ");
                helper.setText(R.id.time, array[0]);
            } else {
                helper.setText(R.id.time, "");
            }
        }
        // The add row's text is set here rather than taken from the model.
        if (item.itemType == 1){
            helper.setText(R.id.add,  "添加就诊记录");
        }
    }
}
