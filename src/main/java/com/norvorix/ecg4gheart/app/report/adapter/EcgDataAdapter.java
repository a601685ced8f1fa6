/*
 * Turns each ECG data record into a list row. The record's type, upload time, file-name suffix,
 * record time and quality flag decide the labels, the colours, and whether the type badge and the
 * re-upload button are shown. The isHolter mode is set through setIsHolter and is 1 by default. It
 * switches the second field between record duration and collection quality. The constructor
 * registers the buy view as a child click view, so the owner handles taps on it through the
 * adapter's child click listener.
 */
package com.norvorix.ecg4gheart.app.report.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.EcgDataModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class EcgDataAdapter extends BaseQuickAdapter<EcgDataModel, BaseViewHolder> {

    /**
     * Used only to look up strings and colours while binding.
     */
    private Context context;
    /**
     * 1 selects the duration mode and any other value selects the quality mode; the value is read
     * on each bind.
     */
    private int isHolter = 1;

    public EcgDataAdapter(Context context, List<EcgDataModel> data) {
        super(R.layout.item_data_ecg_list, data);
        this.context = context;
        addChildClickViewIds(R.id.reportBuy);
    }

    public void setIsHolter(int isHolter) {
        this.isHolter = isHolter;
    }

    @Override
    protected void convert(@NonNull final BaseViewHolder holder, EcgDataModel model) {

        // Set on each bind because row views are recycled and may carry another row's state.
        holder.setVisible(R.id.textSize, false);
        holder.setVisible(R.id.textQuality, true);

        // 数据类型
        if ("holter".equalsIgnoreCase(model.ecgType)) {
            holder.setText(R.id.textMeasureTime, R.string.holter_data1);
        }else {
            holder.setText(R.id.textMeasureTime, R.string.normal_data);
        }

        // Keeps the text before the first space, e.g. "A B" gives "A"; the length check fails only
        // when the string is made of spaces alone.
        String[] temp = model.uploadTime.split(" ");
        if (temp.length > 0) {
            holder.setText(R.id.textTimeLong, context.getString(R.string.collection_time) + temp[0]);
        }

        TextView textQuality = (TextView) holder.findView(R.id.textQuality);
        TextView text1 = (TextView) holder.findView(R.id.text1);

        // Duration mode shows recordTime, or "-" when it is null or empty, in gray; the ms1 check
        // below may turn it yellow.
        if (isHolter == 1) {
            text1.setText("数据时长：");
            textQuality.setText(TextUtils.isEmpty(model.recordTime) ? "-" : model.recordTime);
            holder.setTextColor(R.id.textQuality, context.getResources().getColor(R.color.colorGray));
        } else {
            text1.setText("采集质量：");
            // The final block also hides re-upload in this mode, because its condition requires
            // isHolter == 1.
            holder.findView(R.id.reUpload).setVisibility(View.GONE);
            holder.setText(R.id.textQuality, model.flag == null ? "-" : model.flag);
            // Colour follows the flag text: exactly "直线" is red, any text containing "劣" is
            // yellow, and everything else is cyan. A null or empty flag is gray.
            if (TextUtils.isEmpty(model.flag)) {
                holder.setTextColor(R.id.textQuality, context.getResources().getColor(R.color.colorGray));
            } else {
                if (model.flag.equals("直线")) {
                    holder.setTextColor(R.id.textQuality, context.getResources().getColor(R.color.redText));
                } else if (model.flag.contains("劣")) {
                    holder.setTextColor(R.id.textQuality, context.getResources().getColor(R.color.colorYellow));
                } else {
                    holder.setTextColor(R.id.textQuality, context.getResources().getColor(R.color.cyan));
                }
            }
        }

        // 设置后缀名
        String fileName = model.fileName;
        String suffix = "";
        if (!TextUtils.isEmpty(fileName)) {
            // A suffix is taken only when the name has exactly one dot, e.g. "x.ms1" gives "ms1".
            // A name with no dot or with two dots leaves the suffix empty and hides the type
            // view.
            String[] temp1 = fileName.split("\\.");
            if (temp1.length == 2) {
                suffix = temp1[1];
                holder.setText(R.id.type, suffix);
                // A suffix of "ecg" in any letter case gets the first background and blue text;
                // any other suffix gets the second background and yellow text.
                holder.setBackgroundResource(R.id.type, suffix.equalsIgnoreCase("ecg") ? R.drawable.shape_report_type_bg : R.drawable.shape_report_type_bg2);
                holder.setTextColor(R.id.type, suffix.equalsIgnoreCase("ecg") ? context.getResources().getColor(R.color.blue) : context.getResources().getColor(R.color.colorYellow));
            }
        } else {
            // Without a file name there is no suffix, so the badge is hidden below and the
            // re-upload button is hidden here.
            holder.findView(R.id.reUpload).setVisibility(View.GONE);
        }
        // The badge shows only when a suffix was found above.
        holder.setVisible(R.id.type, !suffix.isEmpty());

        // 仅 ms1 文件做采集时长判断
        if (isHolter == 1 && "ms1".equalsIgnoreCase(suffix) && !TextUtils.isEmpty(model.recordTime)) {
            // Only the text before the first colon is read as hours. E.g. "12:30:00" gives 12,
            // which is under 20, so the text turns yellow and re-upload shows; "21:05:00" hides
            // it.
            String[] timeInfo = model.recordTime.split(":");
            try {
                int hour = Integer.parseInt(timeInfo[0]);
                // 小于20个小时显示重新上传
                if (hour < 20) {
                    holder.setTextColor(R.id.textQuality, context.getResources().getColor(R.color.colorYellow));
                    holder.findView(R.id.reUpload).setVisibility(View.VISIBLE);
                } else {
                    holder.findView(R.id.reUpload).setVisibility(View.GONE);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            holder.findView(R.id.reUpload).setVisibility(View.GONE);
        }
    }


}
