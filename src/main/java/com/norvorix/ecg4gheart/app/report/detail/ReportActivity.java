/*
 * Hosts the report detail screen: a top bar with back and share buttons, a two-button radio group,
 * and a pager fed by ReportPagerAdapter. The user id and the report model are read from the
 * "userId" and "data" intent extras and handed to the adapter. The radio group and the pager drive
 * each other. Checking a radio moves the pager; selecting a page checks the matching radio and
 * swaps the highlight colour, which fires the radio listener again for the page that is already
 * current.
 */
package com.norvorix.ecg4gheart.app.report.detail;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.report.adapter.ReportPagerAdapter;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.listener.MyPageChangeListener;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class ReportActivity extends BaseActivity {

    private QMUITopBar topBar;
    private RadioGroup radioGroup;
    private RadioButton radio0, radio1;
    private ViewPager viewPager;

    private String userId;
    private ReportModel model;
    private ReportPagerAdapter pagerAdapter;

    @Override
    protected void initView() {
        topBar = (QMUITopBar) findView(R.id.topBar);
        topBar.setTitle("报告详情");
        radioGroup = (RadioGroup) findView(R.id.radioGroup);
        radio0 = (RadioButton) findView(R.id.radio0);
        radio1 = (RadioButton) findView(R.id.radio1);
        viewPager = (ViewPager) findView(R.id.viewPager);
    }

    @Override
    protected void initData() {
        userId = getIntent().getStringExtra("userId");
        // The model arrives as a Serializable under "data", and the adapter passes it to both
        // pages.
        model = (ReportModel) getIntent().getSerializableExtra("data");

        pagerAdapter = new ReportPagerAdapter(userId, model, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report;
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> {
            finish();
        });
        topBar.addRightTextButton("分享", R.id.right).setOnClickListener(v -> {
            // getItem(1) returns the cached detail fragment and creates one only if none exists
            // yet; instantiateItem keeps that cache pointing at the fragment the pager shows.
            ReportDetailFragment fragment = (ReportDetailFragment) pagerAdapter.getItem(1);
            if (fragment != null) {
                fragment.shareReport();
            }
        });

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Only radio0 is tested, so any other state, including none checked, selects page 1.
            if (radio0.isChecked()) {
                viewPager.setCurrentItem(0);
            } else {
                viewPager.setCurrentItem(1);
            }
        });

        // Swiping recolours the two radio texts and checks the radio that matches the page.
        viewPager.addOnPageChangeListener(new MyPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 highlights radio0 in cyan, and every other position highlights
                // radio1.
                if (position == 0) {
                    radio0.setChecked(true);
                    radio0.setTextColor(getResources().getColor(R.color.cyan));
                    radio1.setTextColor(getResources().getColor(R.color.colorText));
                } else {
                    radio1.setChecked(true);
                    radio0.setTextColor(getResources().getColor(R.color.colorText));
                    radio1.setTextColor(getResources().getColor(R.color.cyan));
                }
            }
        });
    }
}
