/*
 * Renders the drug list for VisitRecordsDrugActivity with two row kinds chosen by
 * DrugModel.itemType. Type 0 is a drug row showing name, daily count, dose, start date and first
 * picture, and type 1 is the add row with its fixed label.
 */
package com.norvorix.ecg4gheart.app.health;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.DrugModel;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class VisitRecordsDrugAdapter extends BaseMultiItemQuickAdapter<DrugModel,BaseViewHolder> {

    public VisitRecordsDrugAdapter(@Nullable List<DrugModel> data) {
        super(data);
        // These codes must match the itemType values the activity gives to drug rows (0) and to
        // the add row (1).
        addItemType(0, R.layout.item_visit_drug_list);
        addItemType(1,R.layout.item_examination_add);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, DrugModel item) {
        if (item.itemType==0){
            helper.setText(R.id.drugName,item.drugName);
            helper.setText(R.id.drugNumber,item.drugNumber+"次/天");
            helper.setText(R.id.drugDose,item.drugDose);

            if (!TextUtils.isEmpty(item.medicineTime)){
                // Only the text before the first space is shown, so a stored value "A B" displays
                // as "A".
                helper.setText(R.id.medicineTime,"开始用药时间："+item.medicineTime.split(" ")[0]);
            } else {
                helper.setText(R.id.medicineTime,"");
            }
            if(item.pics!=null&&item.pics.size()>0) {
                String url = item.pics.get(0).picAddress;
                // Picture addresses that do not start with http are treated as relative and
                // prefixed with a fixed image host.
                if (!url.startsWith("http")) {
                    url = "https://images.example/" + url;
                }
                Glide.with(getContext()).load(url)
                        .circleCrop()
                        .placeholder(R.mipmap.icon_user_man)
                        .error(R.mipmap.icon_user_man)
                        .into((ImageView) helper.getView(R.id.drugImage));
            } else {
                // Clearing the Glide request stops a pending load for an earlier row from landing
                // in this recycled view after the placeholder is set.
                Glide.with(getContext()).clear((ImageView) helper.getView(R.id.drugImage));
                helper.setImageResource(R.id.drugImage, R.mipmap.icon_user_man);
            }
        }
        if (item.itemType==1){
            helper.setText(R.id.add,"添加用药记录");
        }
    }
}
