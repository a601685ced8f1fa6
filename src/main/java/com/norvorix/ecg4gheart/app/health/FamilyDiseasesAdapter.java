/*
 * Draws family disease rows in one of two layouts, chosen by itemType. Type 0 reuses the
 * examination list row, filling its two labels and two value views with the relationship and the
 * disease. Type 1 shows the add row, and convert treats any type other than 0 the same way.
 */
package com.norvorix.ecg4gheart.app.health;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.FamilyDiseases;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class FamilyDiseasesAdapter extends BaseMultiItemQuickAdapter<FamilyDiseases, BaseViewHolder> {

    public FamilyDiseasesAdapter(List<FamilyDiseases> data) {
        super(data);
        addItemType(0, R.layout.item_examination_list);
        addItemType(1, R.layout.item_examination_add);
    }

    @Override
    protected void convert(BaseViewHolder helper, FamilyDiseases item) {
        if (item.itemType == 0) {
            helper.setText(R.id.title1, "关系：");
            helper.setText(R.id.title2, "病名：");
            helper.setText(R.id.name, item.relationship);
            helper.setText(R.id.time, item.diaease);
        } else {
            helper.setText(R.id.add, "添加病史");
        }
    }
}
