/*
 * Binds each DoctorInfo to an item_doctor_info row and styles it by list position: index 0 is the
 * current doctor and index 1 starts the history section. Each position comes from
 * getItemPosition(item), which looks the item up in the adapter's data.
 */
package com.norvorix.ecg4gheart.app.mine.doctor;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.DoctorInfo;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.layout.QMUILinearLayout;

import java.util.List;

public class MyDoctorListAdapter extends BaseQuickAdapter<DoctorInfo, BaseViewHolder> {


    public MyDoctorListAdapter(List<DoctorInfo> list) {
        super(R.layout.item_doctor_info, list);
    }

    @Override
    protected void convert(BaseViewHolder holder, DoctorInfo item) {

        // An empty avatar URL falls back to the bundled default image.
        if (!TextUtils.isEmpty(item.headIon)) {
            Glide.with(getContext()).load(item.headIon).into((ImageView) holder.getView(R.id.icon));
        } else {
            Glide.with(getContext()).load(R.mipmap.icon_user_man).into((ImageView) holder.getView(R.id.icon));
        }
        holder.setText(R.id.name, item.doctorName);
        holder.setText(R.id.competent, item.competent);
        holder.setText(R.id.hospitalDepartments, item.hospitalDepartments);
        holder.setText(R.id.hospitalName, item.hospitalName);
        holder.setText(R.id.goodAtDisease, item.goodAtDisease);
        // The specialty line is removed from the layout when empty so it takes no space.
        holder.getView(R.id.goodAtDisease).setVisibility(TextUtils.isEmpty(item.goodAtDisease) ? View.GONE : View.VISIBLE);
        // Rows are recycled, so rows past index 1 hide the header explicitly; otherwise a reused
        // view would keep a header label.
        if (getItemPosition(item)==0 || getItemPosition(item)==1) {
            holder.findView(R.id.header).setVisibility(View.VISIBLE);
        } else {
            holder.findView(R.id.header).setVisibility(View.GONE);
        }
        QMUILinearLayout layoutContent = (QMUILinearLayout) holder.findView(R.id.layoutContent);
        // The border colour is set in both branches for the same recycling reason: cyan marks the
        // current doctor and every other row is reset.
        if (getItemPosition(item)==0) {
            layoutContent.setBorderColor(getContext().getResources().getColor(R.color.cyan));
        }else{
            layoutContent.setBorderColor(getContext().getResources().getColor(R.color.black6));
        }
        if (getItemPosition(item)==0) {
            holder.setText(R.id.header, "当前关联医生");
        }
        if (getItemPosition(item)==1) {
            holder.setText(R.id.header, "历史关联医生");
        }

        // The badge shows only on row 0 with a positive count; a count of zero or a history row
        // hides it with INVISIBLE, which keeps its space so the row layout does not shift.
        if (getItemPosition(item)==0 && item.unreadMessage > 0) {
            holder.getView(R.id.unreadMessage).setVisibility(View.VISIBLE);
            ((TextView)holder.getView(R.id.unreadMessage)).setText(String.valueOf(item.unreadMessage));
        }else{
            holder.getView(R.id.unreadMessage).setVisibility(View.INVISIBLE);
        }
    }
}
