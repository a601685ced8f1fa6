/*
 * Header row for the family list, showing the family name, the icon and three counters. The layout
 * is inflated into the view itself. The activity fills it in two separate calls: setInfoData after
 * the family info loads, and setInterpretData after the counts arrive.
 */
package com.norvorix.ecg4gheart.app.family;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.FamilyInfoModel;
import com.bumptech.glide.Glide;

public class InfoHeaderView extends FrameLayout {

    private TextView textMonth;
    private TextView textTotal;
    private TextView textLeft;

    private TextView familyName;
    private ImageView iconFamily;

    /**
     * Kept for Glide.with when loading the icon.
     */
    private Context context;

    public InfoHeaderView(@NonNull Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_header_view_family, this);
        initView();
    }

    private void initView() {
        textMonth = findViewById(R.id.textMonth);
        textTotal = findViewById(R.id.textTotal);
        textLeft = findViewById(R.id.textLeft);
        familyName = findViewById(R.id.familyName);
        iconFamily = findViewById(R.id.iconFamily);
    }

    public void setInterpretData(int monthNum, int totalUse, int remaining) {
        // All three counters use the same count format string, each filled with one integer.
        textMonth.setText(String.format(getResources().getString(R.string.count), monthNum));
        textTotal.setText(String.format(getResources().getString(R.string.count), totalUse));
        textLeft.setText(String.format(getResources().getString(R.string.count), remaining));
    }

    public void setInfoData(FamilyInfoModel infoModel) {
        familyName.setText(infoModel.familyName);
        String path = infoModel.familyIcon;
        // Only non-empty relative paths get the host prefix. Null or empty values are passed to
        // Glide unchanged, and the placeholder and error drawables cover failed loads.
        if (path != null && !path.isEmpty() && !path.startsWith("http"))
            path = "https://images.app.example/" + path;
        System.out.println(path);
        Glide.with(context).load(path).circleCrop().placeholder(R.mipmap.icon_account_family).error(R.mipmap.icon_account_family).into(iconFamily);
    }
}
