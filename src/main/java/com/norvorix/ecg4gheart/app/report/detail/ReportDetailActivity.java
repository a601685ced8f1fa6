/*
 * Builds a ReportModel from the intent extras, using the cached user_id when the userId extra is
 * missing or empty. It passes the model to ReportDetailFragment as the serializable "data"
 * argument. The top bar's share button forwards to that fragment, which does all loading and
 * display.
 */
package com.norvorix.ecg4gheart.app.report.detail;

import android.os.Bundle;
import android.text.TextUtils;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * 常规报告详情：extras userId（缓存页不传，取当前用户）、fileName、id、ecgType、time，
 * 内容由 ReportDetailFragment 显示，标题栏“分享”分享报告文件。
 */
public class ReportDetailActivity extends BaseActivity {

    private QMUITopBar topBar;
    /**
     * Kept so the share button can reach the fragment; it stays null until initData has run.
     */
    private ReportDetailFragment fragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_detail;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.sc_report_detail));
    }

    @Override
    protected void initData() {
        ReportModel model = new ReportModel();
        model.userId = getIntent().getStringExtra("userId");
        if (TextUtils.isEmpty(model.userId)) {
            model.userId = ACache.get(this).getAsString("user_id");
        }
        model.fileName = getIntent().getStringExtra("fileName");
        model.id = getIntent().getStringExtra("id");
        model.ecgType = getIntent().getStringExtra("ecgType");
        model.uploadTime = getIntent().getStringExtra("time");

        fragment = new ReportDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", model);
        fragment.setArguments(bundle);
        // The fragment goes into R.id.container. commit is asynchronous, so the fragment's views
        // may not exist yet when initData returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        topBar.addRightTextButton(getString(R.string.sc_report_share), R.id.right).setOnClickListener(v -> fragment.shareReport());
    }
}
