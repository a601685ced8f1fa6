package com.norvorix.ecg4gheart.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.norvorix.ecg4gheart.R;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.simple.SimpleComponent;

/**
 * Header and footer of every SmartRefreshLayout (BaseApp sets them as the defaults): one line of
 * text that follows the pull state. Without them the layout never refreshes or loads more.
 */
public class RefreshTipView extends SimpleComponent implements RefreshHeader, RefreshFooter {

    private final TextView textTip;
    private final boolean footer;

    public RefreshTipView(Context context, boolean footer) {
        super(context, null, 0);
        this.footer = footer;
        textTip = new TextView(context);
        textTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textTip.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
        textTip.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        textTip.setPadding(0, pad, 0, pad);
        addView(textTip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textTip.setText(footer ? R.string.refresh_pull_up : R.string.refresh_pull_down);
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        if (newState == RefreshState.PullDownToRefresh || newState == RefreshState.PullUpToLoad) {
            textTip.setText(footer ? R.string.refresh_pull_up : R.string.refresh_pull_down);
        } else if (newState == RefreshState.ReleaseToRefresh || newState == RefreshState.ReleaseToLoad) {
            textTip.setText(R.string.refresh_release);
        } else if (newState == RefreshState.Refreshing || newState == RefreshState.Loading) {
            textTip.setText(R.string.loading);
        }
    }
}
