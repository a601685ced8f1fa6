/*
 * Hosts two tabs under a MagicIndicator title bar: in itemName order, the YizhuFragment page and
 * then the ReportFragment page. It switches them by hiding and showing fragments in one container
 * rather than with a pager. itemName both labels the tabs and tags the fragments, so list index,
 * title and fragment tag line up. onCreate fills the lists, builds the navigator and then selects
 * tab 0. A title click updates the indicator state through mFragmentContainerHelper and the
 * visible fragment through switchPages.
 */
package com.norvorix.ecg.doc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.report.model.TabModel;
import com.jaeger.library.StatusBarUtil;
import com.namexzh.baselibrary.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.FragmentContainerHelper;
import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

public class ReportAct extends BaseBusinessActivity {
    /**
     * Index-aligned with mDataList and mFragments. Each name is also the FragmentManager tag, so
     * the values must stay unique.
     */
    private static String[] itemName = new String[] {"医嘱", "报告"};
    private List<TabModel> mDataList;
    private List<Fragment> mFragments = new ArrayList<>();  // fragment页面集合
    private FragmentContainerHelper mFragmentContainerHelper = new FragmentContainerHelper();//只用来配合page tab
    /**
     * Index of the last tab the navigator reported as selected, written from onSelected.
     */
    int mIndex=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_login11);

        StatusBarUtil.setColorNoTranslucent(this, getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setTitleBarDefaultStyle();
        mCustomTitlebar.setTilte("报告详情");
        mCustomTitlebar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mDataList = new ArrayList<>();
        // Must run before initMagicIndicator1, because getCount and getTitleView read mDataList,
        // which initFragments fills.
        initFragments();
        initMagicIndicator1();
        // Marks tab 0 as selected without animation and then shows its fragment, so the title
        // colour and the content agree on first display.
        mFragmentContainerHelper.handlePageSelected(0, false);
        switchPages(0);
    }

    @Override
    protected boolean isShowTitleBar() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initMagicIndicator1() {
        MagicIndicator magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator1);
        magicIndicator.setBackgroundColor(Color.WHITE);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // Adjust mode spreads the titles across the bar's width instead of letting them scroll.
        commonNavigator.setAdjustMode(true);
        commonNavigator.setLeftPadding( DisplayUtil.dip2px(activity,10));

        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                final CommonPagerTitleView commonPagerTitleView = new CommonPagerTitleView(context);
                // A new layout is inflated for each index. titleText carries the tab name, and
                // titleText1 stays visible only on the first tab.
                View customLayout = LayoutInflater.from(context).inflate(R.layout.login_title_layout, null);
                final TextView titleText = (TextView) customLayout.findViewById(R.id.title_text);
                final TextView titleText1 = (TextView) customLayout.findViewById(R.id.title_text1);
                titleText.setText(mDataList.get(index).name);
                commonPagerTitleView.setContentView(customLayout);
                // INVISIBLE rather than GONE, so the second title keeps the same layout size as
                // the first.
                if (index==1){
                    titleText1.setVisibility(View.INVISIBLE);

                }

                commonPagerTitleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {

                    @Override
                    public void onSelected(int i, int i1) {

                        // Selected titles turn #0B78E3 and deselected ones turn #999999. The
                        // navigator calls these as the selection moves.
                        titleText.setTextColor(Color.parseColor("#0B78E3"));
                        mIndex=i;

                    }

                    @Override
                    public void onDeselected(int i, int i1) {
                        titleText.setTextColor(Color.parseColor("#999999"));
                    }

                    @Override
                    public void onLeave(int i, int i1, float v, boolean b) {

                    }

                    @Override
                    public void onEnter(int i, int i1, float v, boolean b) {

                    }
                });

                commonPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Updates the indicator state first and then swaps the fragment, using the
                        // same index so the title and the content stay in step.
                        mFragmentContainerHelper.handlePageSelected(index);
                        switchPages(index);
                    }
                });

                return commonPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // Returning null draws no indicator under the titles, so the selection is shown by
                // title colour alone.
                return null;
            }
        });

        magicIndicator.setNavigator(commonNavigator);
        mFragmentContainerHelper.attachMagicIndicator(magicIndicator);
    }

    private void initFragments() {
        {
            TabModel mode=new TabModel();
            mode.name=itemName[0];
            mDataList.add(mode);

            // After the activity is recreated, the FragmentManager may already hold a fragment
            // under this tag. Reusing it avoids adding a second copy to the container.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(itemName[0]);
            mFragments.add(fragment != null ? fragment : new YizhuFragment());
        }
        {
            TabModel mode=new TabModel();
            mode.name=itemName[1];
            mDataList.add(mode);

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(itemName[1]);
            mFragments.add(fragment != null ? fragment : new ReportFragment());
        }


    }

    /**
     * Hides every other fragment already added, then shows the target if it is already added or
     * adds it under its itemName tag, all in one transaction. Fragments are added only on their
     * first visit and afterwards only hidden, so switching back keeps their views. For example,
     * the first click on index 1 hides fragment 0 and adds ReportFragment with the itemName[1]
     * tag.
     */
    private void switchPages(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction trx = fragmentManager.beginTransaction();
        for (int i = 0, j = mFragments.size(); i < j; i++) {
            if (i == index) {
                continue;
            }
            Fragment fragment = mFragments.get(i);
            if (fragment.isAdded()) {
                trx.hide(fragment);
            }
        }
        Fragment fragment = mFragments.get(index);
        if (fragment.isAdded()) {
            trx.show(fragment);
        } else {
            trx.add(R.id.fragment_container, fragment, itemName[index]);
        }
        // commitAllowingStateLoss lets a switch go ahead even after state has been saved, but then
        // this change may not be restored.
        trx.commitAllowingStateLoss();
    }
}
